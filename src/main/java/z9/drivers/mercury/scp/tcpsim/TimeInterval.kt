package z9.drivers.mercury.scp.tcpsim

/**
 * One schedule interval: days mask and start and stop minutes.
 */
data class TimeInterval(
    val bitMask: Int,
    val startMins: Int,
    val stopMins: Int,
)
