/*
 * Pairs an ACR number with its mode as an immutable data record.
 */
package z9.drivers.mercury.scp.tcpsim

data class AcrModeRecord(
    val acrNumber: Int,
    val acrMode: Int,
)
