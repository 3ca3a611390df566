package z9.drivers.mercury.scp.tcpsim

/**
 * Groups procedures by procedure number and prefix byte.
 */
data class ProcedurePrefixKey(
    val procNumber: Int,
    val prefix: Int,
)
