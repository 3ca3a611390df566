package z9.drivers.mercury.scp.tcpsim

/**
 * The two values of an ELEVATOR_ACL_SPEC frame.
 */
data class ElevatorAclSpec(
    val arg3: Int,
    val arg4: Int,
    val rawBytes: ByteArray,
)
