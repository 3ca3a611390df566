/*
 * Holds one PROCEDURE record; prefix is read again from rawBytes on every access.
 */
package z9.drivers.mercury.scp.tcpsim

/**
 * One PROCEDURE record. Its prefix is record byte 3, between the action type and the tz list,
 * and 0 when the record is shorter.
 */
data class ProcedureRecord(
    val procNumber: Int,
    val actionType: Int,
    val rawBytes: ByteArray,
) {
    val prefix: Int get() = if (rawBytes.size > 3) rawBytes[3].toInt() and 0xFF else 0
}
