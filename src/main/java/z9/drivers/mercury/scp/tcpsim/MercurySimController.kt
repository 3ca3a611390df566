/*
 * Controls a single simulator started from StartRequest bodies, reusing ControllerLaunchFactory
 * with the stored defaults. start stops any current sim, resolves and opens a new one, and records
 * its daemon endpoint. stop closes and clears the sim, logging close failures instead of throwing.
 */
package z9.drivers.mercury.scp.tcpsim

import io.javalin.http.Context

import org.apache.logging.log4j.LogManager

class MercurySimController(
    private val defaults: SimDefaults,
) {
    private val logger = LogManager.getLogger(MercurySimController::class.java)

    @Volatile
    private var sim: ScpTcpControllerSim? = null

    /**
     * Host and port are not cleared by stop, so status still reports the previous endpoint while
     * not running.
     */
    @Volatile
    private var lastDaemonHost: String? = null

    @Volatile
    private var lastDaemonPort: Int? = null

    @Synchronized
    fun start(req: StartRequest): ScpTcpControllerSim {
        stop()
        val launch = ControllerLaunchFactory.resolve(req, defaults)
        val newSim = launch.open()
        this.sim = newSim
        this.lastDaemonHost = launch.daemonHost
        this.lastDaemonPort = launch.daemonPort
        logger.info(
            "Started Mercury controller sim, dialing {}:{} tls={}",
            launch.daemonHost, launch.daemonPort, launch.sslContext != null,
        )
        return newSim
    }

    @Synchronized
    fun stop() {
        sim?.let {
            try { it.close() } catch (e: Exception) { logger.warn("close failed: {}", e.message) }
        }
        sim = null
    }

    fun statusSnapshot(): Map<String, Any?> = mapOf(
        "running" to (sim != null),
        "daemonHost" to lastDaemonHost,
        "daemonPort" to lastDaemonPort,
    )

    /**
     * Writes a 409 JSON error and returns null when no sim is running.
     */
    fun requireSim(ctx: Context): ScpTcpControllerSim? {
        val current = sim
        if (current == null) {
            ctx.status(409).json(mapOf("error" to "sim is not running; POST /sim to start"))
        }
        return current
    }
}
