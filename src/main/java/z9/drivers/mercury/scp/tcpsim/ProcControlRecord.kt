package z9.drivers.mercury.scp.tcpsim

/**
 * A proc control record pairing a proc number with a command.
 */
data class ProcControlRecord(
  val procNumber: Int,
  val command: Int,
)
