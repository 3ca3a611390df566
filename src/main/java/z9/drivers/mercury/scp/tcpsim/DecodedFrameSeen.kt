package z9.drivers.mercury.scp.tcpsim

/**
 * One timeline entry per decoded frame: sequence byte, command word and frame length.
 */
data class DecodedFrameSeen(
    val seq: Int,
    val opcode: Int,
    val payloadLen: Int,
)
