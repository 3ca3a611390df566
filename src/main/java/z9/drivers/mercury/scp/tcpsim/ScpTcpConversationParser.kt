/*
 * Turns a text capture into ScpTcpFrame values in file order, one per line that is neither blank
 * nor a comment.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.InputStream
import java.util.HexFormat

/**
 * Reads a captured conversation in its plain text form: one frame a line, the direction name
 * ([ScpTcpFrame.Direction]) then the whole frame's bytes in hex, length included. Blank lines and
 * lines starting with `#` are skipped. Anything else fails with IllegalArgumentException.
 *
 * ```
 * # daemon asks for the ID report
 * SRV_TO_CTRL 0600 01 01 02 00 00 00
 * ```
 */
object ScpTcpConversationParser {

    fun parse(input: InputStream): List<ScpTcpFrame> =
        input.bufferedReader(Charsets.US_ASCII).readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { line ->
                val direction = line.substringBefore(' ')
                // A line holding only a direction yields an empty frame; whitespace inside the hex
                // is dropped, so the bytes may be grouped freely.
                val hex = line.substringAfter(' ', "").filterNot { it.isWhitespace() }
                // An unknown direction fails in valueOf, and an odd-length or non-hex string fails
                // in parseHex, both with IllegalArgumentException.
                ScpTcpFrame(ScpTcpFrame.Direction.valueOf(direction), HexFormat.of().parseHex(hex))
            }
}
