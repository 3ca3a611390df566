package z9.drivers.mercury.scp.tcpsim

/**
 * The sequence byte and data section of a SYSTEM_TIME or TIME_SET frame.
 */
data class SystemTimeRecord(
    val seq: Int,
    val rawBytes: ByteArray,
)
