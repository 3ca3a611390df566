package z9.drivers.mercury.scp.tcpsim

/**
 * An access level entry with its time zone list.
 */
data class AccessLevelConfig(
    val accessLevelNumber: Int,
    val tzList: ByteArray,
    val rawBytes: ByteArray,
)
