package z9.drivers.mercury.scp.tcpsim

/**
 * The identifier and secondary value of an AC_CFG_0609 frame.
 */
data class AcCfg0609Record(
    val identifier: Int,
    val secondary: Int,
    val rawBytes: ByteArray,
)
