/*
 * Acts as the host daemon in tests: a loopback ServerSocket accepts controllers, optionally as TLS
 * client, and Peer exchanges whole length-prefixed frames with them. serveEach runs an accept loop
 * that replays one fixed script to every controller, sending a frame and waiting for a reply
 * before the next. command and hex build frames for tests.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * Plays the host daemon on a loopback port. With [tls] it takes the TLS client side of each
 * connection and verifies nothing. Frames are whole: 2-byte LE length, then the message.
 */
class LoopbackDaemon(private val tls: Boolean = false) : AutoCloseable {
    /**
     * Port 0 takes any free port; accept gives up after 10 s with SocketTimeoutException.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
    val port: Int get() = server.localPort

    /** The next controller that dials in. */
    fun accept(): Peer {
        // Reads on the accepted connection also time out after 10 s.
        val raw = server.accept().apply { soTimeout = 10_000 }
        if (!tls) return Peer(raw)
        // Client mode matches the controller's server side, and trustAll lets its self-signed
        // certificate through.
        return Peer((trustAll.socketFactory.createSocket(raw, "localhost", port, true) as SSLSocket).apply { useClientMode = true; startHandshake() })
    }

    /** For every controller that dials in, in the background: sends [frames] in order, reading a reply after each. */
    fun serveEach(frames: List<ByteArray>) {
        thread(isDaemon = true) {
            while (true) {
                // SocketTimeoutException is an IOException, so it must be caught first: a timeout
                // keeps waiting, while any other failure, such as the one from close, ends the
                // loop.
                val peer = try { accept() } catch (_: SocketTimeoutException) { continue } catch (_: IOException) { break }
                // One thread per controller; each reply is read and discarded. After the
                // controller closes, read gives null and the script goes on until a send fails.
                thread(isDaemon = true) { frames.forEach { peer.send(it); peer.read() } }
            }
        }
    }

    override fun close() = server.close()

    class Peer(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream())

        // Each call writes straight to the socket; the frame must already carry its length.
        fun send(frame: ByteArray) = socket.getOutputStream().write(frame)

        /** The next whole frame, or null once the controller has closed the connection. */
        fun read(): ByteArray? = try {
            val head = ByteArray(2).also { input.readFully(it) }
            // The length is read little-endian, and the header is kept, so the result is the whole
            // frame as sent.
            head + ByteArray((head[0].toInt() and 0xFF) or ((head[1].toInt() and 0xFF) shl 8)).also { input.readFully(it) }
        } catch (_: EOFException) {
            null
        }
    }

    companion object {
        /** A whole command frame: seq, command word, spare byte, record size LE16, data. */
        fun command(seq: Int, word: Int, recordSize: Int = 0, data: ByteArray = ByteArray(0)): ByteArray {
            // The length counts the 6 header bytes plus data; for example command(1, 0x0106) gives
            // 06 00 01 01 06 00 00 00.
            val length = 6 + data.size
            return byteArrayOf(length.toByte(), (length shr 8).toByte(), seq.toByte(), (word shr 8).toByte(), word.toByte(), 0,
                recordSize.toByte(), (recordSize shr 8).toByte()) + data
        }

        /**
         * Only spaces are stripped; any other separator fails in parseHex.
         */
        fun hex(text: String): ByteArray = java.util.HexFormat.of().parseHex(text.filterNot { it == ' ' })

        /**
         * The trust manager accepts any certificate chain.
         */
        private val trustAll = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }), null)
        }
    }
}
