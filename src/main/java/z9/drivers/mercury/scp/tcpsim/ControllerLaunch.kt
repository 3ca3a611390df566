/*
 * Holds the settings for one simulated controller and turns them into a running
 * ScpTcpControllerSim. open builds a reactive sim for the daemon host and port, copies the reboot
 * settings onto it, and starts it before returning it.
 */
package z9.drivers.mercury.scp.tcpsim

import javax.net.ssl.SSLContext

class ControllerLaunch(
    val daemonHost: String,
    val daemonPort: Int,
    val macAddress: String?,
    val idReportFrame: ByteArray,
    val sslContext: SSLContext?,
    val rebootOnReset: Boolean = true,
    val rebootDelayMillis: Long = 3_000,
) {
    fun open(): ScpTcpControllerSim {
        val sim = ScpTcpControllerSim.reactive(
            daemonHost,
            daemonPort,
            idReportFrame,
            null,
            sslContext,
        ).apply {
            rebootOnReset = this@ControllerLaunch.rebootOnReset
            rebootDelayMillis = this@ControllerLaunch.rebootDelayMillis
            // A log tag is set only when a MAC address is present, formatted as "[mac] " with a
            // trailing space.
            this@ControllerLaunch.macAddress?.let { logTag = "[$it] " }
        }
        sim.start()
        return sim
    }
}
