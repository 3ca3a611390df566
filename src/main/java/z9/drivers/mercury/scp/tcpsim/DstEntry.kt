package z9.drivers.mercury.scp.tcpsim

/**
 * One DST window: start and end as 32-bit values.
 */
data class DstEntry(
    val start: Long,
    val end: Long,
)
