package z9.drivers.mercury.scp.tcpsim

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Decodes binary SCP command payloads into structured records and annotated
 * log strings for the mini-panel state container.
 *
 * ## Command frame structure
 *
 * - Sequence number: 1 byte at offset 0 (bit 7 set marks a supervisory frame)
 * - Command word: 1 byte hi at offset 1, 1 byte lo at offset 2
 * - Record size: 2 bytes LE at offsets 4-5
 * - Header size: 6 bytes; record data starts at offset 6
 */
class ScpBinaryCommandDecoder(private val state: ScpControllerState) {

    private val logger: Logger = LogManager.getLogger(
        ScpBinaryCommandDecoder::class.java
    )

    companion object {
        /** Size of an SCP command frame header in bytes. */
        private const val HEADER_SIZE = 6

        /** Minimum credential record size (flags byte + 8-byte card number + ...). */
        private const val CREDENTIAL_MIN_RECORD_SIZE = 13

        /** "active" bit flag in the credential flags byte. */
        private const val ADBC_ACTIVE = 1

        /** Command words (hi byte << 8 | lo byte). */
        const val CMD_SYSTEM_TIME: Int = 0x0101
        const val CMD_ID_REQUEST: Int = 0x0102
        const val CMD_SYSTEM_DATETIME: Int = 0x0104
        const val CMD_SCP_CONFIG: Int = 0x0202
        const val CMD_DST_TABLE: Int = 0x0208
        const val CMD_CARD_FORMAT: Int = 0x0602
        const val CMD_ACCESS_DB_SPEC: Int = 0x0603
        const val CMD_ACCESS_DB_SPEC_EXT: Int = 0x061C
        const val CMD_SCHEDULE: Int = 0x0606
        const val CMD_ACCESS_LEVEL: Int = 0x0607
        const val CMD_ACCESS_LEVEL_EXT: Int = 0x0619
        const val CMD_LCD_STRINGS: Int = 0x060F
        const val CMD_READER_CONFIG: Int = 0x0701
        const val CMD_CREDENTIAL: Int = 0x0702
        const val CMD_ACR_MODE: Int = 0x0803
        const val CMD_ACR_MASK: Int = 0x0804
        const val CMD_TEMP_ACR_MODE: Int = 0x0815
        const val CMD_SIO_SRQ: Int = 0x0902
        const val CMD_CP_SRQ: Int = 0x0904
        const val CMD_ACR_SRQ: Int = 0x0905
        const val CMD_TZ_SRQ: Int = 0x0906

        /** Pseudo command word recorded for supervisory frames. */
        const val SUPERVISORY_PSEUDO_OPCODE: Int = 0x10000

        /** Display names of known command words. */
        private val OPCODE_NAMES: Map<Int, String> = mapOf(
            0x0101 to "SYS_LVL_SPEC",
            0x0102 to "ID_REQUEST",
            0x0104 to "TIME_SET",
            0x0106 to "TRAN_STATUS_RQ",
            0x0107 to "RESET_SCP",
            0x0201 to "CREATE_CHANNEL",
            0x0202 to "SCP_DEV_SPEC",
            0x0208 to "TIME_SET_DST",
            0x0209 to "SCP_DEV_SPEC_2",
            0x020A to "SCP_DEV_SPEC_3",
            0x020B to "ELEVATOR_ACL_SPEC",
            0x020C to "IPS_ALLOC",
            0x0212 to "LANGUAGE_CODE_PAGES",
            0x0301 to "MSP1_COMM_DRIVER",
            0x0302 to "SIO_CFG_PRIMARY",
            0x0303 to "SIO_CFG_SECONDARY",
            0x0401 to "MONITOR_POINT",
            0x0402 to "CONTROL_POINT",
            0x0403 to "READER_CFG",
            0x0502 to "CP_RECORD",
            0x0503 to "ACR_RECORD",
            0x0602 to "CARD_FORMAT",
            0x0603 to "ACCESS_DB_SPEC",
            0x0605 to "AC_CFG_0605",
            0x0606 to "TRIGGER",
            0x0607 to "PROCEDURE",
            0x0609 to "AC_CFG_0609",
            0x060F to "POINT_NAMES",
            0x0619 to "ACCESS_LEVEL_EXT",
            0x061C to "SCHEDULE_EXT_ACT",
            0x0701 to "ACCESS_DB_SPEC_RECORD",
            0x0702 to "CREDENTIAL",
            0x0803 to "ACR_MODE",
            0x0804 to "ACR_MASK",
            0x0805 to "PROC_EXT_325",
            0x0815 to "TEMP_ACR_MODE",
            0x0902 to "SIO_SRQ",
            0x0904 to "CP_SRQ",
            0x0905 to "ACR_SRQ",
            0x0906 to "TZ_SRQ",
            0x0807 to "PROC_CONTROL",
            0x10000 to "SUPERVISORY"
        )

        /** Known command words that are only captured raw (no typed fields). */
        private val RAW_CONFIG_OPCODES: Set<Int> = setOf(0x0305)

        /**
         * Returns true if the payload is long enough to be a command frame
         * (more than 1 byte).
         */
        fun isCommandFrame(payload: ByteArray): Boolean {
            // A 2-byte payload passes this check, but decode returns null for it because it needs
            // bytes 0-2 for the sequence number and the command word.
            if (payload.size <= 1) return false
            return true
        }
    }

    /**
     * Decodes a binary SCP command payload and returns an annotated log string,
     * or null when the frame is too short to carry a command word.
     */
    fun decode(payload: ByteArray): String? {
        // Store a copy of the raw frame.
        state.receivedCommandFrames.add(payload.copyOf())

        // The copy above is stored before this length check, so frames of 0-2 bytes are still kept
        // in receivedCommandFrames. They get no recorded command word, no timeline entry and no
        // log entry. copyOf gives state its own array, so later changes to the caller's buffer do
        // not reach it.
        if (payload.size < 3) {
            logger.debug("Command frame too short ({} bytes), skipping decode", payload.size)
            return null
        }

        val seq = payload[0].toInt() and 0xFF
        val cmdHi = payload[1].toInt() and 0xFF
        val cmdLo = payload[2].toInt() and 0xFF
        // Example: bytes 1-2 of 07 02 give cmdWord 0x0702 (CREDENTIAL); the result is never above
        // 0xFFFF.
        val cmdWord = (cmdHi shl 8) or cmdLo

        // Supervisory frame: bit 7 of seq set.
        if ((seq and 0x80) != 0) {
            // This test runs before the command word dispatch, so a frame whose seq has bit 7 set
            // never reaches a typed decoder, whatever bytes 1-2 hold. Seq 0x85 is supervisory, seq
            // 0x05 is not.
            val annotation = "SUPERVISORY (seq=0x${String.format("%02X", seq)} " +
                    "${payload.size} bytes)"
            state.supervisoryFrameCount.incrementAndGet()
            // 0x10000 is one above the largest 16-bit command word, so this pseudo opcode cannot
            // collide with a real cmdWord in recordCmdWord or the timeline.
            // Supervisory frames are reported as decoded and parsed, and they return before the
            // INFO log line at the end of decode.
            state.recordCmdWord(SUPERVISORY_PSEUDO_OPCODE, typedDecoder = true, fieldDecoder = true)
            state.frameTimeline.add(DecodedFrameSeen(
                seq = seq, opcode = SUPERVISORY_PSEUDO_OPCODE, payloadLen = payload.size
            ))
            state.decodedCommandLog.add(annotation)
            return annotation
        }

        // Flags reported to recordCmdWord: whether a typed decoder ran, and
        // whether it parsed fields rather than only capturing raw bytes.
        var annotation: String
        var decoderAvailable = true
        var dataParsed = true
        // The when takes the first matching branch, so branch order decides which decoder handles
        // a word listed twice, as with 0x061C.
        when (cmdWord) {
            // --- Credential management (0x0702) ---
            CMD_CREDENTIAL -> {
                annotation = decodeCredential(payload)
            }

            // --- Card format (0x0602) ---
            CMD_CARD_FORMAT -> {
                annotation = decodeCardFormat(payload)
            }

            // --- Trigger records (0x0606) ---
            0x0606 -> {
                annotation = decodeTrigger(payload)
            }

            // --- Procedure records (0x0607) ---
            0x0607 -> {
                annotation = decodeProcedure(payload)
            }

            // --- Monitor point records (0x0401) ---
            0x0401 -> {
                annotation = decodeMonitorPoint(payload)
            }

            // --- Control point records (0x0402) ---
            0x0402 -> {
                annotation = decodeControlPoint(payload)
            }

            // --- Reader configuration (0x0403) ---
            0x0403 -> {
                annotation = decodeReaderConfig(payload)
            }

            // --- ACR record (0x0503) ---
            0x0503 -> {
                annotation = decodeAcrRecord(payload)
            }

            // --- CP record (0x0502) ---
            0x0502 -> {
                annotation = decodeCpRecord(payload)
            }

            // --- Schedule extension (0x061C) ---
            0x061C -> {
                annotation = decodeScheduleExtAct(payload)
            }

            // --- Reset SCP (0x0107) ---
            0x0107 -> {
                annotation = decodeResetScp(payload)
            }

            // --- Transaction status request (0x0106) ---
            0x0106 -> {
                annotation = decodeTranStatusRq(payload)
            }

            // --- SCP device spec 3 (0x020A) ---
            0x020A -> {
                annotation = decodeScpDevSpec3(payload)
            }

            // --- Elevator ACL spec (0x020B) ---
            0x020B -> {
                annotation = decodeElevatorAclSpec(payload)
            }

            // --- Access database spec (0x0603/0x061C) ---
            // 0x061C is already matched by the SCHEDULE_EXT_ACT branch above,
            // so only 0x0603 reaches this branch.
            CMD_ACCESS_DB_SPEC, CMD_ACCESS_DB_SPEC_EXT -> {
                annotation = decodeAccessDbSpec(payload)
            }

            // --- ID request tracking (0x0102) ---
            CMD_ID_REQUEST -> {
                annotation = decodeIdRequest(payload)
            }

            // --- System time (0x0101) ---
            CMD_SYSTEM_TIME -> {
                annotation = decodeSystemTime(payload)
            }

            // --- System date/time (0x0104) ---
            CMD_SYSTEM_DATETIME -> {
                annotation = decodeSystemDateTime(payload)
            }

            // --- LCD strings / point names (0x060F) ---
            CMD_LCD_STRINGS -> {
                annotation = decodePointNames(payload)
            }

            // --- Access database spec record (0x0701) ---
            0x0701 -> {
                annotation = decodeAccessDbSpecRecord(payload)
            }

            // --- SCP device spec (0x0202) ---
            CMD_SCP_CONFIG -> {
                annotation = decodeScpDevSpec(payload)
            }

            // --- Time set with DST table (0x0208) ---
            CMD_DST_TABLE -> {
                annotation = decodeTimeSetDst(payload)
            }

            // --- IPS allocation (0x020C) ---
            0x020C -> {
                annotation = decodeIpsAlloc(payload)
            }

            // --- SCP device spec 2 (0x0209) ---
            0x0209 -> {
                annotation = decodeScpDevSpec2(payload)
            }

            // --- Access level extension (0x0619) ---
            CMD_ACCESS_LEVEL_EXT -> {
                annotation = decodeAccessLevelExt(payload)
            }

            // --- Procedure extension 325 (0x0805) ---
            0x0805 -> {
                annotation = decodeProcExt325(payload)
            }

            // --- ACR mode (0x0803) ---
            CMD_ACR_MODE -> {
                annotation = decodeAcrMode(payload)
            }

            // --- ACR mask (0x0804) ---
            CMD_ACR_MASK -> {
                annotation = decodeAcrMask(payload)
            }

            // --- Temporary ACR mode (0x0815) ---
            CMD_TEMP_ACR_MODE -> {
                annotation = decodeTempAcrMode(payload)
            }

            // --- Status requests (0x0902/0x0904/0x0905/0x0906) ---
            CMD_SIO_SRQ, CMD_CP_SRQ, CMD_ACR_SRQ, CMD_TZ_SRQ -> {
                annotation = decodeStatusRequest(cmdWord, payload)
            }

            // --- Procedure control (0x0807) ---
            0x0807 -> {
                annotation = decodeProcControl(payload)
            }

            // --- AC config 0605 (0x0605) ---
            0x0605 ->
                annotation = decodeAcCfg0605(payload)

            // --- AC config 0609 (0x0609) ---
            0x0609 ->
                annotation = decodeAcCfg0609(payload)

            // --- Channel create (0x0201) ---
            0x0201 ->
                annotation = decodeCreateChannel(payload)

            // --- Language code pages (0x0212) ---
            0x0212 ->
                annotation = decodeLanguageCodePages(payload)

            // --- MSP1 comm driver (0x0301) ---
            0x0301 ->
                annotation = decodeMsp1CommDriver(payload)

            // --- SIO config primary (0x0302) ---
            0x0302 ->
                annotation = decodeSioCfgPrimary(payload)

            // --- SIO config secondary (0x0303) ---
            0x0303 ->
                annotation = decodeSioCfgSecondary(payload)

            // --- Known opcodes with raw-only annotation (no semantic decoder) ---
            in RAW_CONFIG_OPCODES -> {
                // Only words not matched by an earlier branch get here. 0x0305 has no OPCODE_NAMES
                // entry, so its annotation starts with CMD(0x03,0x05).
                annotation = decodeRawConfig(cmdWord, payload)
                decoderAvailable = true
                dataParsed = false
            }

            else -> {
                // Unknown command -- annotate with opcode name.
                decoderAvailable = false
                dataParsed = false
                // Example: an unmatched word 0x0A01 in a 5-byte frame gives "CMD(0x0A,0x01) 5
                // bytes". A word with an OPCODE_NAMES entry lands here only if no branch above
                // matches it.
                annotation = annotateCommand(cmdHi, cmdLo, payload.size)
            }
        }

        // Record the command word, a timeline entry and the annotation.
        state.recordCmdWord(cmdWord, decoderAvailable, dataParsed)
        // These updates run after the decoder, so any records the decoder added are already in
        // state when the timeline entry and annotation are recorded.
        state.frameTimeline.add(DecodedFrameSeen(
            seq = seq,
            opcode = cmdWord,
            payloadLen = payload.size
        ))
        state.decodedCommandLog.add(annotation)

        // Emit a structured INFO-level log line for every decoded command frame.
        logger.info(
            "Command frame: seq=0x{} cmd=0x{}{} len={} \u2192 {}",
            String.format("%02X", seq), String.format("%02X", cmdHi), String.format("%02X", cmdLo), payload.size, annotation
        )
        return annotation
    }

    // -- Credential decoder --

    /**
     * Decodes a CREDENTIAL (0x0702) command frame and adds credential records
     * to state.credentials.
     */
    private fun decodeCredential(payload: ByteArray): String {
        // frame[4..5] is the record size (LE); records follow at offset 6 + index * recordSize.
        val recordSize = getRecordSize(payload)
        // recordSize is 0 when the frame is shorter than the header, so this check also rejects
        // those frames. Requiring at least one whole record keeps the card number read (record
        // bytes 1-8) in range.
        if (recordSize < CREDENTIAL_MIN_RECORD_SIZE || payload.size < HEADER_SIZE + recordSize) {
            return "CREDENTIAL (too short: ${payload.size} bytes, record size $recordSize)"
        }

        // Example: a 34-byte frame with record size 13 has 28 data bytes. That gives 2 records at
        // frame offsets 6 and 19, and the last 2 bytes only trigger the warning.
        val numRecords = (payload.size - HEADER_SIZE) / recordSize
        // Warn when trailing bytes do not form a whole record.
        if ((payload.size - HEADER_SIZE) % recordSize != 0) {
            logger.warn("CREDENTIAL: {} data bytes are not a whole number of {}-byte records; the last {} bytes are not decoded", payload.size - HEADER_SIZE, recordSize, (payload.size - HEADER_SIZE) % recordSize)
        }
        val summaries = mutableListOf<String>()

        for (i in 0 until numRecords) {
            val recOffset = HEADER_SIZE + i * recordSize
            // Each record is copied out, so rawBytes does not share storage with the frame.
            val rec = payload.copyOfRange(recOffset, recOffset + recordSize)
            logHexDump("CREDENTIAL", rec)
            // The card number is record bytes 1-8, little-endian, read as a signed Long. A value
            // with bit 63 set shows as negative in the summary.
            val cardNumber = ByteBuffer.wrap(rec, 1, 8)
                .order(ByteOrder.LITTLE_ENDIAN).long
            val flagsByte = rec[0].toInt() and 0xFF
            // Only bit 0 of the flags byte is tested. The other bits stay in rawBytes and in the
            // summary's flags value.
            val isActive = (flagsByte and ADBC_ACTIVE) != 0

            val record = CredentialRecord(
                cardNumber = cardNumber,
                isActive = isActive,
                rawBytes = rec
            )
            // Keyed by card number, so a later record with the same number replaces the earlier
            // one.
            state.credentials[cardNumber] = record
            summaries.add("card=$cardNumber active=$isActive flags=0x${String.format("%02X", flagsByte)}")
        }

        return "CREDENTIAL ${summaries.joinToString(", ")} " +
                "($numRecords records, $recordSize bytes each)"
    }

    // -- Card format decoder --

    /**
     * Decodes a CARD_FORMAT (0x0602) command frame and adds card format
     * configurations to state.cardFormats.
     */
    private fun decodeCardFormat(payload: ByteArray): String {
        // At least one data byte is needed because each record's first byte is its format number.
        if (payload.size < HEADER_SIZE + 1) {
            return "CARD_FORMAT (too short: ${payload.size} bytes)"
        }

        logHexDump("CARD_FORMAT", payload.copyOfRange(HEADER_SIZE, payload.size))

        val recordSize = getRecordSize(payload)
        val dataSize = payload.size - HEADER_SIZE

        // getRecordSize never returns a negative value, so this only catches a zero record size,
        // which would otherwise divide by zero below.
        if (recordSize <= 0) {
            return "CARD_FORMAT (invalid record size)"
        }

        // Data bytes beyond the last whole record are dropped without a warning. For example, 20
        // data bytes with record size 8 give 2 records.
        val numRecords = dataSize / recordSize
        val formatNumbers = mutableListOf<Int>()

        for (i in 0 until numRecords) {
            val recOffset = HEADER_SIZE + i * recordSize
            if (recOffset + recordSize > payload.size) break
            val rec = payload.copyOfRange(recOffset, recOffset + recordSize)
            val formatNumberByte = rec[0].toInt() and 0xFF
            // Keyed by the format number byte, so a repeated format number replaces the earlier
            // config.
            state.cardFormats[formatNumberByte] = CardFormatConfig(
                formatNumber = formatNumberByte,
                rawBytes = rec
            )
            formatNumbers.add(formatNumberByte)
        }

        return "CARD_FORMAT formats=$formatNumbers " +
                "($numRecords records, $recordSize bytes each)"
    }

    // -- Trigger decoder --

    /**
     * Decodes a TRIGGER (0x0606) command frame, adds trigger records to
     * state.triggers and indexes them in state.triggersByMatch.
     */
    private fun decodeTrigger(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE + 1) {
            return "TRIGGER (too short: ${payload.size} bytes)"
        }

        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("TRIGGER", dataSection)

        val recordSize = getRecordSize(payload)
        if (recordSize <= 0) {
            return "TRIGGER (invalid record size)"
        }

        val numRecords = dataSection.size / recordSize
        val summaries = mutableListOf<String>()

        for (i in 0 until numRecords) {
            val recOffset = i * recordSize
            if (recOffset + recordSize > dataSection.size) break
            val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
            // TRIGR_REC layout: TRGR_N(2)+TRAN_SRC(1)+SCP_DEV_N(2)+TRAN_TYPE(1)+
            //   CODE_MAP(4 bit-reversed in wire bytes 6-9)+PROC_CMD(1)+PROC_N(2)+
            //   SCHD_N(1)+TRIG_VAR(4)+ARG(4)
            val trgrNumber   = if (rec.size >= 2) leUint16(rec, 0) else 0
            val tranSrc      = if (rec.size > 2) rec[2].toInt() and 0xFF else 0
            val devNumber    = if (rec.size > 4) leUint16(rec, 3) else 0
            val tranType     = if (rec.size > 5) rec[5].toInt() and 0xFF else 0
            // Each field falls back to 0 when the record is too short to hold it, so a short
            // record still yields a TriggerRecord. CODE_MAP needs bytes 6-9, hence size > 9.
            // Example: wire bytes 80 00 00 01 at offsets 6-9 give codeMap 0x80000001, because 0x80
            // reversed is bit 0 and 0x01 in the fourth byte becomes bit 31.
            val codeMap      = if (rec.size > 9) decodeBitReversedCodeMap(rec, 6) else 0L
            val procCommand  = if (rec.size > 10) rec[10].toInt() and 0xFF else 0
            val procId       = if (rec.size > 12) leUint16(rec, 11) else 0
            val scheduleNumber = if (rec.size > 13) rec[13].toInt() and 0xFF else 0
            // trigVar and arg are all-zero 4-byte arrays when the record does not reach bytes 17
            // and 21 respectively.
            val trigVar      = if (rec.size >= 18) rec.copyOfRange(14, 18) else ByteArray(4)
            val arg          = if (rec.size >= 22) rec.copyOfRange(18, 22) else ByteArray(4)

            val triggerRecord = TriggerRecord(
                trgrNumber     = trgrNumber,
                tranSrc        = tranSrc,
                scpDevN        = devNumber,
                tranType       = tranType,
                codeMap        = codeMap,
                procCommand    = procCommand,
                procId         = procId,
                scheduleN      = scheduleNumber,
                trigVar        = trigVar,
                arg            = arg,
                rawBytes       = rec
            )

            // Append to flat list.
            state.triggers.add(triggerRecord)

            // Populate secondary index: key = (tranSrc, tranType, devNumber).
            val key = TriggerMatchKey(tranSrc, tranType, devNumber)
            // The index is append-only, like state.triggers, so a trigger sent twice appears twice
            // in both. CopyOnWriteArrayList lets a match list be iterated while new triggers are
            // appended to it.
            state.triggersByMatch.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(triggerRecord)

            summaries.add("trgr=$trgrNumber tranType=$tranType procCmd=$procCommand procId=$procId codeMap=0x${java.lang.Long.toHexString(codeMap)}")
        }

        return "TRIGGER ($numRecords records: ${summaries.joinToString("; ")})"
    }

    // -- Procedure decoder --

    /**
     * Decodes a PROCEDURE (0x0607) command frame and adds procedure records
     * to state.procedures.
     */
    private fun decodeProcedure(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE + 1) {
            return "PROCEDURE (too short: ${payload.size} bytes)"
        }

        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("PROCEDURE", dataSection)

        val recordSize = getRecordSize(payload)
        if (recordSize <= 0) {
            return "PROCEDURE (invalid record size)"
        }

        val numRecords = dataSection.size / recordSize
        val summaries = mutableListOf<String>()

        for (i in 0 until numRecords) {
            val recOffset = i * recordSize
            if (recOffset + recordSize > dataSection.size) break
            val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
            // A 1-byte record gives procNumber 0 and actionType 0.
            val procNumber = if (rec.size >= 2) leUint16(rec, 0) else 0
            val actionType = if (rec.size > 2) rec[2].toInt() and 0xFF else 0

            // Parse typed ProcedureRecord and populate the indexes.
            val pr = ProcedureRecord(
                procNumber = procNumber,
                actionType = actionType,
                rawBytes   = rec
            )
            state.procedures.add(pr)
            // proceduresByNumber keeps only the last record per number, while state.procedures
            // keeps every one.
            state.proceduresByNumber[procNumber] = pr
            // Index by (procNumber, prefix).
            val prefixKey = ProcedurePrefixKey(procNumber, pr.prefix)
            state.proceduresByNumberAndPrefix
                .computeIfAbsent(prefixKey) { CopyOnWriteArrayList() }.add(pr)

            // Also add an accessLevels entry keyed by the current map size.
            val tzList = if (rec.size > 4) rec.copyOfRange(4, rec.size) else ByteArray(0)
            // tzList holds record bytes 4 onward and is empty for records of 4 bytes or fewer.
            val accessLevelN = state.accessLevels.size
            state.accessLevels[accessLevelN] = AccessLevelConfig(
                accessLevelNumber = accessLevelN,
                tzList = tzList,
                rawBytes = rec
            )

            summaries.add("proc=$procNumber actionTypeByte=0x${String.format("%02X", actionType)}")
        }

        return "PROCEDURE ($numRecords records: ${summaries.joinToString("; ")})"
    }

    // -- Monitor point decoder --

    /**
     * Decodes a MONITOR_POINT (0x0401) command frame and adds monitor point
     * records to state.monitorPoints.
     */
    private fun decodeMonitorPoint(payload: ByteArray): String {
        // A frame of exactly HEADER_SIZE bytes passes and yields an empty data section, so the
        // reported count is 0.
        if (payload.size < HEADER_SIZE) {
            return "MONITOR_POINT (too short)"
        }

        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("MONITOR_POINT", dataSection)

        val recordSize = getRecordSize(payload)
        if (recordSize <= 0) {
            return "MONITOR_POINT (invalid record size)"
        }

        val numRecords = dataSection.size / recordSize

        for (i in 0 until numRecords) {
            val recOffset = i * recordSize
            if (recOffset + recordSize > dataSection.size) break
            val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
            // Byte 1: input, Byte 2: ICVT, Byte 3: hold time
            val input = if (rec.size > 1) rec[1].toInt() and 0xFF else 0
            val inCvtType = if (rec.size > 2) rec[2].toInt() and 0xFF else 0
            val holdTime = if (rec.size > 3) rec[3].toInt() and 0xFF else 0

            state.monitorPoints.add(MonitorPointRecord(
                input = input,
                inCvtType = inCvtType,
                holdTime = holdTime,
                rawBytes = rec
            ))
        }

        return "MONITOR_POINT ($numRecords records)"
    }

    // -- Control point decoder --

    /**
     * Decodes a CONTROL_POINT (0x0402) command frame and adds control point
     * records to state.controlPoints.
     */
    private fun decodeControlPoint(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "CONTROL_POINT (too short)"
        }

        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("CONTROL_POINT", dataSection)

        val recordSize = getRecordSize(payload)
        if (recordSize <= 0) {
            return "CONTROL_POINT (invalid record size)"
        }

        val numRecords = dataSection.size / recordSize

        for (i in 0 until numRecords) {
            val recOffset = i * recordSize
            if (recOffset + recordSize > dataSection.size) break
            val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
            // Byte 1: output, Byte 2: mode
            val output = if (rec.size > 1) rec[1].toInt() and 0xFF else 0
            val mode = if (rec.size > 2) rec[2].toInt() and 0xFF else 0

            state.controlPoints.add(ControlPointRecord(
                output = output,
                mode = mode,
                rawBytes = rec
            ))
        }

        return "CONTROL_POINT ($numRecords records)"
    }

    // -- Reader config decoder --

    /**
     * Decodes a READER_CFG (0x0403) command frame and adds reader config
     * records to state.readerConfigs.
     */
    private fun decodeReaderConfig(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "READER_CFG (too short)"
        }

        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("READER_CFG", dataSection)

        val recordSize = getRecordSize(payload)
        if (recordSize <= 0) {
            return "READER_CFG (invalid record size)"
        }

        val numRecords = dataSection.size / recordSize

        for (i in 0 until numRecords) {
            val recOffset = i * recordSize
            if (recOffset + recordSize > dataSection.size) break
            val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
            // RDR_N(2) + DT_FMT(1) + KEYPAD_MODE(1)
            val readerNumber  = if (rec.size >= 2) leUint16(rec, 0) else 0
            val doorFmtByte   = if (rec.size > 2) rec[2].toInt() and 0xFF else 0
            val keypadModeByte = if (rec.size > 3) rec[3].toInt() and 0xFF else 0

            state.readerConfigs.add(ReaderConfigRecord(
                readerNumber  = readerNumber,
                doorFmtByte   = doorFmtByte,
                keypadModeByte = keypadModeByte,
                rawBytes      = rec
            ))
        }

        return "READER_CFG ($numRecords records)"
    }

    // -- CP record decoder (0x0502) --
    private fun decodeCpRecord(payload: ByteArray): String {
        // decode has already rejected frames under 3 bytes, so frames of 3-5 bytes stop here. A
        // 6-byte frame with a nonzero record size reports 0 records.
        if (payload.size < HEADER_SIZE) return "CP_RECORD (too short)"
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("CP_RECORD", dataSection)
        val recordSize = getRecordSize(payload)
        if (recordSize <= 0) return "CP_RECORD (invalid record size)"
        val numRecords = dataSection.size / recordSize
        for (i in 0 until numRecords) {
            val recOffset = i * recordSize
            if (recOffset + recordSize > dataSection.size) break
            val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
            val cpNumber = if (rec.size >= 2) leUint16(rec, 0) else 0
            val sioNumber = if (rec.size > 2) rec[2].toInt() and 0xFF else 0
            val opNumber = if (rec.size > 3) rec[3].toInt() and 0xFF else 0
            // The fields are positional: record bytes 0-1 little-endian, then bytes 2 and 3.
            // Missing bytes read as 0.
            state.cpRecords.add(CpRecord(cpNumber, sioNumber, opNumber, rec))
        }
        return "CP_RECORD ($numRecords records)"
    }

    // -- Schedule extension decoder (0x061C) --
    private fun decodeScheduleExtAct(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "SCHEDULE_EXT_ACT (too short)"
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("SCHEDULE_EXT_ACT", dataSection)
        val recordSize = getRecordSize(payload)
        if (recordSize <= 0) return "SCHEDULE_EXT_ACT (invalid record size)"
        val numRecords = dataSection.size / recordSize
        for (i in 0 until numRecords) {
            val recOffset = i * recordSize
            if (recOffset + recordSize > dataSection.size) break
            val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
            // Byte 0: schedule number, Byte 1: type/mode, Byte 2: interval count, Byte 3: arg
            val scheduleNumByte = if (rec.size != 0) rec[0].toInt() and 0xFF else 0
            val typeByte = if (rec.size > 1) rec[1].toInt() and 0xFF else 0
            val arg4Byte = if (rec.size > 3) rec[3].toInt() and 0xFF else 0
            // Every record is added to scheduleExtActs, even one too short to become a
            // ScheduleConfig below.
            state.scheduleExtActs.add(ScheduleExtActRecord(scheduleNumByte, typeByte, arg4Byte, rec))
            // A ScheduleConfig needs bytes 0-2: the number, the flags and the interval count.
            if (rec.size < 3) continue
            val scheduleN = rec[0].toInt() and 0xFF
            val flags = rec[1].toInt() and 0xFF
            val numIntervals = rec[2].toInt() and 0xFF
            val intervals = parseScheduleIntervals(rec, numIntervals)
            // Keyed by schedule number, so a later record for the same number replaces the earlier
            // schedule.
            state.schedules[scheduleN] = ScheduleConfig(scheduleN, flags, intervals, rec)
        }

        return "SCHEDULE_EXT_ACT ($numRecords records)"
    }

    // -- schedule record parsing --

    /**
     * Parses the interval block from a raw schedule record.
     *
     * Intervals start at record offset 11, 6 bytes each:
     * days mask (2 bytes LE) + start (2 bytes LE) + end (2 bytes LE).
     *
     * @param rec schedule record bytes (without the 6-byte frame header)
     * @param numIntervals number of intervals to parse, from rec[2]
     * @return parsed list of TimeInterval objects, or empty list if out of bounds
     */
    private fun parseScheduleIntervals(rec: ByteArray, numIntervals: Int): List<TimeInterval> {
        // A count of 0 and a record too short for every interval both give an empty list;
        // intervals are never parsed partially.
        if (numIntervals <= 0) return emptyList()

        val intervalsOffset = 11
        val intervalSize = 6
        // Example: 2 intervals need 11 + 2 * 6 = 23 bytes, so a 22-byte record yields no intervals
        // at all.
        val requiredBytes = intervalsOffset + numIntervals * intervalSize
        if (rec.size < requiredBytes) return emptyList()

        val result = ArrayList<TimeInterval>(numIntervals)
        for (idx in 0 until numIntervals) {
            val o = intervalsOffset + idx * intervalSize
            val bitMask = leUint16(rec, o)
            val startMins = leUint16(rec, o + 2)
            val stopMins = leUint16(rec, o + 4)
            result.add(TimeInterval(bitMask, startMins, stopMins))
        }
        return result
    }

    private fun decodeAccessDbSpec(payload: ByteArray): String {
        // At least one data byte is required.
        if (payload.size < HEADER_SIZE + 1) {
            return "ACCESS_DB_SPEC (too short: ${payload.size} bytes)"
        }
        val cmdLo = payload[2].toInt() and 0xFF
        val variant = if (cmdLo == 0x1C) "EXT" else "STD"
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("ACCESS_DB_SPEC($variant)", dataSection)
        // This replaces any spec stored earlier, including one from ACCESS_DB_SPEC_RECORD
        // (0x0701), which writes the same slot.
        state.accessDbSpec = AccessDbSpec(0, dataSection)
        return "ACCESS_DB_SPEC($variant) (${dataSection.size} bytes)"
    }

    // -- ID request decoder --

    /**
     * Increments the ID request counter in state.
     */
    private fun decodeIdRequest(payload: ByteArray): String {
        state.idRequestCount.incrementAndGet()
        val totalRequests = state.idRequestCount.get()
        return "ID_REQUEST (count=$totalRequests)"
    }

    // -- System time decoder --

    /**
     * Decodes a SYSTEM_TIME (0x0101) command frame and stores it in state.
     */
    private fun decodeSystemTime(payload: ByteArray): String {
        // A frame of exactly HEADER_SIZE bytes is accepted and stored with an empty data section.
        if (payload.size < HEADER_SIZE) {
            return "SYSTEM_TIME (too short: ${payload.size} bytes)"
        }

        // Extract the sequence byte (offset 0).
        val seq = payload[0].toInt() and 0xFF
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("SYSTEM_TIME", dataSection)
        state.systemTimeRecords.add(SystemTimeRecord(seq, dataSection))
        return "SYSTEM_TIME (${dataSection.size} bytes data)"
    }

    // -- System date/time decoder --

    /**
     * Decodes a SYSTEM_DATETIME (TIME_SET, 0x0104) command frame.
     *
     * Extracts a 32-bit LE epoch value from the data section when at least
     * 4 bytes are present. Stores a typed [TimeSetRecord] in addition to the
     * raw [SystemTimeRecord].
     */
    private fun decodeSystemDateTime(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "TIME_SET (too short: ${payload.size} bytes)"
        }

        val seq = payload[0].toInt() and 0xFF
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("TIME_SET", dataSection)
        state.systemDateTimeRecords.add(SystemTimeRecord(seq, dataSection))

        // Fewer than 4 data bytes give epoch 0, and a TimeSetRecord is still stored with that 0.
        // leUint32 returns a Long, so values above 2^31 - 1 stay positive; bytes 00 00 00 80 give
        // 2147483648.
        val epochSeconds = if (dataSection.size >= 4) leUint32(dataSection, 0) else 0L
        state.timeSetRecords.add(TimeSetRecord(epochSeconds, dataSection))

        // Only an empty body gets its own annotation. A 1-3 byte body is reported as epoch=0.
        return if (dataSection.isEmpty()) {
            "TIME_SET (empty body)"
        } else {
            "TIME_SET (epoch=${epochSeconds}, ${dataSection.size} bytes data)"
        }
    }

    // -- SCP device spec 3 decoder --

    /**
     * Decodes a SCP_DEV_SPEC_3 (0x020A) command frame and stores the 32-bit
     * LE value in state.
     */
    private fun decodeScpDevSpec3(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "SCP_DEV_SPEC_3 (too short)"
        }
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("SCP_DEV_SPEC_3", dataSection)
        // Bytes past the first 4 are ignored, and nothing is added to scpDevSpec3Values for a
        // shorter body.
        return if (dataSection.size >= 4) {
            val value = leUint32(dataSection, 0)
            state.scpDevSpec3Values.add(value)
            "SCP_DEV_SPEC_3 (value=$value)"
        } else {
            "SCP_DEV_SPEC_3 (${dataSection.size} bytes -- expected 4)"
        }
    }

    // -- Elevator ACL spec decoder --

    /**
     * Decodes an ELEVATOR_ACL_SPEC (0x020B) command frame and stores the
     * parsed [ElevatorAclSpec] (two LE uint16 values) in state.
     */
    private fun decodeElevatorAclSpec(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "ELEVATOR_ACL_SPEC (too short)"
        }
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("ELEVATOR_ACL_SPEC", dataSection)
        if (dataSection.size < 4) {
            return "ELEVATOR_ACL_SPEC (${dataSection.size} bytes -- too small)"
        }
        // Only data bytes 0-3 are read; any extra bytes stay in rawBytes.
        val arg3 = leUint16(dataSection, 0)
        val arg4 = leUint16(dataSection, 2)
        state.elevatorAclSpecs.add(ElevatorAclSpec(arg3, arg4, dataSection))
        return "ELEVATOR_ACL_SPEC (arg3=$arg3, arg4=$arg4)"
    }

    // -- Reset SCP decoder --

    /**
     * Records a RESET_SCP (0x0107) command frame by incrementing a counter.
     */
    private fun decodeResetScp(payload: ByteArray): String {
        state.resetScpCount.incrementAndGet()
        val total = state.resetScpCount.get()
        return "RESET_SCP (count=$total)"
    }

    // -- Transaction status request decoder --

    /**
     * Records a TRAN_STATUS_RQ (0x0106) command frame by incrementing a counter.
     */
    private fun decodeTranStatusRq(payload: ByteArray): String {
        state.tranStatusRqCount.incrementAndGet()
        val total = state.tranStatusRqCount.get()
        return "TRAN_STATUS_RQ (count=$total)"
    }

    // -- ACR record decoder (0x0503) --
    // Stores typed ACR record values.
    private fun decodeAcrRecord(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "ACR_RECORD (too short)"
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("ACR_RECORD", dataSection)
        val recordSize = getRecordSize(payload)
        if (recordSize <= 0) return "ACR_RECORD (invalid record size)"
        val numRecords = dataSection.size / recordSize
        // 0-based byte accessor off the per-record slice; bounds-checked so
        // a short record reads missing bytes as 0.
        fun u8(rec: ByteArray, index: Int): Int = if (rec.size > index) rec[index].toInt() and 0xFF else 0
        for (i in 0 until numRecords) {
            val recOffset = i * recordSize
            if (recOffset + recordSize > dataSection.size) break
            val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
            // fil7 needs a record of at least 48 bytes to reach offsets 46-47. The other fields
            // fall back to 0 one byte at a time.
            state.acrRecords.add(AcrRecord(
                acrNumber = if (rec.size >= 2) leUint16(rec, 0) else 0,
                acrMode = u8(rec, 1), shuntInput = u8(rec, 2), shuntedInput = u8(rec, 4), unlockInput = u8(rec, 6),
                monitorInput = u8(rec, 7), unlockA = u8(rec, 10), unlockB = u8(rec, 11), lockA = u8(rec, 12),
                lockB = u8(rec, 13), doorControl = u8(rec, 15), strikeTime = u8(rec, 16), reLockInput = u8(rec, 17),
                heldOpenInput = u8(rec, 18), accessInput = u8(rec, 19), denyInput = u8(rec, 20), output = u8(rec, 21),
                unlockSchedule = u8(rec, 22), unlockTZone = u8(rec, 23), timeSeqN = u8(rec, 24), auxA = u8(rec, 26),
                auxB = u8(rec, 27), vmInput = u8(rec, 30), relLockOvrdInput = u8(rec, 31), sisterDoor = u8(rec, 32),
                elevCntln = u8(rec, 33), elevFloor = u8(rec, 35), elevAclInput = u8(rec, 37), elevFilCtln = u8(rec, 38),
                fil7 = if (rec.size > 47) leUint16(rec, 46) else 0, rawBytes = rec
            ))
        }
        return "ACR_RECORD ($numRecords records)"
    }

    // -- Point names decoder (0x060F) --

    /**
     * Decodes a POINT_NAMES (0x060F) command frame and adds name records to
     * state.pointNames. Each decoded record is 25 bytes: TABLE(1) + ... +
     * LINE_N(2, offset 6) + NAME_L(1, offset 8) + name text (offset 9).
     */
    private fun decodePointNames(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "POINT_NAMES (too short: ${payload.size} bytes)"
        }
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("POINT_NAMES", dataSection)

        // Only the 25-byte record form is decoded semantically. Any other
        // record size is captured as a RawCommandRecord.
        if (recordSize != 25 || dataSection.size < 25) {
            // The raw record is stored only on this fallback path; the decoded path below does not
            // call addRawCommandRecord.
            state.addRawCommandRecord(
                CMD_LCD_STRINGS,
                RawCommandRecord(seq, recordSize, dataSection)
            )
            return "POINT_NAMES (${dataSection.size} bytes data, recordSize=$recordSize, raw-only)"
        }

        // Data bytes past the last whole 25-byte record are ignored. For example, 60 data bytes
        // give 2 records.
        val numRecords = dataSection.size / 25
        var firstTableId = 0
        var firstLineN = 0
        var firstName = ""
        for (i in 0 until numRecords) {
            val recOffset = i * 25
            val rec = dataSection.copyOfRange(recOffset, recOffset + 25)
            // Byte 0: table id.
            val tableId = rec[0].toInt() and 0xFF
            // Bytes 6-7: LINE_N, the 16-bit display line (little-endian).
            val lineN = ByteBuffer.wrap(rec, 6, 2).order(ByteOrder.LITTLE_ENDIAN).short
                .toInt() and 0xFFFF
            // Byte 8: name length.
            val nameLen = rec[8].toInt() and 0xFF
            // Bytes 9+: name text, nameLen bytes (clamped to the record), US-ASCII.
            val nameEnd = minOf(9 + nameLen, rec.size)
            // With 9 bytes before the text, a name holds at most 16 characters. A length byte of
            // 20 gives nameEnd 25 and a 16-character string. Bytes outside US-ASCII decode to the
            // replacement character.
            val nameStr = String(rec, 9, nameEnd - 9, Charsets.US_ASCII)
            state.pointNames.add(PointNameRecord(tableId, lineN, nameStr, rec))
            // Only the first record's fields go into the annotation; the rest are only in
            // state.pointNames.
            if (i == 0) {
                firstTableId = tableId
                firstLineN = lineN
                firstName = nameStr
            }
        }
        return "POINT_NAMES ($numRecords records; first: tableId=$firstTableId, line=$firstLineN, text=\"$firstName\")"
    }

    // -- AccessDbSpecRecord decoder (0x0701) --

    /**
     * Decodes an ACCESS_DB_SPEC_RECORD (0x0701) command frame.
     * Offsets are relative to the data section (frame offset 6).
     */
    private fun decodeAccessDbSpecRecord(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "ACCESS_DB_SPEC_RECORD (too short: ${payload.size} bytes)"
        }
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("ACCESS_DB_SPEC_RECORD", dataSection)

        // Store the raw data section in readerConfigRecords.
        state.readerConfigRecords.add(RawCommandRecord(seq, recordSize, dataSection))
        // Store the raw data section in the accessDbSpec slot as well.
        state.accessDbSpec = AccessDbSpec(0, dataSection)

        // 16-byte fixed layout (data-section offsets):
        //   hostResponseTimeout = byte 3
        //   numPrecAccessTzs    = byte 6
        //   spareArg2           = byte 8
        //   freeformBlockSize   = byte 9
        //   freeformFieldType0  = byte 11, freeformFieldSize0 = byte 12
        //   freeformFieldType1  = byte 14, freeformFieldSize1 = byte 15
        if (dataSection.size < 16) {
            // The raw copies above are already stored, so a short body is still kept in
            // readerConfigRecords and accessDbSpec.
            return "ACCESS_DB_SPEC_RECORD (${dataSection.size} bytes data, recordSize=$recordSize, raw-only)"
        }
        // Data bytes 0-2, 4-5, 7, 10 and 13 are not read into fields; they remain in rawBytes.
        val hostResp = dataSection[3].toInt() and 0xFF
        val numPrecTzs = dataSection[6].toInt() and 0xFF
        val spareArg2 = dataSection[8].toInt() and 0xFF
        val freeformBlockSize = dataSection[9].toInt() and 0xFF
        val freeformFieldType0 = dataSection[11].toInt() and 0xFF
        val freeformFieldSize0 = dataSection[12].toInt() and 0xFF
        val freeformFieldType1 = dataSection[14].toInt() and 0xFF
        val freeformFieldSize1 = dataSection[15].toInt() and 0xFF

        state.accessDbSpecRecords.add(AccessDbSpecRecord(
            hostResponseTimeout   = hostResp,
            numPrecAccessTzs      = numPrecTzs,
            spareArg2             = spareArg2,
            freeformBlockSize     = freeformBlockSize,
            freeformFieldType0    = freeformFieldType0,
            freeformFieldSize0    = freeformFieldSize0,
            freeformFieldType1    = freeformFieldType1,
            freeformFieldSize1    = freeformFieldSize1,
            rawBytes              = dataSection
        ))

        return "ACCESS_DB_SPEC_RECORD (hostRespTimeout=$hostResp numPrecTzs=$numPrecTzs freeformBlk=$freeformBlockSize ff0=type$freeformFieldType0/sz$freeformFieldSize0 ff1=type$freeformFieldType1/sz$freeformFieldSize1)"
    }

    // -- SCP device spec decoder (0x0202) --

    /**
     * Decodes a SCP_DEV_SPEC (0x0202) command frame. With 5-byte records,
     * each record is an id byte followed by a 32-bit LE value.
     */
    private fun decodeScpDevSpec(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "SCP_DEV_SPEC (too short: ${payload.size} bytes)"
        }
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("SCP_DEV_SPEC", dataSection)
        // The raw record is stored before the shape check, so every frame is kept even when it is
        // not parsed.
        state.addRawCommandRecord(CMD_SCP_CONFIG, RawCommandRecord(seq, recordSize, dataSection))
        // Parsed only when the header says 5 and the data is a whole number of 5-byte records. For
        // example, 12 data bytes with record size 5 stay raw-only.
        if (recordSize == 5 && dataSection.size % 5 == 0) {
            val numRecords = dataSection.size / 5
            val parsed = mutableListOf<Pair<Int, Long>>()
            for (i in 0 until numRecords) {
                val recOffset = i * 5
                val id = dataSection[recOffset].toInt() and 0xFF
                val value = leUint32(dataSection, recOffset + 1)
                // Keyed by id, so a repeated id keeps the last value. Example: record 0A 01 00 00
                // 00 stores id 0x0A = 1, shown as 0x0A=1.
                state.scpDevSpecFields[id] = value
                parsed.add(id to value)
            }
            val pretty = parsed.joinToString(", ") { (id, v) -> "0x${String.format("%02X", id)}=$v" }
            return "SCP_DEV_SPEC ($numRecords fields: $pretty)"
        }
        return "SCP_DEV_SPEC (${dataSection.size} bytes data, recordSize=$recordSize, raw-only)"
    }

    // -- Time set DST decoder (0x0208) --

    /**
     * Decodes a TIME_SET_DST (0x0208) command frame. With 8-byte records,
     * each record is a start and end 32-bit LE value.
     */
    private fun decodeTimeSetDst(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "TIME_SET_DST (too short: ${payload.size} bytes)"
        }
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("TIME_SET_DST", dataSection)
        state.addRawCommandRecord(CMD_DST_TABLE, RawCommandRecord(seq, recordSize, dataSection))
        // Example: 16 data bytes with record size 8 give 2 windows, each with start from bytes 0-3
        // and end from bytes 4-7.
        if (recordSize == 8 && dataSection.size % 8 == 0) {
            val numRecords = dataSection.size / 8
            for (i in 0 until numRecords) {
                val recOffset = i * 8
                val start = leUint32(dataSection, recOffset)
                val end = leUint32(dataSection, recOffset + 4)
                state.dstEntries.add(DstEntry(start, end))
            }
            return "TIME_SET_DST ($numRecords DST window(s))"
        }
        return "TIME_SET_DST (${dataSection.size} bytes data, recordSize=$recordSize, raw-only)"
    }

    // -- IPS allocation decoder (0x020C) --
    private fun decodeIpsAlloc(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "IPS_ALLOC (too short: ${payload.size} bytes)"
        }
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("IPS_ALLOC", dataSection)
        state.addRawCommandRecord(0x020C, RawCommandRecord(seq, recordSize, dataSection))
        if (dataSection.size < 4) {
            return "IPS_ALLOC (${dataSection.size} bytes data, raw-only)"
        }
        // Only the first 4 data bytes are read; extra bytes stay in the raw record.
        val maxGroups = leUint16(dataSection, 0)
        val maxPoints = leUint16(dataSection, 2)
        state.ipsAllocations.add(IpsAllocation(maxGroups, maxPoints))
        return "IPS_ALLOC (maxGroups=$maxGroups, maxPointsPerGroup=$maxPoints)"
    }

    // -- Language code pages decoder (0x0212) --
    private fun decodeLanguageCodePages(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "LANGUAGE_CODE_PAGES (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("LANGUAGE_CODE_PAGES", dataSection)
        state.addRawCommandRecord(0x0212, RawCommandRecord(seq, recordSize, dataSection))
        if (dataSection.size < 2) return "LANGUAGE_CODE_PAGES (${dataSection.size} bytes -- too small)"
        // One LE uint16 code page per 2 bytes.
        val codepageCount = dataSection.size / 2
        // An odd trailing byte is dropped. For example, 5 data bytes give 2 code pages, from bytes
        // 0-1 and 2-3.
        val codepages = IntArray(codepageCount) { i -> leUint16(dataSection, i * 2) }
        state.languageCodePages.add(LanguageCodePagesRecord(codepages, dataSection))
        return "LANGUAGE_CODE_PAGES (codepages=${codepages.toList()})"
    }

    // -- SIO config primary decoder (0x0302) --
    private fun decodeSioCfgPrimary(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "SIO_CFG_PRIMARY (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("SIO_CFG_PRIMARY", dataSection)
        state.addRawCommandRecord(0x0302, RawCommandRecord(seq, recordSize, dataSection))
        if (dataSection.size < 2) return "SIO_CFG_PRIMARY (${dataSection.size} bytes -- too small)"
        // Data byte 0 is not read; the config value is byte 1.
        val configByte = dataSection[1].toInt() and 0xFF
        state.sioCfgPrimaryRecords.add(SioCfgRecord(configByte, dataSection))
        return "SIO_CFG_PRIMARY (configByte=$configByte ${dataSection.size} bytes)"
    }

    // -- SIO config secondary decoder (0x0303) --
    private fun decodeSioCfgSecondary(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "SIO_CFG_SECONDARY (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("SIO_CFG_SECONDARY", dataSection)
        state.addRawCommandRecord(0x0303, RawCommandRecord(seq, recordSize, dataSection))
        if (dataSection.size < 3) return "SIO_CFG_SECONDARY (${dataSection.size} bytes -- too small)"
        // Data byte 0 is skipped here too; the sio number and type code are bytes 1 and 2.
        val sioNumber = dataSection[1].toInt() and 0xFF
        val typeCode = dataSection[2].toInt() and 0xFF
        state.sioCfgSecondaryRecords.add(SioCfgSecondaryRecord(sioNumber, typeCode, dataSection))
        return "SIO_CFG_SECONDARY (sio=$sioNumber type=$typeCode)"
    }

    // -- MSP1 comm driver decoder (0x0301) --
    private fun decodeMsp1CommDriver(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "MSP1_COMM_DRIVER (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("MSP1_COMM_DRIVER", dataSection)
        state.addRawCommandRecord(0x0301, RawCommandRecord(seq, recordSize, dataSection))
        // A body shorter than one record is reported as raw only. Bytes past the last whole record
        // are ignored.
        if (recordSize > 0 && dataSection.size >= recordSize) {
            val numRecords = dataSection.size / recordSize
            for (i in 0 until numRecords) {
                val recOffset = i * recordSize
                if (recOffset + recordSize > dataSection.size) break
                val rec = dataSection.copyOfRange(recOffset, recOffset + recordSize)
                // The port number is the first byte of each record.
                val portNumber = if (rec.size != 0) rec[0].toInt() and 0xFF else 0
                state.msp1CommDriverRecords.add(Msp1CommDriverRecord(portNumber, rec))
            }
            return "MSP1_COMM_DRIVER ($numRecords records)"
        }
        return "MSP1_COMM_DRIVER (${dataSection.size} bytes recordSize=$recordSize, raw)"
    }

    // -- Channel create decoder (0x0201) --
    private fun decodeCreateChannel(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "CREATE_CHANNEL (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("CREATE_CHANNEL", dataSection)
        state.addRawCommandRecord(0x0201, RawCommandRecord(seq, recordSize, dataSection))
        if (dataSection.size < 4) return "CREATE_CHANNEL (${dataSection.size} bytes -- too small)"
        // This is read as an unsigned 32-bit value in a Long, so the hex annotation has no sign
        // extension. Bytes 01 00 00 80 give 0x80000001.
        val channelId = leUint32(dataSection, 0)
        state.createChannelValues.add(channelId)
        return "CREATE_CHANNEL (channelId=0x${java.lang.Long.toHexString(channelId)})"
    }

    // -- AC config 0605 decoder (0x0605) --
    private fun decodeAcCfg0605(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "AC_CFG_0605 (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("AC_CFG_0605", dataSection)
        state.addRawCommandRecord(0x0605, RawCommandRecord(seq, recordSize, dataSection))
        if (dataSection.size < 2) return "AC_CFG_0605 (${dataSection.size} bytes -- too small)"
        val identifier = leUint16(dataSection, 0)
        state.acCfg0605Records.add(AcCfgRecord(identifier, dataSection))
        return "AC_CFG_0605 (id=$identifier ${dataSection.size} bytes)"
    }

    // -- AC config 0609 decoder (0x0609) --
    private fun decodeAcCfg0609(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "AC_CFG_0609 (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("AC_CFG_0609", dataSection)
        state.addRawCommandRecord(0x0609, RawCommandRecord(seq, recordSize, dataSection))
        if (dataSection.size < 4) return "AC_CFG_0609 (${dataSection.size} bytes -- too small)"
        val identifier = leUint16(dataSection, 0)
        val secondary = leUint16(dataSection, 2)
        state.acCfg0609Records.add(AcCfg0609Record(identifier, secondary, dataSection))
        return "AC_CFG_0609 (id=$identifier sec=$secondary ${dataSection.size} bytes)"
    }

    // -- ACR mode decoder (0x0803) --

    /**
     * Decodes an ACR_MODE (0x0803) command frame: per record, ACR number
     * (LE uint16) and mode byte.
     */
    private fun decodeAcrMode(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "ACR_MODE (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("ACR_MODE", dataSection)
        state.addRawCommandRecord(CMD_ACR_MODE, RawCommandRecord(seq, recordSize, dataSection))
        // The minimum of 3 covers the highest byte read per record (offset 2); larger records skip
        // their remaining bytes. Example: record size 4 and 10 data bytes give records at 0 and 4,
        // and bytes 8-9 are ignored.
        if (recordSize >= 3 && dataSection.size >= recordSize) {
            val records = mutableListOf<AcrModeRecord>()
            var off = 0
            // The loop stops before any partial record, so it never reads past the data section.
            while (off + recordSize <= dataSection.size) {
                val rec = AcrModeRecord(leUint16(dataSection, off), dataSection[off + 2].toInt() and 0xFF)
                state.acrModeRecords.add(rec)
                records.add(rec)
                off += recordSize
            }
            return "ACR_MODE (${records.joinToString("; ") { "acr=${it.acrNumber} mode=${it.acrMode}" }})"
        }
        return "ACR_MODE (${dataSection.size} bytes -- too small, raw-only)"
    }

    // -- ACR mask decoder (0x0804) --

    /**
     * Decodes an ACR_MASK (0x0804) command frame: per record, ACR number
     * (LE uint16), mask type byte and command byte.
     */
    private fun decodeAcrMask(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "ACR_MASK (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("ACR_MASK", dataSection)
        state.addRawCommandRecord(CMD_ACR_MASK, RawCommandRecord(seq, recordSize, dataSection))
        // Each record reads bytes 0-3, hence the minimum record size of 4.
        if (recordSize >= 4 && dataSection.size >= recordSize) {
            val records = mutableListOf<AcrMaskRecord>()
            var off = 0
            while (off + recordSize <= dataSection.size) {
                val rec = AcrMaskRecord(
                    leUint16(dataSection, off),
                    dataSection[off + 2].toInt() and 0xFF,
                    dataSection[off + 3].toInt() and 0xFF
                )
                state.acrMaskRecords.add(rec)
                records.add(rec)
                off += recordSize
            }
            return "ACR_MASK (${records.joinToString("; ") { "acr=${it.acrNumber} type=${it.maskType} command=${it.command}" }})"
        }
        return "ACR_MASK (${dataSection.size} bytes -- too small, raw-only)"
    }

    // -- Temporary ACR mode decoder (0x0815) --

    /**
     * Decodes a TEMP_ACR_MODE (0x0815) command frame: per record, ACR number
     * (LE uint16), mode byte, time (LE uint16) and one argument byte.
     */
    private fun decodeTempAcrMode(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "TEMP_ACR_MODE (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("TEMP_ACR_MODE", dataSection)
        state.addRawCommandRecord(CMD_TEMP_ACR_MODE, RawCommandRecord(seq, recordSize, dataSection))
        // Each record reads bytes 0-5: ACR number 0-1, mode 2, time 3-4, argument 5. That is why
        // the minimum is 6.
        if (recordSize >= 6 && dataSection.size >= recordSize) {
            val records = mutableListOf<TempAcrModeRecord>()
            var off = 0
            while (off + recordSize <= dataSection.size) {
                val rec = TempAcrModeRecord(
                    leUint16(dataSection, off),
                    dataSection[off + 2].toInt() and 0xFF,
                    leUint16(dataSection, off + 3),
                    dataSection[off + 5].toInt() and 0xFF
                )
                state.tempAcrModeRecords.add(rec)
                records.add(rec)
                off += recordSize
            }
            return "TEMP_ACR_MODE (${records.joinToString("; ") { "acr=${it.acrNumber} mode=${it.acrMode} time=${it.time} arg5=${it.arg5}" }})"
        }
        return "TEMP_ACR_MODE (${dataSection.size} bytes -- too small, raw-only)"
    }

    // -- Status request decoder (0x0902/0x0904/0x0905/0x0906) --

    /**
     * Decodes a status request command frame: per record, two LE uint16
     * values at record offsets 0 and 2.
     */
    private fun decodeStatusRequest(cmdWord: Int, payload: ByteArray): String {
        // getValue throws for a missing key. Every word routed here from decode (0x0902, 0x0904,
        // 0x0905, 0x0906) has an OPCODE_NAMES entry, so a new status word needs one too.
        val name = OPCODE_NAMES.getValue(cmdWord)
        if (payload.size < HEADER_SIZE) return "$name (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump(name, dataSection)
        state.addRawCommandRecord(cmdWord, RawCommandRecord(seq, recordSize, dataSection))
        if (recordSize >= 4 && dataSection.size >= recordSize) {
            val records = mutableListOf<StatusRequestRecord>()
            var off = 0
            while (off + recordSize <= dataSection.size) {
                val rec = StatusRequestRecord(cmdWord, leUint16(dataSection, off), leUint16(dataSection, off + 2))
                state.statusRequestRecords.add(rec)
                records.add(rec)
                off += recordSize
            }
            return "$name (${records.joinToString("; ") { "first=${it.first} count=${it.count}" }})"
        }
        return "$name (${dataSection.size} bytes -- too small, raw-only)"
    }

    // -- Procedure control decoder (0x0807) --

    /**
     * Decodes a PROC_CONTROL (0x0807) command frame: per record, a command
     * byte followed by the procedure number (LE uint16).
     */
    private fun decodeProcControl(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "PROC_CONTROL (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("PROC_CONTROL", dataSection)
        state.addRawCommandRecord(0x0807, RawCommandRecord(seq, recordSize, dataSection))
        if (recordSize >= 3 && dataSection.size >= recordSize) {
            val records = mutableListOf<ProcControlRecord>()
            var off = 0
            while (off + recordSize <= dataSection.size) {
                // The command byte comes first on the wire, before the procedure number, though
                // ProcControlRecord takes the number first.
                val command = dataSection[off].toInt() and 0xFF
                val procNumber = leUint16(dataSection, off + 1)
                val rec = ProcControlRecord(procNumber, command)
                state.procControlRecords.add(rec)
                records.add(rec)
                off += recordSize
            }
            return "PROC_CONTROL (${records.joinToString("; ") { "proc=${it.procNumber} command=${it.command}" }})"
        }
        return "PROC_CONTROL (${dataSection.size} bytes -- too small, raw-only)"
    }

    // -- Procedure extension 325 decoder (0x0805) --
    private fun decodeProcExt325(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "PROC_EXT_325 (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("PROC_EXT_325", dataSection)
        state.addRawCommandRecord(0x0805, RawCommandRecord(seq, recordSize, dataSection))
        // 18 bytes are required because the highest data index read is 17. Only data bytes 0-17
        // are read, whatever the record size, and bytes 1-3, 9-10 and 12-13 are not mapped to
        // fields.
        if (dataSection.size < 18) return "PROC_EXT_325 (${dataSection.size} bytes -- too small, raw-only)"
        val rec = ProcExt325Record(
            dataSection[0].toInt() and 0xFF, dataSection[4].toInt() and 0xFF, dataSection[5].toInt() and 0xFF,
            dataSection[6].toInt() and 0xFF, dataSection[7].toInt() and 0xFF, dataSection[8].toInt() and 0xFF,
            dataSection[11].toInt() and 0xFF, dataSection[14].toInt() and 0xFF, dataSection[15].toInt() and 0xFF,
            dataSection[16].toInt() and 0xFF, dataSection[17].toInt() and 0xFF, dataSection
        )
        state.procExt325Records.add(rec)
        return "PROC_EXT_325 (acr=${rec.acrNumber} ticks=${rec.ticksOn}/${rec.ticksOff} repeat=${rec.repeat} " +
                "beeps=${rec.beeps} lf=${rec.lightframeFlag} rgbOn=${rec.colorOnRgb} rgbOff=${rec.colorOffRgb} " +
                "mode=${rec.modeBits})"
    }

    // -- ACCESS_LEVEL_EXT (0x0619) --

    /**
     * Decodes an ACCESS_LEVEL_EXT (0x0619) command frame.
     *   data[0-1]  = alvlN (LE uint16)
     *   data[2]    = operator mode byte
     *   data[3..]  = up to 17 schedule bytes, one per door (door 1 = index 0)
     */
    private fun decodeAccessLevelExt(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) {
            return "ACCESS_LEVEL_EXT (too short)"
        }

        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("ACCESS_LEVEL_EXT", dataSection)

        state.addRawCommandRecord(CMD_ACCESS_LEVEL_EXT, RawCommandRecord(seq, recordSize, dataSection))

        if (dataSection.size < 3) {
            return "ACCESS_LEVEL_EXT (${dataSection.size} bytes -- too small)"
        }

        val alvlNumber = leUint16(dataSection, 0)
        val operatorMode = dataSection[2].toInt() and 0xFF
        // At most 17 schedule bytes are taken. For example, 10 data bytes give 7 doors, and 30
        // data bytes are capped at 17.
        val maxSched = minOf(17, dataSection.size - 3)
        val alvlSchedule = IntArray(maxSched) { i -> dataSection[3 + i].toInt() and 0xFF }

        state.accessLevelExts.add(AccessLevelExtRecord(alvlNumber, operatorMode, alvlSchedule, dataSection))

        // Doors with schedule 0 are left out of the summary, and door numbers are 1-based.
        val schedSummary = (0 until maxSched)
            .filter { alvlSchedule[it] != 0 }
            .joinToString(",") { "door${it + 1}=sched${alvlSchedule[it]}" }
        return "ACCESS_LEVEL_EXT (alvl=$alvlNumber operMode=$operatorMode${if (schedSummary.isEmpty()) ")" else " $schedSummary)"}"
    }

    // -- SCP device spec 2 (0x0209) --

    /**
     * Decodes a SCP_DEV_SPEC_2 (0x0209) command frame.
     * Data layout: two LE uint16 values at data[0..1] and data[2..3].
     */
    private fun decodeScpDevSpec2(payload: ByteArray): String {
        if (payload.size < HEADER_SIZE) return "SCP_DEV_SPEC_2 (too short)"
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump("SCP_DEV_SPEC_2", dataSection)
        state.addRawCommandRecord(
            0x0209,
            RawCommandRecord(seq, recordSize, dataSection)
        )
        if (dataSection.size < 4) return "SCP_DEV_SPEC_2 (${dataSection.size} bytes -- too small)"
        // Only data bytes 0-3 are read; longer bodies keep the rest only in the raw record.
        val val0 = leUint16(dataSection, 0)
        val val1 = leUint16(dataSection, 2)
        state.scpDevSpec2Values.add(ScpDevSpec2Values(val0, val1))
        return "SCP_DEV_SPEC_2 (val0=$val0, val1=$val1)"
    }

    /** Reads a little-endian uint16 from `data[offset]`. */
    private fun leUint16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)

    /** Reads a little-endian uint32 from `data[offset]`. */
    private fun leUint32(data: ByteArray, offset: Int): Long =
        (data[offset].toLong() and 0xFF) or
                ((data[offset + 1].toLong() and 0xFF) shl 8) or
                ((data[offset + 2].toLong() and 0xFF) shl 16) or
                ((data[offset + 3].toLong() and 0xFF) shl 24)

    // -- Raw-only annotation helpers --

    /**
     * Raw-only annotation helper for opcodes without decoded fields: stores
     * the raw command record via [ScpControllerState.addRawCommandRecord]
     * and returns an annotation with the data size and record size.
     */
    private fun decodeRawConfig(cmdWord: Int, payload: ByteArray): String {
        // The fallback name uses the same CMD(0xHH,0xLL) form as annotateCommand, for example
        // CMD(0x03,0x05) for 0x0305.
        val opcodeName = OPCODE_NAMES[cmdWord]
            ?: "CMD(0x${String.format("%02X", (cmdWord shr 8) and 0xFF)},0x${String.format("%02X", cmdWord and 0xFF)})"
        if (payload.size < HEADER_SIZE) {
            return "$opcodeName (too short: ${payload.size} bytes)"
        }
        val seq = payload[0].toInt() and 0xFF
        val recordSize = getRecordSize(payload)
        val dataSection = payload.copyOfRange(HEADER_SIZE, payload.size)
        logHexDump(opcodeName, dataSection)
        state.addRawCommandRecord(cmdWord, RawCommandRecord(seq, recordSize, dataSection))
        return "$opcodeName (${dataSection.size} bytes data, recordSize=$recordSize)"
    }

    // -- Annotation helper --

    /**
     * Produces a descriptive annotation for command types without a decoder.
     */
    private fun annotateCommand(cmdHi: Int, cmdLo: Int, payloadSize: Int): String {
        val cmdWord = (cmdHi shl 8) or cmdLo
        val cmdName = OPCODE_NAMES[cmdWord]
        return if (cmdName != null) {
            "$cmdName ($payloadSize bytes)"
        } else {
            "CMD(0x${String.format("%02X", cmdHi)},0x${String.format("%02X", cmdLo)}) $payloadSize bytes"
        }
    }

    /**
     * Emits an INFO log line containing the hex representation of [data].
     */
    private fun logHexDump(label: String, data: ByteArray) {
        // Every decoder logs its whole data section at INFO, so log volume grows with frame size.
        // A 100-byte body produces 299 characters of hex.
        val hex = data.joinToString(" ") { "%02X".format(it) }
        logger.info("{} hex[{}]: {}", label, data.size, hex)
    }

    /**
     * Decodes a 4-byte bit-reversed CODE_MAP from wire bytes starting at [offset].
     *
     * Each byte's bits are reversed (bit 7 becomes bit 0, ..., bit 0 becomes
     * bit 7) and the 4 reversed bytes are packed little-endian:
     * result bit (i*8 + j), where i = byte index (0-3), j = bit index (0-7).
     *
     * @param bytes  Raw record bytes.
     * @param offset Byte offset of the first CODE_MAP byte in [bytes].
     * @return 32-bit value in a Long; bits 32-63 are always 0.
     */
    private fun decodeBitReversedCodeMap(bytes: ByteArray, offset: Int): Long {
        var reversed = 0L
        for (byteIdx in 0 until 4) {
            // The caller must ensure bytes offset to offset+3 exist. decodeTrigger only calls this
            // with offset 6 for records longer than 9 bytes.
            val rawByte = bytes[offset + byteIdx].toInt() and 0xFF
            // Reverse the 8 bits of this byte.
            for (bitIdx in 0 until 8) {
                if ((rawByte and (1 shl (7 - bitIdx))) != 0) {
                    // 1L keeps the shift in Long, so setting bit 31 does not sign-extend.
                    reversed = reversed or (1L shl (byteIdx * 8 + bitIdx))
                }
            }
        }
        return reversed
    }

    /**
     * Extracts the record size from a command frame's header: a
     * little-endian uint16 at offsets 4-5. Returns 0 for frames shorter
     * than the header.
     *
     * @param payload The command frame
     */
    private fun getRecordSize(payload: ByteArray): Int {
        // Example: bytes 0D 00 at offsets 4-5 give 13. The result is always 0-65535, never
        // negative.
        if (payload.size < HEADER_SIZE) return 0
        return (payload[4].toInt() and 0xFF) or
                ((payload[5].toInt() and 0xFF) shl 8)
    }
}
