package z9.drivers.mercury.scp.tcpsim

/**
 * The identifier of an AC_CFG_0605 frame.
 */
data class AcCfgRecord(
    val identifier: Int,
    val rawBytes: ByteArray,
)
