package z9.drivers.mercury.scp.tcpsim

/**
 * The config byte of a SIO_CFG_PRIMARY frame.
 */
data class SioCfgRecord(
    val configByte: Int,
    val rawBytes: ByteArray,
)
