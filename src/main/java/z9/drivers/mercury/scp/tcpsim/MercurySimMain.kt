/*
 * Reads the command line into SimDefaults and serves a Javalin HTTP API that launches, inspects
 * and stops one simulated controller under /sim and a numbered fleet under /sims. main collects
 * the option values, builds the defaults and starts the app. createApp binds every route to one
 * MercurySimController or one MercurySimFleet; it creates both once per app and gives both the
 * same defaults. Handlers reply with JSON snapshots taken after the requested change. When
 * requireSim or requireController yields null, the handler writes no body of its own.
 */
package z9.drivers.mercury.scp.tcpsim

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.json.JavalinJackson

import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

private const val USAGE =
    "usage: [--idReport <path>] [--daemonHost <host>] [--daemonPort <port>] [--tls] [--port <http port>]"

/**
 * Starts the HTTP API. `--idReport` names the default ID report file or capture, `--daemonHost`
 * (localhost), `--daemonPort` (3001) and `--tls` the daemon every controller dials by default, and
 * `--port` (8080) the API's own port.
 */
fun main(args: Array<String>) {
    // Option values keyed by flag; a repeated flag keeps its last value.
    val values = mutableMapOf<String, String>()
    var tls = false
    try {
        val arg = args.iterator()
        while (arg.hasNext()) {
            // A value flag takes the next argument, so `--port 9090 --tls` stores "9090" under
            // --port and sets tls.
            when (val name = arg.next()) {
                "--tls" -> tls = true
                "--idReport", "--daemonHost", "--daemonPort", "--port" -> {
                    // A value flag given last, such as `--port` alone, fails here with "--port
                    // needs a value".
                    require(arg.hasNext()) { "$name needs a value" }
                    values[name] = arg.next()
                }
                else -> throw IllegalArgumentException("unknown option: $name")
            }
        }
        // toInt throws NumberFormatException, a subclass of IllegalArgumentException, so a
        // non-numeric --daemonPort or --port also prints the usage and exits with 2.
        val defaults = SimDefaults(
            daemonHost = values["--daemonHost"] ?: "localhost",
            daemonPort = values["--daemonPort"]?.toInt() ?: 3001,
            tls = tls,
            idReportPath = values["--idReport"],
        )
        createApp(defaults).start(values["--port"]?.toInt() ?: 8080)
    } catch (e: IllegalArgumentException) {
        System.err.println("${e.message}\n$USAGE")
        exitProcess(2)
    }
}

/**
 * The HTTP API over one [MercurySimController] and one [MercurySimFleet], not yet started. An
 * IllegalArgumentException from a handler answers 400 with `{"error": message}`.
 */
fun createApp(defaults: SimDefaults): Javalin {
    // The single controller and the fleet are separate objects that share only the launch
    // defaults.
    val controller = MercurySimController(defaults)
    val fleet = MercurySimFleet(defaults)
    // The Kotlin Jackson module reads request bodies into the Kotlin request classes and writes
    // snapshots.
    return Javalin.create { it.jsonMapper(JavalinJackson(jacksonObjectMapper(), false)) }.apply {
        // NumberFormatException is a subclass and is caught here too, which is how a non-numeric
        // timeoutMs answers 400.
        exception(IllegalArgumentException::class.java) { e, ctx -> ctx.status(400).json(mapOf("error" to e.message)) }

        // If start throws IllegalArgumentException, no snapshot is sent and the handler above
        // answers 400.
        post("/sim") { ctx ->
            controller.start(ctx.bodyAsClass(StartRequest::class.java))
            ctx.json(controller.statusSnapshot())
        }
        get("/sim") { it.json(controller.statusSnapshot()) }
        // stop runs before the snapshot, so the reply already shows running false.
        delete("/sim") { controller.stop(); it.json(controller.statusSnapshot()) }
        get("/sim/await-connected") { ctx ->
            controller.requireSim(ctx)?.let {
                // This blocks the request thread for up to timeoutMs; false means the wait ran
                // out.
                ctx.json(mapOf("connected" to it.awaitConnected(timeoutMs(ctx), TimeUnit.MILLISECONDS)))
            }
        }
        get("/sim/await-conversation-complete") { ctx ->
            controller.requireSim(ctx)?.let {
                ctx.json(mapOf("conversationComplete" to it.awaitConversationComplete(timeoutMs(ctx), TimeUnit.MILLISECONDS)))
            }
        }
        get("/sim/state") { ctx -> controller.requireSim(ctx)?.let { ctx.json(it.controllerState) } }

        // A fleet start that throws IllegalArgumentException answers 400 and leaves any running
        // fleet as it was, as the API test checks.
        post("/sims") { ctx ->
            fleet.start(ctx.bodyAsClass(FleetStartRequest::class.java))
            ctx.json(fleet.snapshot())
        }
        get("/sims") { it.json(fleet.snapshot()) }
        delete("/sims") { fleet.stopAll(); it.json(fleet.snapshot()) }
        // Registered before /sims/{i}, which would match them too.
        get("/sims/await-connected") { it.json(fleet.awaitAllConnected(timeoutMs(it))) }
        get("/sims/await-conversation-complete") { it.json(fleet.awaitAllConversationComplete(timeoutMs(it))) }
        get("/sims/{i}") { ctx -> fleet.requireController(ctx)?.let { ctx.json(it.snapshot()) } }
        // A restart of a stopped controller raises its startCount, which the API test sees go from
        // 1 to 2.
        post("/sims/{i}/restart") { ctx -> fleet.requireController(ctx)?.let { it.restart(); ctx.json(it.snapshot()) } }
        // The stopped controller stays listed, so its index remains valid for restart.
        post("/sims/{i}/stop") { ctx -> fleet.requireController(ctx)?.let { it.stop(); ctx.json(it.snapshot()) } }
        get("/sims/{i}/state") { ctx ->
            fleet.requireController(ctx)?.requireSim(ctx)?.let { ctx.json(it.controllerState) }
        }
    }
}

/** The `timeoutMs` query parameter, 5000 when absent; a non-number answers 400. */
private fun timeoutMs(ctx: Context): Long = ctx.queryParam("timeoutMs")?.toLong() ?: 5_000
