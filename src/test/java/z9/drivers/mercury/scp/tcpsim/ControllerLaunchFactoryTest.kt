/*
 * Checks how ControllerLaunchFactory.resolve picks and patches the ID report. The three frames
 * differ only in their seq byte and the last MAC byte, so the frame that comes back shows which
 * source won.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.File
import java.nio.file.Path
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import z9.drivers.mercury.scp.tcpsim.LoopbackDaemon.Companion.hex

class ControllerLaunchFactoryTest {
    /**
     * 22-byte frames: length 0x0014, a 6-byte header, MAC 00 1C 19 00 00 0n, dbMax 10000 (10 27 00
     * 00) and dbActive 2.
     */
    private val bodyFrame = hex("1400 01 01 02 00 0E 00 00 1C 19 00 00 01 10 27 00 00 02 00 00 00")
    private val captureFrame = hex("1400 02 01 02 00 0E 00 00 1C 19 00 00 02 10 27 00 00 02 00 00 00")
    private val rawFrame = hex("1400 03 01 02 00 0E 00 00 1C 19 00 00 03 10 27 00 00 02 00 00 00")

    /**
     * defaultPath plays the role of the --idReport launch default.
     */
    private fun idReport(req: StartRequest, defaultPath: String?) =
        ControllerLaunchFactory.resolve(req, SimDefaults("localhost", 3001, false, defaultPath)).idReportFrame

    @Test
    fun `takes the body's Base64, then the body's path, then the default path, else refuses`(@TempDir dir: Path) {
        val capture = File(dir.toFile(), "capture.txt").apply {
            writeText("# a capture\nSRV_TO_CTRL 0600 01 01 02 00 00 00\n\nCTRL_TO_SRV ${java.util.HexFormat.of().formatHex(captureFrame)}\n")
        }.path
        val raw = File(dir.toFile(), "idreport.bin").apply { writeBytes(rawFrame) }.path
        val base64 = Base64.getEncoder().encodeToString(bodyFrame)

        // The body's Base64 wins even when the body also names a path.
        assertArrayEquals(bodyFrame, idReport(StartRequest(idReportBase64 = base64, idReportPath = raw), capture))
        // From a capture, the frame returned is its CTRL_TO_SRV frame, not the daemon's ID request
        // line.
        assertArrayEquals(captureFrame, idReport(StartRequest(idReportPath = capture), raw))
        assertArrayEquals(rawFrame, idReport(StartRequest(), raw))
        // With no source at all, or a default path that does not exist, resolve refuses with
        // IllegalArgumentException.
        assertThrows<IllegalArgumentException> { idReport(StartRequest(), null) }
        assertThrows<IllegalArgumentException> { idReport(StartRequest(), "$dir/missing.bin") }
    }

    @Test
    fun `emptyDb wins over dbMax and a malformed MAC is refused`() {
        val base64 = Base64.getEncoder().encodeToString(bodyFrame)
        val emptied = idReport(StartRequest(idReportBase64 = base64, emptyDb = true, dbMax = 9), null)
        // Bytes 14-21 are dbMax and dbActive (data offset 8 plus 6): dbMax keeps 10000 and
        // dbActive drops from 2 to 0, so dbMax = 9 had no effect.
        assertArrayEquals(hex("10 27 00 00 00 00 00 00"), emptied.copyOfRange(14, 22))
        // Five octets instead of six is refused.
        assertThrows<IllegalArgumentException> { idReport(StartRequest(idReportBase64 = base64, macAddress = "00:1C:19:00:01"), null) }
    }
}
