/*
 * Holds one status request's command word, first value and count.
 */
package z9.drivers.mercury.scp.tcpsim

data class StatusRequestRecord(val cmdWord: Int, val first: Int, val count: Int)
