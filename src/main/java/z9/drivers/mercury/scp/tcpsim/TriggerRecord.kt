package z9.drivers.mercury.scp.tcpsim

/**
 * One TRIGGER record (TRIGR_REC) with its fields read from the wire.
 */
data class TriggerRecord(
    val trgrNumber: Int,
    val tranSrc: Int,
    val scpDevN: Int,
    val tranType: Int,
    val codeMap: Long,
    val procCommand: Int,
    val procId: Int,
    val scheduleN: Int,
    val trigVar: ByteArray,
    val arg: ByteArray,
    val rawBytes: ByteArray,
)
