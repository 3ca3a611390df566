package z9.drivers.mercury.scp.tcpsim

/**
 * The epoch seconds of a TIME_SET frame, 0 when the body is shorter than 4 bytes.
 */
data class TimeSetRecord(
    val epochSeconds: Long,
    val rawBytes: ByteArray,
)
