package z9.drivers.mercury.scp.tcpsim

/**
 * One CARD_FORMAT record, keyed by its format number byte.
 */
data class CardFormatConfig(
    val formatNumber: Int,
    val rawBytes: ByteArray,
)
