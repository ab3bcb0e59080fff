/*
 * Keeps a storage unit's rows in memory and on disk. Every write goes through a synchronized
 * method that updates the segmented key list, the key-to-index map and the per-measure columns,
 * and marks the segments it touched as dirty. Construction binds a column to each measure, then
 * loads keys.dat and the segment files into them. flush() writes only what changed: new keys are
 * appended, or the whole key file is rewritten after a layout change, and each dirty segment file
 * is replaced. rebind() reshapes columns and keys when the cube's metadata changes, and the next
 * flush persists the new layout.
 */
package kd.bos.olapServer2.storages

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.FileTools

/**
 * The rows of one storage unit, in insertion order. A key holds one member position per dimension
 * of the unit's cube; the values are one column per measure (null = no value). Row indexes never
 * change and rows are never deleted. Segments of 2^16 rows never move, so a reader that noted the
 * count may read without a lock.
 *
 * On disk: keys.dat (dimension count, then the keys, appended) and <measure globalID>/<segment>.dat.
 */
class InputRowList(private var cube: Cube, private val path: String) {
    /**
     * Entries per key; starts at the cube's dimension count and is changed only by rebind().
     */
    private var dimensionCount = cube.dimensions.count
    private val keys = ArrayList<Array<IntArray?>>()
    /**
     * Maps each distinct key to its row index; rebind() rebuilds it when keys are reshaped.
     */
    private val keyIndexes = HashMap<RowKey, Long>()
    private var columns: Array<Column> = emptyArray()
    private var columnsById = HashMap<String, Column>()
    /**
     * Rows whose keys are already in keys.dat; flushKeys appends only rows from here up to count.
     */
    private var persistedKeyCount = 0L
    /**
     * Set when the in-memory key width differs from keys.dat or the file was dropped; the next
     * flush then rewrites the whole file.
     */
    private var keyLayoutChanged = false

    /**
     * Raised only after a row's key is stored, so a reader that reads count first finds a key for
     * every row below it.
     */
    @Volatile
    var count: Long = 0L
        private set

    /**
     * Columns must be bound before load(), which reads segment files into them by measure id.
     */
    init {
        bindColumns(cube)
        load()
    }

    val keyCount: Int
        get() = dimensionCount

    @Synchronized
    fun addOrUpdate(
        key: IDimensionKeys,
        value: IMeasureValues,
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        observer: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?
    ): Long {
        // Only the first dimensionCount entries of the key are used for the lookup.
        val rowKey = RowKey(toArray(key))
        val index = keyIndexes[rowKey]
        if (index == null) {
            // A strategy that refuses adds makes a missing key return Long.MIN_VALUE with nothing
            // written.
            if (strategy?.canAdd() == false) return Long.MIN_VALUE
            // values are stored after the observer logged them: a failed log leaves the new row empty
            val newIndex = append(rowKey.values, NO_VALUES)
            observer?.onAdded(newIndex, key, value)
            store(newIndex, value)
            // A negative result marks an added row: row 0 gives -1, row 41 gives -42, and the
            // index is -(result + 1).
            return -(newIndex + 1)
        }
        // A strategy that supports it merges the row's current values with the new ones; the
        // merged values are what the observer sees and what is stored.
        val newValue = if (strategy != null && strategy.supportModifiedValue) strategy.modifiedValue(getMeasureValues(index), value, index) else value
        observer?.onUpdated(index, key, newValue)
        store(index, newValue)
        return index
    }

    /** Appends without a lookup; redo replay relies on the same index order. */
    @Synchronized
    fun add(key: IDimensionKeys, values: IMeasureValues): Long {
        // No duplicate check: adding a key again makes a new row and points keyIndexes at it.
        val array = toArray(key)
        return append(array, values)
    }

    /** Writes the defined values of a row and returns its local key. */
    @Synchronized
    fun update(index: Long, values: IMeasureValues): IDimensionKeys {
        // Throws IndexOutOfBoundsException for an index outside [0, count).
        checkIndex(index)
        store(index, values)
        return IntArrayDimensionKeys(getKeyArray(index))
    }

    fun getMeasureValues(index: Long): IMeasureValues {
        checkIndex(index)
        // Read once, so a rebind() swapping the field mid-loop does not mix two column sets in one
        // row.
        val cols = columns
        val result = StaticMeasureValueCollection(cols.size)
        for (i in cols.indices) result[i] = cols[i].get(index)
        return result
    }

    fun getValue(index: Long, measurePosition: Int): Any? = columns[measurePosition].get(index)

    /** The live key of a row; callers must not change it. */
    fun getKeyArray(index: Long): IntArray = keys[(index shr SEGMENT_BITS).toInt()][(index and SEGMENT_MASK).toInt()]!!

    /**
     * Copies at most dimensionCount entries; a longer target keeps its tail unchanged.
     */
    fun getKey(index: Long, target: IntArray) {
        getKeyArray(index).copyInto(target, 0, 0, minOf(target.size, dimensionCount))
    }

    @Synchronized
    fun getKeyIndex(key: IDimensionKeys): Long = keyIndexes[RowKey(toArray(key))] ?: -1L

    /**
     * One bit per row in [0, rowCount): set when the row's member of the dimension is one of the
     * members. A dimension the unit does not store (a partition mark) sets no bit.
     */
    fun createQueryBitmap(dimension: Dimension, members: Array<Member>, splitCount: Long, rowCount: Long): IQueryBitmap {
        // Only existing rows are scanned: rowCount 200 with count 130 scans 130 rows into (130 +
        // 63) shr 6 = 3 words.
        val rows = minOf(rowCount, count)
        val words = LongArray(((rows + 63) shr 6).toInt())
        val position = dimension.position
        if (position < dimensionCount) {
            val positions = members.map { it.position }.toHashSet()
            for (i in 0 until rows) {
                // Row i goes to word i shr 6, bit i and 63: row 70 sets bit 6 of word 1.
                if (getKeyArray(i)[position] in positions) words[(i shr 6).toInt()] = words[(i shr 6).toInt()] or (1L shl (i and 63).toInt())
            }
        }
        return LongArrayQueryBitmap(words)
    }

    /**
     * Takes new metadata: columns are matched by measure globalID (new ones start empty), and
     * keys are padded with the default member of each added dimension.
     */
    @Synchronized
    fun rebind(newMetadata: Cube) {
        cube = newMetadata
        // Columns of kept measures keep their data; those of removed measures are dropped.
        bindColumns(newMetadata)
        val newCount = newMetadata.dimensions.count
        if (newCount != dimensionCount) {
            // Entries below the old width are never read; from the old width on, each holds the
            // added dimension's default member, or 0 without one.
            val pad = IntArray(newCount) { if (it < dimensionCount) 0 else defaultPosition(newMetadata, it) }
            keyIndexes.clear()
            for (i in 0 until count) {
                val old = getKeyArray(i)
                // Rows keep their indexes: growing 3 dimensions to 5 turns [4, 7, 2] into [4, 7,
                // 2, d3, d4]; shrinking to 2 gives [4, 7].
                val key = IntArray(newCount) { if (it < old.size) old[it] else pad[it] }
                keys[(i shr SEGMENT_BITS).toInt()][(i and SEGMENT_MASK).toInt()] = key
                keyIndexes[RowKey(key)] = i
            }
            dimensionCount = newCount
            // keys.dat still holds the old width, so the next flush rewrites it.
            keyLayoutChanged = true
        }
    }

    /** Drops keys.dat; the next flush writes the keys in the current layout. */
    @Synchronized
    fun resetKeyLayout() {
        File(path, KEYS_FILE).delete()
        keyLayoutChanged = true
    }

    /** Rewrites all segments of a measure on the next flush. */
    @Synchronized
    fun markMeasureDirty(globalID: String) {
        // Marks every allocated segment of that column; an unknown globalID changes nothing.
        columnsById[globalID]?.let { c -> for (s in c.segments.indices) c.dirty.add(s) }
    }

    @Synchronized
    fun flush() {
        // Keys go first, then each column's dirty segments, each to <globalID>/<segment>.dat
        // through FileTools.writeAtomically.
        File(path).mkdirs()
        flushKeys()
        for (c in columns) {
            if (c.dirty.isEmpty()) continue
            val dir = File(path, c.id)
            dir.mkdirs()
            for (s in c.dirty) writeAtomically(File(dir, "$s.dat")) { out -> writeSegment(out, c.segments[s], segmentSize(s)) }
            // Cleared only after all the column's segments are written, so a failure leaves them
            // marked for the next flush.
            c.dirty.clear()
        }
    }

    private fun flushKeys() {
        val file = File(path, KEYS_FILE)
        // A full rewrite writes the width, then every key: width 3 and 10 rows make 4 + 10 * 12 =
        // 124 bytes.
        if (keyLayoutChanged || !file.exists()) {
            writeAtomically(file) { out ->
                out.writeInt(dimensionCount)
                writeKeys(out, 0)
            }
            keyLayoutChanged = false
        } else if (persistedKeyCount < count) {
            DataOutputStream(BufferedOutputStream(FileOutputStream(file, true))).use { writeKeys(it, persistedKeyCount) }
        }
        persistedKeyCount = count
    }

    private fun writeKeys(out: DataOutputStream, from: Long) {
        for (i in from until count) for (v in getKeyArray(i)) out.writeInt(v)
    }

    /**
     * Rows held by a segment: 65536 except the last; with count 70000, segment 1 holds 70000 -
     * 65536 = 4464.
     */
    private fun segmentSize(segment: Int): Int = minOf(SEGMENT_SIZE.toLong(), count - (segment.toLong() shl SEGMENT_BITS)).toInt()

    private fun load() {
        val file = File(path, KEYS_FILE)
        if (!file.exists()) return
        DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            val fileDimensionCount = input.readInt()
            // Row count follows from file length: width 3 and 124 bytes give (124 - 4) / 12 = 10
            // rows.
            val rows = if (fileDimensionCount == 0) storedRowCount() else (file.length() - 4) / (4L * fileDimensionCount)
            // A narrower file leaves missing entries at the default member; extra entries of a
            // wider file are read and dropped.
            val pad = IntArray(dimensionCount) { if (it < fileDimensionCount) 0 else defaultPosition(cube, it) }
            for (i in 0 until rows) {
                val key = pad.copyOf()
                for (d in 0 until fileDimensionCount) {
                    val v = input.readInt()
                    if (d < dimensionCount) key[d] = v
                }
                appendKey(key)
            }
            // A width mismatch makes the next flush rewrite keys.dat in the current layout.
            keyLayoutChanged = fileDimensionCount != dimensionCount
        }
        persistedKeyCount = count
        for (c in columns) {
            // Segments 0 through (count - 1) shr 16; for count 0 this is the empty range 0..-1, so
            // nothing is read.
            for (s in 0..((count - 1) shr SEGMENT_BITS).toInt()) {
                val segmentFile = File(File(path, c.id), "$s.dat")
                // A missing segment file leaves that segment's values null.
                if (segmentFile.exists()) {
                    DataInputStream(BufferedInputStream(FileInputStream(segmentFile))).use { readSegment(it, c.segment(s)) }
                }
            }
        }
    }

    /** Keys of no dimension take no bytes: the row count (0 or 1) is the size a segment file holds. */
    private fun storedRowCount(): Long = columns.map { File(File(path, it.id), "0.dat") }.firstOrNull { it.exists() }
        ?.let { f -> DataInputStream(FileInputStream(f)).use { it.readInt().toLong() } } ?: 0L

    private fun bindColumns(newMetadata: Cube) {
        val newById = HashMap<String, Column>()
        columns = newMetadata.measures.map { m ->
            val id = m.globalID.toString()
            // Matched by measure globalID, so a measure that moves position keeps its column and
            // dirty marks.
            val c = columnsById[id] ?: Column(id)
            newById[id] = c
            c
        }.toTypedArray()
        columnsById = newById
    }

    private fun toArray(key: IDimensionKeys): IntArray = IntArray(dimensionCount) { key[it] }

    private fun appendKey(key: IntArray): Long {
        val index = count
        val segment = (index shr SEGMENT_BITS).toInt()
        // A new key segment is allocated exactly when index is a multiple of SEGMENT_SIZE, e.g. at
        // 65536.
        if (segment == keys.size) keys.add(arrayOfNulls(SEGMENT_SIZE))
        keys[segment][(index and SEGMENT_MASK).toInt()] = key
        keyIndexes[RowKey(key)] = index
        count = index + 1
        return index
    }

    private fun append(key: IntArray, values: IMeasureValues): Long {
        val index = count
        for (i in columns.indices) {
            // Columns past the values' count get null, as do undefined values, so a row written
            // with NO_VALUES starts all null.
            val v = if (i < values.count) values[i] else null
            columns[i].set(index, if (v === undefined) null else v)
        }
        return appendKey(key)
    }

    private fun store(index: Long, values: IMeasureValues) {
        for (i in columns.indices) {
            if (i >= values.count) break
            val v = values[i]
            // undefined leaves the stored value unchanged: values [5, undefined] write column 0
            // only.
            if (v !== undefined) columns[i].set(index, v)
        }
    }

    private fun checkIndex(index: Long) {
        if (index < 0 || index >= count) throw IndexOutOfBoundsException("row $index of $count")
    }

    private class RowKey(val values: IntArray) {
        /**
         * Hash is computed once; the array must not change while it is a key in keyIndexes.
         */
        private val hash = values.contentHashCode()
        override fun hashCode(): Int = hash
        /**
         * Compares contents, since IntArray equality is by identity.
         */
        override fun equals(other: Any?): Boolean = other is RowKey && other.values.contentEquals(values)
    }

    private class Column(val id: String) {
        val segments = ArrayList<Array<Any?>>()
        val dirty = HashSet<Int>()

        fun get(index: Long): Any? {
            val s = (index shr SEGMENT_BITS).toInt()
            return if (s < segments.size) segments[s][(index and SEGMENT_MASK).toInt()] else null
        }

        fun set(index: Long, value: Any?) {
            val s = (index shr SEGMENT_BITS).toInt()
            // Allocates any missing segments up to s and marks s dirty for the next flush.
            segment(s)[(index and SEGMENT_MASK).toInt()] = value
            dirty.add(s)
        }

        fun segment(s: Int): Array<Any?> {
            while (segments.size <= s) segments.add(arrayOfNulls(SEGMENT_SIZE))
            return segments[s]
        }
    }

    private class LongArrayQueryBitmap(private val words: LongArray) : IQueryBitmap, IIndexScanner {
        /**
         * Index is a word index; past the end reads as 0, an empty word.
         */
        override fun get(index: Long): Long = if (index < words.size) words[index.toInt()] else 0L

        override val indexScanner: IIndexScanner
            get() = this

        override fun afterValueIsZero(start: Long): Boolean {
            for (i in start.toInt() until words.size) if (words[i] != 0L) return false
            return true
        }

        override fun isEmptyValue(index: Long): Boolean = get(index) == 0L

        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
            var n = 0L
            // Words past the end count as empty, so this can reach maxEmptyCount beyond the array.
            while (n < maxEmptyCount && isEmptyValue(index + n)) n++
            return n
        }

        override fun getNextValidCount(index: Long, maxValidCount: Long): Long {
            var n = 0L
            while (index + n < words.size && !isEmptyValue(index + n)) n++
            return n
        }
    }

    companion object {
        private const val KEYS_FILE = "keys.dat"
        private const val SEGMENT_BITS = 16
        private const val SEGMENT_SIZE = 1 shl SEGMENT_BITS
        /**
         * index shr 16 is the segment and index and the mask the slot: row 70000 is segment 1,
         * slot 4464.
         */
        private const val SEGMENT_MASK = (SEGMENT_SIZE - 1).toLong()
        private val encoding = Encoding()
        private val NO_VALUES = StaticMeasureValueCollection(0)

        private fun defaultPosition(cube: Cube, dimensionPosition: Int): Int = cube.dimensions[dimensionPosition].defaultMember?.position ?: 0

        private fun writeAtomically(file: File, write: (DataOutputStream) -> Unit) =
            FileTools.writeAtomically(file) { DataOutputStream(BufferedOutputStream(it)).use(write) }

        private fun writeSegment(out: DataOutputStream, values: Array<Any?>, size: Int) {
            // Each segment file starts with its row count, then that many encoded values.
            out.writeInt(size)
            for (i in 0 until size) encoding.write(out, values[i])
        }

        private fun readSegment(input: DataInputStream, target: Array<Any?>) {
            // Fills target from slot 0; slots past the stored count keep their values.
            for (i in 0 until input.readInt()) target[i] = encoding.read(input)
        }
    }
}
