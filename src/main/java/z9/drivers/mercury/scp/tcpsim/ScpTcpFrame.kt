/*
 * Pairs a frame's bytes with its sender, so a capture can be filtered by direction.
 */
package z9.drivers.mercury.scp.tcpsim

/**
 * One frame of a controller's TCP conversation. [rawBytes] is the whole frame as on the socket:
 * a 2-byte little-endian length N, then the N bytes of the message.
 */
data class ScpTcpFrame(
    val direction: Direction,
    val rawBytes: ByteArray,
) {
    enum class Direction { CTRL_TO_SRV, SRV_TO_CTRL }
}
