package z9.drivers.mercury.scp.tcpsim

/**
 * One card from a CREDENTIAL download, keyed by its card number.
 */
data class CredentialRecord(
    val cardNumber: Long,
    val isActive: Boolean,
    val rawBytes: ByteArray,
)
