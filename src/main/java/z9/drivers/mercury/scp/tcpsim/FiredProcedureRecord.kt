package z9.drivers.mercury.scp.tcpsim

/**
 * A procedure that was fired, by number.
 */
data class FiredProcedureRecord(
    val procNumber: Int,
)
