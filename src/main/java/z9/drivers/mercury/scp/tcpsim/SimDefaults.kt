package z9.drivers.mercury.scp.tcpsim

/**
 * The launch defaults that a start request falls back on, taken from the command line.
 */
data class SimDefaults(
    val daemonHost: String,
    val daemonPort: Int,
    val tls: Boolean,
    val idReportPath: String?,
)
