/*
 * Turns a StartRequest plus SimDefaults into a ControllerLaunch. resolve picks the ID Report frame
 * source, patches the frame in a fixed order, and builds a self-signed TLS context only when TLS
 * is enabled. It then fills daemon host, port and reboot settings, preferring request fields over
 * defaults. Without any frame source it throws IllegalArgumentException.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.File
import java.util.Base64

import org.apache.logging.log4j.LogManager

object ControllerLaunchFactory {

    private val logger = LogManager.getLogger(ControllerLaunchFactory::class.java)

    fun resolve(
        req: StartRequest,
        defaults: SimDefaults,
        macAddress: String? = req.macAddress,
    ): ControllerLaunch {
        // Sources are tried in order: inline Base64, then the request file path, then the default
        // file path. For example, a request with both Base64 and a path uses only the Base64, and
        // invalid Base64 throws IllegalArgumentException.
        var idReportFrame: ByteArray = when {
            req.idReportBase64 != null -> Base64.getDecoder().decode(req.idReportBase64)
            req.idReportPath   != null -> loadIdReportFromFile(File(req.idReportPath))
            defaults.idReportPath != null -> loadIdReportFromFile(File(defaults.idReportPath))
            else -> throw IllegalArgumentException(
                "ID Report frame is required: pass idReportBase64 or idReportPath in body, or launch with --idReport <path>"
            )
        }

        // emptyDb wins, so dbMax and dbActive are ignored when it is true; a null emptyDb counts
        // as false, and dbActive falls back to 0 when only dbMax is given.
        if (req.emptyDb == true) {
            idReportFrame = ScpTcpControllerSim.patchIdReportEmptyDb(idReportFrame)
        } else if (req.dbMax != null) {
            idReportFrame = ScpTcpControllerSim.patchIdReportDbMax(
                idReportFrame, req.dbMax, req.dbActive ?: 0
            )
        }

        // Only the low 8 bits of ackSeq are kept, e.g. 200 becomes the byte -56.
        if (req.ackSeq != null) {
            idReportFrame = ScpTcpControllerSim.patchIdReportAckSeq(idReportFrame, req.ackSeq.toByte())
        }

        // The MAC defaults to the request's macAddress but a caller may pass another; null skips
        // this patch.
        if (macAddress != null) {
            idReportFrame = ScpTcpControllerSim.patchIdReportMac(idReportFrame, macAddress)
        }

        // The request's tls flag overrides the default; when TLS is off the context is null.
        val sslContext = if (req.tls ?: defaults.tls) {
            SimTlsHelper.createSelfSignedSslContext()
        } else null

        // Reboot settings fall back to true and 3000 ms, not to SimDefaults.
        return ControllerLaunch(
            daemonHost       = req.daemonHost ?: defaults.daemonHost,
            daemonPort       = req.daemonPort ?: defaults.daemonPort,
            macAddress       = macAddress,
            idReportFrame    = idReportFrame,
            sslContext       = sslContext,
            rebootOnReset    = req.rebootOnReset ?: true,
            rebootDelayMillis = req.rebootDelayMs ?: 3_000L,
        )
    }

    // The file may be a captured conversation; its first controller-to-server frame is used,
    // otherwise the whole file is taken as the raw frame.
    private fun loadIdReportFromFile(file: File): ByteArray {
        // A missing file raises IllegalArgumentException, the same type thrown when no frame
        // source is given.
        require(file.exists()) { "ID Report file not found: ${file.absolutePath}" }
        val raw = file.readBytes()
        try {
            // Any parse failure is logged at debug level and swallowed, and a parse that finds no
            // controller-to-server frame also falls back to the raw bytes.
            val msgs = ScpTcpConversationParser.parse(raw.inputStream())
            val ctrl = msgs.firstOrNull { it.direction == ScpTcpFrame.Direction.CTRL_TO_SRV }
            if (ctrl != null) return ctrl.rawBytes
        } catch (e: Exception) {
            logger.debug("Conversation parse failed for {}, treating as raw bytes: {}", file, e.message)
        }
        return raw
    }
}
