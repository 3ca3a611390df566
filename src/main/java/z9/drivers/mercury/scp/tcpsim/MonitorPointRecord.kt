package z9.drivers.mercury.scp.tcpsim

/**
 * One MONITOR_POINT record: input, input conversion type and hold time.
 */
data class MonitorPointRecord(
    val input: Int,
    val inCvtType: Int,
    val holdTime: Int,
    val rawBytes: ByteArray,
)
