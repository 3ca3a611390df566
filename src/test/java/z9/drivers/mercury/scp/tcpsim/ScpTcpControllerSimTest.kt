/*
 * Runs a controller sim from ControllerLaunchFactory against a LoopbackDaemon that plays the host,
 * over plain TCP and TLS. The sim connects out to the daemon's port, and the test then sends
 * framed commands through the accepted peer and reads the replies in order. An ID request is
 * answered from the base64 ID report patched with the start request's values, and a credential is
 * stored and acknowledged. Command 0x0106 completes the conversation. Command 0x0107 resets the
 * sim, which reboots and reconnects with its state cleared unless rebootOnReset is false.
 */
package z9.drivers.mercury.scp.tcpsim

import java.util.Base64
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import z9.drivers.mercury.scp.tcpsim.LoopbackDaemon.Companion.command
import z9.drivers.mercury.scp.tcpsim.LoopbackDaemon.Companion.hex

class ScpTcpControllerSimTest {
    private val idReport = hex("1400 00 01 02 00 0E 00 00 1C 19 00 00 01 10 27 00 00 02 00 00 00")
    /**
     * Record bytes 39 30 read little-endian give 0x3039 = 12345, the credential key asserted
     * later.
     */
    private val credential = command(2, 0x0702, 13, hex("01 39 30 00 00 00 00 00 00 00 00 00 00"))

    /**
     * rebootDelayMs 0 lets the reconnect after a reset follow at once.
     */
    private fun open(daemon: LoopbackDaemon, tls: Boolean, rebootOnReset: Boolean = true): ScpTcpControllerSim =
        ControllerLaunchFactory.resolve(
            StartRequest(
                idReportBase64 = Base64.getEncoder().encodeToString(idReport), macAddress = "AA:BB:CC:DD:EE:0F",
                dbMax = 500, dbActive = 7, ackSeq = 0x42, tls = tls, rebootOnReset = rebootOnReset, rebootDelayMs = 0,
            ),
            SimDefaults("localhost", daemon.port, false, null),
        ).open()

    @ParameterizedTest(name = "tls={0}")
    @ValueSource(booleans = [false, true])
    fun `answers, decodes and acknowledges, completes on the first poll and reboots on reset`(tls: Boolean) {
        LoopbackDaemon(tls).use { daemon ->
            open(daemon, tls).use { sim ->
                val peer = daemon.accept()
                assertTrue(sim.awaitConnected(5, SECONDS))
                peer.send(command(1, 0x0102))
                // Byte 2 becomes ackSeq 0x42 and the six bytes after 00 0E 00 become the MAC. F4
                // 01 00 00 is dbMax 500 and 07 00 00 00 is dbActive 7.
                assertArrayEquals(hex("1400 42 01 02 00 0E 00 AA BB CC DD EE 0F F4 01 00 00 07 00 00 00"), peer.read())
                peer.send(credential)
                // The acknowledgement carries the same sequence and command word but no record
                // bytes.
                assertArrayEquals(command(2, 0x0702), peer.read())
                assertEquals(setOf(12345L), sim.controllerState.credentials.keys)
                // A zero timeout shows the conversation is not yet complete before the 0x0106
                // poll.
                assertFalse(sim.awaitConversationComplete(0, SECONDS))
                peer.send(command(3, 0x0106))
                assertArrayEquals(command(3, 0x0106), peer.read())
                assertTrue(sim.awaitConversationComplete(5, SECONDS))

                peer.send(command(4, 0x0107))
                assertArrayEquals(command(4, 0x0107), peer.read())
                // After echoing the reset the sim drops the connection, so the read yields null.
                assertNull(peer.read())
                val again = daemon.accept()
                again.send(command(5, 0x0102))
                // The ID reply after the reboot still carries ackSeq 0x42.
                assertEquals(0x42, again.read()!![2].toInt())
                assertEquals(1, sim.controllerState.resetScpCount.get())
                assertEquals(2, sim.controllerState.idRequestCount.get())
                // The reboot cleared the stored credential while the reset and ID request counters
                // persisted.
                assertTrue(sim.controllerState.credentials.isEmpty())
            }
        }
    }

    @Test
    fun `without rebootOnReset a reset is only counted`() {
        LoopbackDaemon().use { daemon ->
            open(daemon, tls = false, rebootOnReset = false).use { sim ->
                val peer = daemon.accept()
                // All three frames go out before any read, and the replies must come back in send
                // order.
                peer.send(credential)
                peer.send(command(3, 0x0107))
                peer.send(command(4, 0x0106))
                assertArrayEquals(command(2, 0x0702), peer.read())
                assertArrayEquals(command(3, 0x0107), peer.read())
                assertArrayEquals(command(4, 0x0106), peer.read())
                assertEquals(1, sim.controllerState.resetScpCount.get())
                // With no reboot, the credential survives the reset.
                assertEquals(setOf(12345L), sim.controllerState.credentials.keys)
            }
        }
    }
}
