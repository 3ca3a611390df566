package z9.drivers.mercury.scp.tcpsim

/**
 * The SIO number and type code of a SIO_CFG_SECONDARY frame.
 */
data class SioCfgSecondaryRecord(
    val sioNumber: Int,
    val typeCode: Int,
    val rawBytes: ByteArray,
)
