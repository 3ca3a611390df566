/*
 * Feeds raw hex frames to a ScpBinaryCommandDecoder and checks what it writes into the
 * ScpControllerState it was built on. The checks cover indexed trigger and procedure records,
 * status request records, supervisory and unknown-word counters, and the frame lists. JUnit
 * creates a fresh instance per test, so each test starts with an empty state and zeroed counters.
 */
package z9.drivers.mercury.scp.tcpsim

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.mercury.scp.tcpsim.LoopbackDaemon.Companion.hex

class ScpBinaryCommandDecoderTest {
    private val state = ScpControllerState()
    private val decoder = ScpBinaryCommandDecoder(state)

    @Test
    fun `typed records are indexed by match key and by procedure prefix`() {
        // TRIGGER: trgr 5, tranSrc 2, device 3, tranType 7, code map 80 00 00 01 -> 0x80000001
        decoder.decode(hex("01 06 06 00 0E 00 05 00 02 03 00 07 80 00 00 01 01 09 00 04"))
        // Same tranSrc, device and tranType as the first trigger, but trgr 6 and a zero code map,
        // so both records share one match key and keep arrival order.
        decoder.decode(hex("02 06 06 00 0E 00 06 00 02 03 00 07 00 00 00 00 01 0A 00 04"))
        val triggers = state.triggersByMatch.getValue(TriggerMatchKey(2, 7, 3))
        assertEquals(listOf(5, 6), triggers.map { it.trgrNumber })
        assertEquals(0x80000001L, triggers[0].codeMap)
        // PROCEDURE: proc 9, action type 1, prefix 0x20
        decoder.decode(hex("03 06 07 00 05 00 09 00 01 20 04"))
        assertEquals(9, state.proceduresByNumberAndPrefix.getValue(ProcedurePrefixKey(9, 0x20)).single().procNumber)
        // Bytes 06 07 of the procedure frame form command word 0x0607, which is recorded as
        // field-decoded.
        assertTrue(0x0607 in state.fieldDecodedCmdWords)
    }

    @Test
    fun `a status request record holds the first number, then the count`() {
        // ACR_SRQ: first ACR 0, count 16
        assertEquals("ACR_SRQ (first=0 count=16)", decoder.decode(hex("07 09 05 00 04 00 00 00 10 00")))
        // The record keeps command word 0x0905 from bytes 09 05, while first and count read
        // little-endian: 00 00 gives 0 and 10 00 gives 16.
        assertEquals(StatusRequestRecord(0x0905, 0, 16), state.statusRequestRecords.single())
    }

    @Test
    fun `supervisory, unknown and short frames`() {
        // A leading 0x85 marks a supervisory frame, which adds no credential and bumps the
        // supervisory count to 1.
        assertEquals("SUPERVISORY (seq=0x85 6 bytes)", decoder.decode(hex("85 07 02 00 00 00")))
        assertTrue(state.credentials.isEmpty())
        assertEquals(1, state.supervisoryFrameCount.get())
        assertTrue(ScpBinaryCommandDecoder.SUPERVISORY_PSEUDO_OPCODE in state.fieldDecodedCmdWords)

        // The unrecognised word 0x0A01 is only counted and described by its raw bytes and length.
        assertEquals("CMD(0x0A,0x01) 6 bytes", decoder.decode(hex("05 0A 01 00 00 00")))
        assertEquals(1, state.cmdWordHits.getValue(0x0A01).get())
        assertTrue(0x0A01 !in state.decodedCmdWords)

        assertNull(decoder.decode(hex("06 07")))
        // All three frames, the short one included, are kept as received, while the timeline holds
        // only two.
        assertEquals(3, state.receivedCommandFrames.size)
        assertEquals(2, state.frameTimeline.size)
    }
}
