package z9.drivers.mercury.scp.tcpsim

/**
 * The body of a fleet start request: a [StartRequest] for every controller, plus the fleet size,
 * the first MAC address and the pause between two starts.
 */
class FleetStartRequest(
    val count: Int? = null,
    val macBase: String? = null,
    val staggerMs: Long? = null,
) : StartRequest()
