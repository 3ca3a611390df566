package z9.drivers.mercury.scp.tcpsim

/**
 * One SCHEDULE_EXT_ACT record: schedule number, type/mode byte and arg byte.
 */
data class ScheduleExtActRecord(
    val scheduleNumber: Int,
    val type: Int,
    val arg4: Int,
    val rawBytes: ByteArray,
)
