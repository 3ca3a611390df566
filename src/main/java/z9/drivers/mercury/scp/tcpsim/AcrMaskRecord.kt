/*
 * Carries an ACR number, mask type and command, plus two mask constants.
 */
package z9.drivers.mercury.scp.tcpsim

data class AcrMaskRecord(
    val acrNumber: Int,
    val maskType: Int,
    val command: Int,
) {
    companion object {
        const val MASK_FORCED_OPEN = 0x01
        const val MASK_HELD_OPEN = 0x02
    }
}
