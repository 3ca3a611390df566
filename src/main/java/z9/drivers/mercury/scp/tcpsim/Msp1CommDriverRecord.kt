package z9.drivers.mercury.scp.tcpsim

/**
 * One MSP1_COMM_DRIVER record, by port number.
 */
data class Msp1CommDriverRecord(
    val portNumber: Int,
    val rawBytes: ByteArray,
)
