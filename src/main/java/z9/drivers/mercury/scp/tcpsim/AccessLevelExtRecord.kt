package z9.drivers.mercury.scp.tcpsim

/**
 * An ACCESS_LEVEL_EXT frame: access level, operator mode and one schedule per door.
 */
data class AccessLevelExtRecord(
    val alvlNumber: Int,
    val operatorMode: Int,
    val alvlSchedule: IntArray,
    val rawBytes: ByteArray,
)
