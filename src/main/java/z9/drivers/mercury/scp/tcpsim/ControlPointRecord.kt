package z9.drivers.mercury.scp.tcpsim

/**
 * One CONTROL_POINT record: output and mode.
 */
data class ControlPointRecord(
    val output: Int,
    val mode: Int,
    val rawBytes: ByteArray,
)
