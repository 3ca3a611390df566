package z9.drivers.mercury.scp.tcpsim

/**
 * The data section of the last access database spec received.
 */
data class AccessDbSpec(
    val version: Int,
    val rawBytes: ByteArray,
)
