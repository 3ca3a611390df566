package z9.drivers.mercury.scp.tcpsim

/**
 * The code pages of a LANGUAGE_CODE_PAGES frame.
 */
data class LanguageCodePagesRecord(
    val codepages: IntArray,
    val rawBytes: ByteArray,
)
