/*
 * Collects what a simulated controller receives and stores. It uses concurrent maps, queues, sets
 * and atomic counters that several threads can write and read without outside locking.
 * clearControllerDatabase empties the database tables (credentials, formats, schedules, access
 * levels, point names, triggers and procedures). Frame logs, per-command records and counters keep
 * growing across that reset. recordCmdWord tallies each command word and marks its decoders, and
 * addRawCommandRecord files raw records per command.
 */
package z9.drivers.mercury.scp.tcpsim

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class ScpControllerState {
    /**
     * Keyed by a Long, so each key holds one record and a later put for the same key replaces the
     * earlier one.
     */
    val credentials = ConcurrentHashMap<Long, CredentialRecord>()
    val cardFormats = ConcurrentHashMap<Int, CardFormatConfig>()
    val schedules = ConcurrentHashMap<Int, ScheduleConfig>()
    val accessLevels = ConcurrentHashMap<Int, AccessLevelConfig>()
    val receivedCommandFrames = ConcurrentLinkedQueue<ByteArray>()
    val decodedCommandLog = ConcurrentLinkedQueue<String>()
    val cmdWordHits = ConcurrentHashMap<Int, AtomicInteger>()
    /**
     * Backed by a concurrent map, so adding a command word already present changes nothing and
     * concurrent adds need no lock.
     */
    val decodedCmdWords: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())
    /**
     * Kept apart from decodedCmdWords; by default recordCmdWord adds a word to both sets or to
     * neither.
     */
    val fieldDecodedCmdWords: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())
    val frameTimeline = ConcurrentLinkedQueue<DecodedFrameSeen>()
    val idRequestCount = AtomicInteger(0)
    val systemTimeRecords = ConcurrentLinkedQueue<SystemTimeRecord>()
    val systemDateTimeRecords = ConcurrentLinkedQueue<SystemTimeRecord>()
    /** Per-point records, also exposed as [lcdStringsRecords]. */
    val pointNames = ConcurrentLinkedQueue<PointNameRecord>()
    val triggers = ConcurrentLinkedQueue<TriggerRecord>()

    /** Trigger records grouped by match key. */
    val triggersByMatch = ConcurrentHashMap<TriggerMatchKey, MutableList<TriggerRecord>>()

    val procedures = ConcurrentLinkedQueue<ProcedureRecord>()

    /** Procedures keyed by procedure number. */
    val proceduresByNumber = ConcurrentHashMap<Int, ProcedureRecord>()

    /**
     * Unlike proceduresByNumber, which keeps one record per number, each key here maps to a list
     * that can hold several records.
     */
    val proceduresByNumberAndPrefix = ConcurrentHashMap<ProcedurePrefixKey, MutableList<ProcedureRecord>>()
    val acrModes = ConcurrentHashMap<Int, Int>()
    val firedProcedures = ConcurrentLinkedQueue<FiredProcedureRecord>()
    val monitorPoints = ConcurrentLinkedQueue<MonitorPointRecord>()
    val controlPoints = ConcurrentLinkedQueue<ControlPointRecord>()
    val readerConfigs = ConcurrentLinkedQueue<ReaderConfigRecord>()
    val cpRecords = ConcurrentLinkedQueue<CpRecord>()
    val scheduleExtActs = ConcurrentLinkedQueue<ScheduleExtActRecord>()
    val acrRecords = ConcurrentLinkedQueue<AcrRecord>()
    /** Raw values captured from SCP_DEVSPEC3. */
    val scpDevSpec3Values = ConcurrentLinkedQueue<Long>()
    val elevatorAclSpecs = ConcurrentLinkedQueue<ElevatorAclSpec>()
    /** Count of RESET_SCP commands received. */
    val resetScpCount = AtomicInteger(0)
    /** Count of TRAN_STATUS_RQ polls received. */
    val tranStatusRqCount = AtomicInteger(0)
    val timeSetRecords = ConcurrentLinkedQueue<TimeSetRecord>()
    val readerConfigRecords = ConcurrentLinkedQueue<RawCommandRecord>()
    val accessDbSpecRecords = ConcurrentLinkedQueue<AccessDbSpecRecord>()
    val accessLevelExts = ConcurrentLinkedQueue<AccessLevelExtRecord>()
    val scpDevSpec2Values = ConcurrentLinkedQueue<ScpDevSpec2Values>()
    val procExt325Records = ConcurrentLinkedQueue<ProcExt325Record>()
    val acrModeRecords = ConcurrentLinkedQueue<AcrModeRecord>()
    val acrMaskRecords = ConcurrentLinkedQueue<AcrMaskRecord>()
    val tempAcrModeRecords = ConcurrentLinkedQueue<TempAcrModeRecord>()
    val statusRequestRecords = ConcurrentLinkedQueue<StatusRequestRecord>()
    val procControlRecords = ConcurrentLinkedQueue<ProcControlRecord>()
    val createChannelValues = ConcurrentLinkedQueue<Long>()
    val languageCodePages = ConcurrentLinkedQueue<LanguageCodePagesRecord>()
    val msp1CommDriverRecords = ConcurrentLinkedQueue<Msp1CommDriverRecord>()
    val sioCfgPrimaryRecords = ConcurrentLinkedQueue<SioCfgRecord>()
    val sioCfgSecondaryRecords = ConcurrentLinkedQueue<SioCfgSecondaryRecord>()
    /** cmd 0x0605 AC_CFG records. */
    val acCfg0605Records = ConcurrentLinkedQueue<AcCfgRecord>()
    /** cmd 0x0609 AC_CFG records. */
    val acCfg0609Records = ConcurrentLinkedQueue<AcCfg0609Record>()
    /** Count of supervisory control frames received. */
    val supervisoryFrameCount = AtomicInteger(0)
    /** Raw values per SCP_DEVSPEC field. */
    val scpDevSpecFields = ConcurrentHashMap<Int, Long>()

    /** Raw command records per command word. */
    val rawCommandRecords = ConcurrentHashMap<Int, ConcurrentLinkedQueue<RawCommandRecord>>()

    /** Decoded DST entries. */
    val dstEntries = ConcurrentLinkedQueue<DstEntry>()

    val ipsAllocations = ConcurrentLinkedQueue<IpsAllocation>()

    /** Alias of [pointNames]. */
    val lcdStringsRecords: ConcurrentLinkedQueue<PointNameRecord> get() = pointNames

    /**
     * Volatile so that a spec set or cleared by one thread is seen by readers on other threads.
     */
    @Volatile
    var accessDbSpec: AccessDbSpec? = null

    /**
     * The steps run one after another, not as one atomic step, so a concurrent reader may see some
     * tables emptied and others not yet. Frame logs, counters such as idRequestCount, and
     * rawCommandRecords are left as they are.
     */
    fun clearControllerDatabase() {
        accessDbSpec = null
        credentials.clear()
        cardFormats.clear()
        schedules.clear()
        accessLevels.clear()
        pointNames.clear()
        triggers.clear()
        triggersByMatch.clear()
        procedures.clear()
        proceduresByNumber.clear()
        proceduresByNumberAndPrefix.clear()
    }

    /**
     * fieldDecoder defaults to typedDecoder, so recordCmdWord(x, true) adds x to both sets, while
     * recordCmdWord(x, true, false) adds it only to decodedCmdWords; the hit count rises in every
     * case.
     */
    fun recordCmdWord(cmdWord: Int, typedDecoder: Boolean, fieldDecoder: Boolean = typedDecoder) {
        // computeIfAbsent creates the counter atomically, so two first calls for one word share a
        // single AtomicInteger and the count ends at 2.
        cmdWordHits.computeIfAbsent(cmdWord) { AtomicInteger(0) }.incrementAndGet()
        if (typedDecoder) decodedCmdWords.add(cmdWord)
        if (fieldDecoder) fieldDecodedCmdWords.add(cmdWord)
    }


    /** Appends a raw record to the queue for its command word. */
    fun addRawCommandRecord(cmdWord: Int, record: RawCommandRecord) {
        // The queue for a command word is created once, on first use, and later records append to
        // it in arrival order.
        rawCommandRecords.computeIfAbsent(cmdWord) { ConcurrentLinkedQueue() }.add(record)
    }
}
