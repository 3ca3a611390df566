package z9.drivers.mercury.scp.tcpsim

import io.javalin.http.Context
import org.apache.logging.log4j.LogManager
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.TimeUnit

/**
 * Controller fleet — the central holder of the simulated-controller population.
 *
 * Thread-safety model: The fleet's [controllers] map is guarded by synchronized methods (start/stop
 * replace the whole map). Read operations ([snapshot], [awaitAllConnected],
 * [awaitAllConversationComplete]) iterate the map under no lock, so they may see a slightly-stale view
 * at the moment of fleet replacement.
 */
class MercurySimFleet(private val defaults: SimDefaults) {
  private val logger = LogManager.getLogger(MercurySimFleet::class.java)

  /**
   * The keys are indices 0 until count, and the sorted map keeps snapshot panels and pending lists
   * in index order.
   */
  private val controllers = ConcurrentSkipListMap<Int, FleetController>()

  @Synchronized
  fun start(req: FleetStartRequest) {
    val count = req.count ?: throw IllegalArgumentException("count is required")
    if (count < 1) {
      throw IllegalArgumentException("count must be >= 1, got $count")
    }
    val macBase = req.macBase ?: throw IllegalArgumentException("macBase is required")
    // All input is validated before stopAll, so a bad count, MAC or ID report throws while the
    // existing fleet keeps running.
    val macs = macSequence(macBase, count)
    val launches = macs.map { ControllerLaunchFactory.resolve(req, defaults, it) }

    // replace any existing fleet wholesale
    stopAll()
    val staggerMs = req.staggerMs ?: 0L
    for (i in 0..<count) {
      val controller = FleetController(i, launches[i])
      controllers[i] = controller
      controller.start()
      // There is no sleep after the last controller, so a stagger adds (count - 1) × staggerMs to
      // start.
      if (staggerMs > 0 && i < count - 1) {
        try {
          Thread.sleep(staggerMs)
        } catch (_: InterruptedException) {
          // interruption is ignored; remaining controllers are still started
        }
      }
    }
    val daemonHost = req.daemonHost ?: defaults.daemonHost
    val daemonPort = req.daemonPort ?: defaults.daemonPort
    val tls = req.tls ?: defaults.tls
    logger.info(
      "Started Mercury fleet: {} controllers, MACs {}..{}, dialing {}:{} tls={}",
      count,
      macs.first(),
      macs.last(),
      daemonHost,
      daemonPort,
      tls,
    )
  }

  @Synchronized
  fun stopAll() {
    // Every controller is stopped before the map is cleared, so none is left running unreferenced.
    controllers.values.forEach(FleetController::stop)
    controllers.clear()
  }

  fun size(): Int = controllers.size

  fun controller(index: Int): FleetController? = controllers[index]

  /** Resolve the `i` path param to a live controller, or null after replying 400/404. */
  fun requireController(ctx: Context): FleetController? {
    val index = ctx.pathParam("i").toIntOrNull()
    if (index == null) {
      ctx.status(400).json(mapOf("error" to "controller index must be an integer"))
      return null
    }
    return controllers[index] ?: run {
      ctx.status(404).json(mapOf("error" to "no controller $index; fleet has ${controllers.size} controllers"))
      null
    }
  }

  fun snapshot(): Map<String, Any> {
    val panels = controllers.values.map(FleetController::snapshot)
    return mapOf(
      "count" to panels.size,
      "running" to panels.count { it["running"] == true },
      "connected" to panels.count { it["connected"] == true },
      "conversationComplete" to panels.count { it["conversationComplete"] == true },
      "panels" to panels,
    )
  }

  fun awaitAllConnected(timeoutMs: Long): Map<String, Any> =
    awaitAll(timeoutMs, "connected") { sim, remaining -> sim.awaitConnected(remaining, TimeUnit.MILLISECONDS) }

  fun awaitAllConversationComplete(timeoutMs: Long): Map<String, Any> =
    awaitAll(timeoutMs, "conversationComplete") { sim, remaining ->
      sim.awaitConversationComplete(remaining, TimeUnit.MILLISECONDS)
    }

  /**
   * Wait for every controller's matching signal to fire within the fleet-wide `timeoutMs` budget.
   * Stopped controllers count as not-done.
   */
  private fun awaitAll(timeoutMs: Long, key: String, await: (ScpTcpControllerSim, Long) -> Boolean): Map<String, Any> {
    val deadline = System.currentTimeMillis() + timeoutMs
    val pending = mutableListOf<Int>()
    var done = 0
    for (controller in controllers.values) {
      val sim = controller.current()
      if (sim == null) {
        pending += controller.index
        continue
      }
      // All controllers share one deadline. With 5000 ms, if the first wait takes 4000 ms the next
      // gets about 1000 ms, and once the deadline passes each later wait gets 0 instead of a
      // negative value.
      val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(0)
      if (await(sim, remaining)) done++ else pending += controller.index
    }
    return mapOf(
      key to done,
      "total" to controllers.size,
      "all" to pending.isEmpty(),
      "pending" to pending,
      "timeoutMs" to timeoutMs,
    )
  }

  companion object {
    /**
     * Expand a base MAC into a sequential range by incrementing the low-order bytes.
     *
     * Example: count=100, macBase="00:1C:19:AA:BB:00" → ["00:1C:19:AA:BB:00", ...,
     * "00:1C:19:AA:BB:63"] (past `FF` the low byte carries into the next octet up).
     */
    @JvmStatic
    fun macSequence(macBase: String, count: Int): List<String> {
      val octets = macBase.split(':', '-')
      require(octets.size == 6) { "Expected 6 hex octets in MAC, got: $macBase" }
      // Six 8-bit octets pack into a 48-bit value, most significant first. A non-hex octet throws
      // from toInt.
      val base = octets.fold(0L) { acc, hex ->
        val value = hex.toInt(16)
        require(value in 0..0xFF) { "MAC octet out of range in $macBase" }
        (acc shl 8) or value.toLong()
      }
      // The last MAC must still fit in 48 bits: base FF:FF:FF:FF:FF:FE with count 3 would need
      // 0x1000000000000 and is rejected.
      require(base + (count - 1) <= 0xFFFFFFFFFFFFL) { "MAC range overflows 48 bits: $macBase + $count" }
      return (0..<count).map { formatMac(base + it) }
    }

    private fun formatMac(value: Long): String =
      (5 downTo 0).joinToString(":") { shift -> "%02X".format((value shr shift * 8) and 0xFF) }
  }
}
