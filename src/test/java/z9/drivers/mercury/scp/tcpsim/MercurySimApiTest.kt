/*
 * Drives the HTTP API end to end against a LoopbackDaemon that replays the daemon's side of a
 * captured conversation to every controller. Each test starts the app on a free port, with that
 * capture or with no default ID report, calls it through the JDK HttpClient, and checks status
 * codes and JSON fields. @AfterEach stops the app and the daemon.
 */
package z9.drivers.mercury.scp.tcpsim

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MercurySimApiTest {
    /**
     * Relative to the working directory; the same capture is the daemon's script and the default
     * ID report.
     */
    private val capture = "stubs/conversation.txt"
    /**
     * Only SRV_TO_CTRL frames are replayed; each is followed by reading one controller reply.
     */
    private val daemon = LoopbackDaemon().apply {
        serveEach(ScpTcpConversationParser.parse(File(capture).inputStream())
            .filter { it.direction == ScpTcpFrame.Direction.SRV_TO_CTRL }.map { it.rawBytes })
    }
    private val client = HttpClient.newHttpClient()
    private var app: io.javalin.Javalin? = null

    @AfterEach
    fun stop() {
        app?.stop()
        daemon.close()
    }

    private fun start(idReportPath: String?) {
        // Port 0 lets the app take any free port, read back later through app.port().
        app = createApp(SimDefaults("localhost", daemon.port, false, idReportPath)).start(0)
    }

    /** The answer's status and JSON body. */
    private fun call(method: String, path: String, body: String = ""): Pair<Int, JsonNode> {
        val request = HttpRequest.newBuilder(URI("http://localhost:${app!!.port()}$path"))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // Every answer, errors included, is parsed as JSON.
        return response.statusCode() to jacksonObjectMapper().readTree(response.body())
    }

    @Test
    fun `one controller starts with the default ID report, completes and shows its credentials`() {
        start(capture)
        assertEquals(true, call("POST", "/sim", "{}").second["running"].asBoolean())
        assertEquals(true, call("GET", "/sim/await-connected").second["connected"].asBoolean())
        assertEquals(true, call("GET", "/sim/await-conversation-complete").second["conversationComplete"].asBoolean())
        val state = call("GET", "/sim/state").second
        // The capture downloads exactly these two cards, so the state lists their numbers as
        // credential keys.
        assertEquals(setOf("12345", "67890"), state["credentials"].fieldNames().asSequence().toSet())
        assertEquals(daemon.port, call("GET", "/sim").second["daemonPort"].asInt())
        assertEquals(false, call("DELETE", "/sim").second["running"].asBoolean())
    }

    @Test
    fun `a fleet starts with consecutive MACs and each controller stops and restarts`() {
        start(capture)
        // Three controllers from BB:FF get BB:FF, BC:00 and BC:01, so index 1 shows the carry into
        // the fifth octet.
        call("POST", "/sims", """{"count": 3, "macBase": "00:1C:19:AA:BB:FF"}""")
        assertEquals(true, call("GET", "/sims/await-connected").second["all"].asBoolean())
        assertEquals(true, call("GET", "/sims/await-conversation-complete?timeoutMs=5000").second["all"].asBoolean())
        assertEquals("00:1C:19:AA:BC:00", call("GET", "/sims/1").second["macAddress"].asText())
        assertEquals(2, call("GET", "/sims/2/state").second["credentials"].size())

        assertEquals(false, call("POST", "/sims/1/stop").second["running"].asBoolean())
        // A stopped controller has no running sim, so its state answers 409.
        assertEquals(409, call("GET", "/sims/1/state").first)
        assertEquals(2, call("POST", "/sims/1/restart").second["startCount"].asInt())
        // All three are running again after the restart.
        assertEquals(3, call("GET", "/sims").second["running"].asInt())
        // DELETE removes the controllers as well as stopping them, so count drops to 0.
        assertEquals(0, call("DELETE", "/sims").second["count"].asInt())
    }

    @Test
    fun `mistakes answer 400, 404 and 409 and keep the running fleet`() {
        start(null)
        // With no default and no ID report in the body, the single start answers 400.
        assertEquals(400, call("POST", "/sim", "{}").first)
        // No /sim was started, so its state answers 409.
        assertEquals(409, call("GET", "/sim/state").first)
        // A dash-separated MAC and the body's own ID report; this fleet must outlast the failing
        // calls below.
        call("POST", "/sims", """{"count": 2, "macBase": "00-1C-19-AA-BB-00", "idReportPath": "$capture"}""")
        // A non-numeric index answers 400, an index past the fleet answers 404, and a non-numeric
        // timeout answers 400.
        assertEquals(400, call("GET", "/sims/x").first)
        assertEquals(404, call("GET", "/sims/9").first)
        assertEquals(400, call("GET", "/sims/await-connected?timeoutMs=soon").first)
        // A five-octet MAC, a count of 0 and a missing ID report file are each refused with 400.
        assertEquals(400, call("POST", "/sims", """{"count": 2, "macBase": "00:1C:19:AA:BB"}""").first)
        assertEquals(400, call("POST", "/sims", """{"count": 0, "macBase": "00:1C:19:AA:BB:00"}""").first)
        assertEquals(400, call("POST", "/sims", """{"count": 2, "macBase": "00:1C:19:AA:BB:00", "idReportPath": "none.txt"}""").first)
        // The failed starts left the two running controllers in place.
        assertEquals(2, call("GET", "/sims").second["running"].asInt())
    }
}
