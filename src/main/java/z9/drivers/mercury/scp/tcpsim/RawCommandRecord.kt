package z9.drivers.mercury.scp.tcpsim

/**
 * A command's sequence byte, record size and data section, kept as received.
 */
data class RawCommandRecord(
    val seq: Int,
    val recordSize: Int,
    val rawBytes: ByteArray,
)
