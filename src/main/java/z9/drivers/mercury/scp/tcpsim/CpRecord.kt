package z9.drivers.mercury.scp.tcpsim

/**
 * One CP_RECORD record: control point, SIO and output numbers.
 */
data class CpRecord(
    val cpNumber: Int,
    val sioNumber: Int,
    val opNumber: Int,
    val rawBytes: ByteArray,
)
