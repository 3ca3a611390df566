/*
 * Groups four integer values into one immutable record that compares by value.
 */
package z9.drivers.mercury.scp.tcpsim

data class TempAcrModeRecord(
    val acrNumber: Int,
    val acrMode: Int,
    val time: Int,
    val arg5: Int
)
