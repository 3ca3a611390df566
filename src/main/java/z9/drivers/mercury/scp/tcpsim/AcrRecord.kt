package z9.drivers.mercury.scp.tcpsim

/**
 * One ACR_RECORD record; a field whose byte is past the end of a short record reads 0.
 */
data class AcrRecord(
    val acrNumber: Int,
    val acrMode: Int,
    val shuntInput: Int,
    val shuntedInput: Int,
    val unlockInput: Int,
    val monitorInput: Int,
    val unlockA: Int,
    val unlockB: Int,
    val lockA: Int,
    val lockB: Int,
    val doorControl: Int,
    val strikeTime: Int,
    val reLockInput: Int,
    val heldOpenInput: Int,
    val accessInput: Int,
    val denyInput: Int,
    val output: Int,
    val unlockSchedule: Int,
    val unlockTZone: Int,
    val timeSeqN: Int,
    val auxA: Int,
    val auxB: Int,
    val vmInput: Int,
    val relLockOvrdInput: Int,
    val sisterDoor: Int,
    val elevCntln: Int,
    val elevFloor: Int,
    val elevAclInput: Int,
    val elevFilCtln: Int,
    val fil7: Int,
    val rawBytes: ByteArray,
)
