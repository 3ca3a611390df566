/*
 * Runs one simulated controller on a background thread. run dials the daemon, optionally wraps the
 * socket in TLS as the server side, and hands it to converse. converse reads length-prefixed
 * frames, decodes each into controllerState, and writes an ACK, or the ID report for ID_REQUEST.
 * Three latches carry state across threads: connected and conversationComplete release waiters
 * once and stay released, while closed stops the dial loop and cuts the reboot pause short. The
 * companion builds instances and patched copies of the ID report frame.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

import org.apache.logging.log4j.LogManager

/**
 * A simulated SCP controller. It dials the host daemon, answers its ID_REQUEST with the ID report,
 * decodes every command into [controllerState] and acknowledges it.
 *
 * ## Wire contract
 *
 * - A frame on the socket is a 2-byte little-endian length N, then N bytes of message.
 * - A message from the daemon is a command in the layout that [ScpBinaryCommandDecoder] reads. A
 *   reply uses the same 6-byte header; an ACK echoes seq and command word with record size 0.
 * - The ID report frame is sent as given. Its data section holds the MAC address at data bytes
 *   0-5, the card database capacity dbMax as LE uint32 at 6-9 and the cards held dbActive as LE
 *   uint32 at 10-13. Its seq byte (message byte 0) is the ack seq.
 * - With an SSLContext the controller dials, then takes the TLS server side of the connection.
 */
class ScpTcpControllerSim private constructor(
    private val daemonHost: String,
    private val daemonPort: Int,
    private val idReportFrame: ByteArray,
    val controllerState: ScpControllerState,
    private val sslContext: SSLContext?,
) : AutoCloseable {
    private val logger = LogManager.getLogger(ScpTcpControllerSim::class.java)
    private val decoder = ScpBinaryCommandDecoder(controllerState)
    /**
     * Counted down only once per instance, so after a reboot awaitConnected reports the first
     * connection and not the current one.
     */
    private val connected = CountDownLatch(1)
    /**
     * Like connected, this stays released across reboots once the first poll has arrived.
     */
    private val conversationComplete = CountDownLatch(1)
    /**
     * A count of zero means closed; run polls this count and waits on it during the reboot pause.
     */
    private val closed = CountDownLatch(1)

    /** The plain socket of the current connection; closing it ends any read, TLS or not. */
    @Volatile private var socket: Socket? = null

    /** With true, RESET_SCP drops the connection, clears the database and dials again. */
    @Volatile var rebootOnReset: Boolean = true

    /** How long a rebooting controller waits before it dials again. */
    @Volatile var rebootDelayMillis: Long = 3_000

    /** Prefix of this controller's log lines. */
    @Volatile var logTag: String = ""

    /** Returns at once; a background thread dials the daemon and answers it until [close]. */
    fun start() {
        // As a daemon thread it never keeps the JVM alive. logTag is read here for the thread
        // name, so set it before start.
        Thread(::run, "scp-sim $logTag$daemonHost:$daemonPort").apply { isDaemon = true }.start()
    }

    /** True once the controller has connected to the daemon. */
    fun awaitConnected(timeout: Long, unit: TimeUnit): Boolean = connected.await(timeout, unit)

    /**
     * True once the daemon's first TRAN_STATUS_RQ poll has arrived: it has finished its start-up
     * conversation (ID request, configuration download) and polls.
     */
    fun awaitConversationComplete(timeout: Long, unit: TimeUnit): Boolean =
        conversationComplete.await(timeout, unit)

    /**
     * closed is counted down before the socket closes, so run treats the IOException that the
     * close causes as a shutdown and does not log it as a failure.
     */
    override fun close() {
        closed.countDown()
        socket?.close()
    }

    private fun run() {
        // One pass per connection; only a reboot makes another pass.
        while (closed.count > 0) {
            // A fresh socket on every pass, published before connect so that close can also end a
            // pending connect.
            val raw = Socket()
            socket = raw
            // close() may have run before the socket was published, and then did not close it.
            if (closed.count == 0L) return raw.close()
            try {
                // connect has no timeout here; closing the socket is what ends a hanging attempt.
                raw.connect(InetSocketAddress(daemonHost, daemonPort))
                // With autoClose true the TLS socket sits on raw; taking the server side means the
                // daemon must act as the TLS client.
                val s = if (sslContext == null) raw else {
                    (sslContext.socketFactory.createSocket(raw, daemonHost, daemonPort, true) as SSLSocket)
                        .apply { useClientMode = false; startHandshake() }
                }
                connected.countDown()
                logger.info("{}connected to {}:{} tls={}", logTag, daemonHost, daemonPort, sslContext != null)
                // A close by the daemon ends run for good: only a reboot dials again.
                if (!converse(s)) {
                    logger.info("{}daemon {}:{} closed the connection", logTag, daemonHost, daemonPort)
                    return
                }
            } catch (e: IOException) {
                if (closed.count > 0) logger.warn("{}connection to {}:{} failed: {}", logTag, daemonHost, daemonPort, e.message)
                return
            } finally {
                // Runs on every exit, including the reboot path, so the old connection is closed
                // before the database is cleared.
                raw.close()
            }
            // This point is reached only when converse returned true, that is, after a RESET_SCP
            // with rebootOnReset.
            controllerState.clearControllerDatabase()
            logger.info("{}rebooting: database cleared, dialing again in {} ms", logTag, rebootDelayMillis)
            // await returns true as soon as close runs, ending the loop during the pause;
            // otherwise it times out after rebootDelayMillis and the loop dials again.
            if (closed.await(rebootDelayMillis, TimeUnit.MILLISECONDS)) return
        }
    }

    /**
     * Answers the daemon's commands. Returns false when the daemon closes the connection, true when
     * a RESET_SCP reboots the controller.
     */
    private fun converse(s: Socket): Boolean {
        // The stream is buffered, and readShort reads big-endian, so the length below must be
        // byte-reversed.
        val input = DataInputStream(s.getInputStream().buffered())
        val output = s.getOutputStream()
        while (true) {
            val length = try {
                // reverseBytes turns the little-endian bytes 14 00 into 0x0014 = 20, and masking
                // keeps lengths above 32767 positive. Only an EOF before a length counts as a
                // clean close; an EOF inside readFully reaches run as an IOException.
                java.lang.Short.reverseBytes(input.readShort()).toInt() and 0xFFFF
            } catch (_: EOFException) {
                return false
            }
            val message = ByteArray(length).also { input.readFully(it) }
            // decode returns null for a frame too short to carry a command word: nothing to answer.
            if (!ScpBinaryCommandDecoder.isCommandFrame(message) || decoder.decode(message) == null) continue
            // As in the decoder, a supervisory frame is one whatever its bytes 1-2 hold.
            val command = if ((message[0].toInt() and 0x80) != 0) {
                // This branch keys on bit 7 of the seq byte alone.
                ScpBinaryCommandDecoder.SUPERVISORY_PSEUDO_OPCODE
            } else {
                ((message[1].toInt() and 0xFF) shl 8) or (message[2].toInt() and 0xFF)
            }
            // The ACK is length 6 LE, then seq, both command-word bytes as received (even for a
            // supervisory frame), a spare 0 and record size 0. For ID_REQUEST the stored report
            // frame goes out instead.
            output.write(
                if (command == ScpBinaryCommandDecoder.CMD_ID_REQUEST) idReportFrame
                else byteArrayOf(6, 0, message[0], message[1], message[2], 0, 0, 0)
            )
            // The reply is flushed before the latch and reset checks, so the daemon has the ACK
            // for RESET_SCP before the connection drops.
            output.flush()
            // With rebootOnReset false, RESET_SCP is only acknowledged and the same connection
            // goes on.
            when (command) {
                CMD_TRAN_STATUS_RQ -> conversationComplete.countDown()
                CMD_RESET_SCP -> if (rebootOnReset) return true
            }
        }
    }

    companion object {
        private const val CMD_TRAN_STATUS_RQ = 0x0106
        private const val CMD_RESET_SCP = 0x0107

        /** Frame offset of the ID report's data section: after the length and the 6-byte header. */
        private const val ID_REPORT_DATA = 8

        /** A controller that answers the daemon's commands, recording into [state] or a new one. */
        fun reactive(
            daemonHost: String,
            daemonPort: Int,
            idReportFrame: ByteArray,
            state: ScpControllerState?,
            sslContext: SSLContext?,
        ): ScpTcpControllerSim =
            ScpTcpControllerSim(daemonHost, daemonPort, idReportFrame, state ?: ScpControllerState(), sslContext)

        /** A copy of the ID report frame that holds no cards (dbActive 0). */
        fun patchIdReportEmptyDb(frame: ByteArray): ByteArray =
            patched(frame) { putLe32(it, ID_REPORT_DATA + 10, 0) }

        /**
         * Both values are little-endian at data bytes 6 and 10; for example dbMax 10000 is written
         * as 10 27 00 00.
         */
        fun patchIdReportDbMax(frame: ByteArray, dbMax: Int, dbActive: Int): ByteArray = patched(frame) {
            putLe32(it, ID_REPORT_DATA + 6, dbMax)
            putLe32(it, ID_REPORT_DATA + 10, dbActive)
        }

        /**
         * Frame byte 2 is message byte 0, after the 2-byte length: the seq byte that the report
         * carries.
         */
        fun patchIdReportAckSeq(frame: ByteArray, seq: Byte): ByteArray = patched(frame) { it[2] = seq }

        /**
         * The MAC is six hex octets split by `:` or `-`, read as [MercurySimFleet.macSequence] reads
         * it: a malformed one throws IllegalArgumentException.
         */
        fun patchIdReportMac(frame: ByteArray, mac: String): ByteArray {
            // macSequence with count 1 gives the MAC in colon form, which is split into six bytes
            // for data bytes 0-5; for example 00-1C-19-AA-BB-00 becomes 00 1C 19 AA BB 00.
            val octets = MercurySimFleet.macSequence(mac, 1).single().split(':').map { it.toInt(16).toByte() }
            return patched(frame) { octets.forEachIndexed { i, octet -> it[ID_REPORT_DATA + i] = octet } }
        }

        private fun patched(frame: ByteArray, patch: (ByteArray) -> Unit): ByteArray {
            // 22 bytes is the minimum: 8 bytes of length and header plus data bytes 0-13, through
            // dbActive.
            require(frame.size >= ID_REPORT_DATA + 14) { "ID report frame too short to patch: ${frame.size} bytes" }
            // Works on a copy, so the caller's frame is never altered and patches can be chained.
            return frame.copyOf().also(patch)
        }

        private fun putLe32(frame: ByteArray, offset: Int, value: Int) {
            // Byte i takes bits 8i to 8i+7, least significant first; for example 0x2710 gives 10
            // 27 00 00.
            for (i in 0..3) frame[offset + i] = (value shr (8 * i)).toByte()
        }
    }
}
