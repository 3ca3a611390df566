package z9.drivers.mercury.scp.tcpsim

/**
 * One READER_CFG record: reader number, door format byte and keypad mode byte.
 */
data class ReaderConfigRecord(
    val readerNumber: Int,
    val doorFmtByte: Int,
    val keypadModeByte: Int,
    val rawBytes: ByteArray,
)
