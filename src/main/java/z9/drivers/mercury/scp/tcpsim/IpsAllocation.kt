package z9.drivers.mercury.scp.tcpsim

/**
 * An IPS_ALLOC frame: maximum groups and points per group.
 */
data class IpsAllocation(
    val maxGroups: Int,
    val maxPointsPerGroup: Int,
)
