package z9.drivers.mercury.scp.tcpsim

/**
 * One POINT_NAMES record: table id, display line and name text.
 */
data class PointNameRecord(
    val tableId: Int,
    val lineN: Int,
    val name: String,
    val rawBytes: ByteArray,
)
