package z9.drivers.mercury.scp.tcpsim

/**
 * The fields of a PROC_EXT_325 frame; arg16 and arg17 are the unnamed data bytes 16 and 17.
 */
data class ProcExt325Record(
    val acrNumber: Int,
    val ticksOn: Int,
    val ticksOff: Int,
    val repeat: Int,
    val beeps: Int,
    val lightframeFlag: Int,
    val colorOnRgb: Int,
    val colorOffRgb: Int,
    val modeBits: Int,
    val arg16: Int,
    val arg17: Int,
    val rawBytes: ByteArray,
)
