package z9.drivers.mercury.scp.tcpsim

/**
 * The two values of an SCP_DEV_SPEC_2 frame.
 */
data class ScpDevSpec2Values(
    val val0: Int,
    val val1: Int,
)
