package z9.drivers.mercury.scp.tcpsim

/**
 * The fixed fields of an ACCESS_DB_SPEC_RECORD frame.
 */
data class AccessDbSpecRecord(
    val hostResponseTimeout: Int,
    val numPrecAccessTzs: Int,
    val spareArg2: Int,
    val freeformBlockSize: Int,
    val freeformFieldType0: Int,
    val freeformFieldSize0: Int,
    val freeformFieldType1: Int,
    val freeformFieldSize1: Int,
    val rawBytes: ByteArray,
)
