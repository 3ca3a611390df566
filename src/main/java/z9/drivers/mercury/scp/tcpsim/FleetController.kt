/*
 * Manages one numbered simulator built from a fixed ControllerLaunch, so every start opens a new
 * sim with the same settings. start and stop are synchronized and share the volatile sim
 * reference. Readers copy that reference into a local before use. requireSim answers HTTP 409 when
 * nothing is running, and snapshot reports state without blocking.
 */
package z9.drivers.mercury.scp.tcpsim

import io.javalin.http.Context

import java.util.concurrent.TimeUnit

import org.apache.logging.log4j.LogManager

class FleetController(
    val index: Int,
    private val launch: ControllerLaunch,
) {
    private val logger = LogManager.getLogger(FleetController::class.java)

    @Volatile private var sim: ScpTcpControllerSim? = null

    @Volatile var startCount: Int = 0
        private set

    val macAddress: String? get() = launch.macAddress

    /**
     * Stops any running sim first, so repeated starts never leave two open. startCount grows only
     * after open returns, so a failed open is not counted and leaves sim null.
     */
    @Synchronized
    fun start() {
        stop()
        sim = launch.open()
        startCount++
    }

    @Synchronized
    fun stop() {
        sim?.let {
            try { it.close() } catch (e: Exception) { logger.warn("controller {} close failed: {}", index, e.message) }
        }
        sim = null
    }

    fun restart() = start()

    fun current(): ScpTcpControllerSim? = sim

    /**
     * After writing a 409 JSON error it returns null, so callers must stop handling the request on
     * null.
     */
    fun requireSim(ctx: Context): ScpTcpControllerSim? {
        val s = sim
        if (s == null) {
            ctx.status(409).json(mapOf(
                "error" to "controller $index is not running; POST /sims/$index/restart to start it"
            ))
        }
        return s
    }

    /**
     * Zero timeouts turn the connected and conversation checks into instant polls. Each count
     * reads 0 when there is no sim or state.
     */
    fun snapshot(): Map<String, Any?> {
        val s = sim
        return mapOf(
            "index" to index,
            "macAddress" to launch.macAddress,
            "running" to (s != null),
            "startCount" to startCount,
            "connected" to (s?.awaitConnected(0, TimeUnit.MILLISECONDS) ?: false),
            "conversationComplete" to (s?.awaitConversationComplete(0, TimeUnit.MILLISECONDS) ?: false),
            "idRequestCount" to (s?.controllerState?.idRequestCount?.get() ?: 0),
            "resetCount" to (s?.controllerState?.resetScpCount?.get() ?: 0),
            "credentialCount" to (s?.controllerState?.credentials?.size ?: 0),
        )
    }
}
