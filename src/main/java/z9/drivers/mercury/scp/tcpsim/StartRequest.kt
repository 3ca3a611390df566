package z9.drivers.mercury.scp.tcpsim

/**
 * The body of a start request. Every field is optional; a null falls back on [SimDefaults] or on
 * the launch's own default.
 */
open class StartRequest(
    val macAddress: String? = null,
    val idReportBase64: String? = null,
    val idReportPath: String? = null,
    val emptyDb: Boolean? = null,
    val dbMax: Int? = null,
    val dbActive: Int? = null,
    val ackSeq: Int? = null,
    val tls: Boolean? = null,
    val daemonHost: String? = null,
    val daemonPort: Int? = null,
    val rebootOnReset: Boolean? = null,
    val rebootDelayMs: Long? = null,
)
