package z9.drivers.mercury.scp.tcpsim

/**
 * Groups triggers by transaction source, transaction type and device number.
 */
data class TriggerMatchKey(
    val tranSrc: Int,
    val tranType: Int,
    val devNumber: Int,
)
