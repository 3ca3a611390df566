package z9.drivers.mercury.scp.tcpsim

/**
 * A schedule from a SCHEDULE_EXT_ACT record: its number, flags and parsed intervals.
 */
data class ScheduleConfig(
    val scheduleN: Int,
    val flags: Int,
    val intervals: List<TimeInterval>,
    val rawBytes: ByteArray,
)
