/*
 * Stores a set of discrete points, each holding one member per scope dimension, as integer indexes
 * in a DiscretePointBitMap. Each member becomes a fixed number (builder fixedNumber or Member
 * position). These numbers are placed by cube dimension position and packed by a LongConverter.
 * put and read add points, remove deletes them (with "*" wildcards), iteration unpacks them back
 * into member arrays, and test checks an IDimensionKeys array against the same packing. save and
 * read use a compact int format of member xIds, which read maps back through an xIdMap that exists
 * only during the read. TD/TM must be DimensionBuilder/MemberBuilder or Dimension/Member; other
 * types throw NotSupportedException.
 */
package kd.bos.olapServer2.metadata

import java.math.BigInteger
import java.util.function.Predicate
import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IntHashMap
import kd.bos.olapServer2.collections.IntHashSet
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayByteBuffer
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.tools.Res

/**
 * 离散点集合的可变实现类
 */
internal class MutableDiscretePointScope<TD, TM>(internal val dimensions: Array<TD>,
                                                 private val dimensionCount: Int,
                                                 scopeName: String) : Iterable<Array<TM>>,
    Predicate<IDimensionKeys> {
    /**
     * Each stored point is one index in this bitmap, produced by rowKeyToInt or
     * fixedNumbersToBitMapIndex.
     */
    private val discretePointBitMap = DiscretePointBitMap()

    /**
     * Maps a cube dimension position to that dimension's index in dimensions, or -1 when the
     * position is not in this scope; every scope dimension's position must be below
     * dimensionCount.
     */
    private val dimensionsMappingIndex = IntArray(dimensionCount) { -1 }
    private val longConverter: LongConverter
    /**
     * Maps a member xId to its fixed number; initXIdMap sets it at the start of read, clearXIdMap
     * drops it at the end, and addPoint requires it to be set.
     */
    private var xIdMap: IntHashMap<Int>? = null

    init {
        for (index in dimensions.indices) {
            this.dimensionsMappingIndex[this.getPosition(dimensions[index])] = index
        }
        // Each scope dimension gets the range [0, max position], e.g. a Dimension with
        // nextUnusedPosition 5 gives [0, 4]; positions outside the scope get intArrayOf(0).
        val dimensionInfo = Array(this.dimensionCount) {
            val realIndex = this.dimensionsMappingIndex[it]
            if (realIndex != -1) intArrayOf(0, this.getMemberMaxPosition(dimensions[realIndex])) else intArrayOf(0)
        }
        this.longConverter = LongConverter(dimensionInfo)
        // Bitmap indexes are Ints, so the largest packed value must fit in Int; otherwise
        // construction fails with an exception naming the scope.
        if (this.longConverter.maxValue > BigInteger.valueOf(Int.MAX_VALUE.toLong())) {
            throw Res.getRuntimeException(Res.DiscretePointScopeException_1, scopeName)
        }
    }


    /** 将维度成员用逗号分隔的字符串转换为行键，向集合中添加一个点 */
    fun put(key: String) {
        // The string needs exactly one name per scope dimension, in dimensions order; a wrong
        // count fails the require, and a name that yields null fails requireNoNulls in
        // createMemberArray.
        val rowKey = this.stringToRowKey(key)
        this.put(rowKey)
    }

    private fun createMemberArray(size: Int, init: (Int) -> TM): Array<TM> {
        // The element type is chosen from the first dimension only; every element is checked
        // non-null before the unchecked cast back to Array<TM>.
        return if (this.dimensions[0] is DimensionBuilder) {
            @Suppress("UNCHECKED_CAST") val temp = Array(size) {
                init(it) as MemberBuilder?
            }
            temp.requireNoNulls() as Array<TM>
        } else if (this.dimensions[0] is Dimension) {
            @Suppress("UNCHECKED_CAST") val temp = Array(size) {
                init(it) as Member?
            }
            temp.requireNoNulls() as Array<TM>
        } else throw NotSupportedException()
    }

    /** 将维度成员用逗号分隔的字符串转换为行键 */
    private fun stringToRowKey(key: String): Array<TM> {
        val members = key.split(",")
        require(members.size == this.dimensions.size)
        return this.createMemberArray(this.dimensions.size) {
            this.getMemberByName(this.dimensions[it], members[it])
        }
    }


    fun put(key: Array<TM>) {
        this.put(this.rowKeyToInt(key))
    }

    private fun put(index: Int) {
        discretePointBitMap.add(index)
    }


    private fun rowKeyToInt(key: Array<TM>): Int {
        // toRowKey puts each member's fixed number at its dimension position, and the converter
        // packs that array into the bitmap index.
        val intArray = this.toRowKey(key)
        return longConverter.toX(intArray).toInt()
    }

    private fun toRowKey(key: Array<TM>): IntArray {
        // Slots of dimensions outside the scope stay -1.
        val intArray = IntArray(this.dimensionCount) { -1 }
        this.dimensions.forEachIndexed { index, dim ->
            intArray[this.getPosition(dim)] = this.getFixedNumber(key[index])
        }
        return intArray
    }

    private fun fixedNumbersToBitMapIndex(key: IntArray, cachedRowKey: IntArray): Int {
        // Same packing as rowKeyToInt, but from fixed numbers already in scope order; cachedRowKey
        // is reused across calls, so only scope slots are overwritten and the other slots keep -1.
        this.dimensions.forEachIndexed { index, dim ->
            cachedRowKey[this.getPosition(dim)] = key[index]
        }
        return this.longConverter.toX(cachedRowKey).toInt()
    }


    /** 将维度成员用逗号分隔的字符串转固定序号集合，从集合中移除点 */
    fun remove(key: String) {
        // The iterator fills rowKey in place, and after each next() the loop reads the current
        // combination from it. E.g. "a,*" over a second dimension with max position 2 removes
        // (a,0), (a,1) and (a,2).
        val rowKey = IntArray(this.dimensions.size)
        val iteratorKeys = this.scanKeyWildcards(key, rowKey)
        val cachedRowKey = IntArray(this.dimensionCount) { -1 }
        while (iteratorKeys.next()) {
            this.remove(this.fixedNumbersToBitMapIndex(rowKey, cachedRowKey))
        }
    }

    /** 支持通配符"*"，将维度成员用逗号分隔的字符串转固定序号集合 */
    private fun scanKeyWildcards(key: String, rowKey: IntArray): IIterator {
        val members = key.split(",")
        require(members.size == this.dimensions.size)
        val builder = IntArraySequenceBuilder(rowKey)
        this.dimensions.forEachIndexed { index, dim ->
            val memberName = members[index]
            if (memberName == "*") {
                // "*" covers every position from 0 to the dimension's max position.
                builder.setRangeValue(index, 0, this.getMemberMaxPosition(dim))
            } else {
                // A name that yields null reaches getFixedNumber and ends in
                // NotSupportedException.
                val member = this.getMemberByName(this.dimensions[index], memberName)
                builder.setFixedValue(index, this.getFixedNumber(member))
            }
        }
        return builder.build()
    }


    fun remove(key: Array<TM>) {
        this.remove(this.rowKeyToInt(key))
    }


    private fun remove(index: Int) {
        discretePointBitMap.remove(index)
    }


    /** 从自定义序列化过的字节流里构建离散点集合实例 */
    fun read(zipData: ByteArray) {
        this.read(IntArrayByteBuffer(zipData))
    }

    private fun read(zipData: IntArrayByteBuffer) {
        // Empty input leaves the scope unchanged. The layout is the mapping table (dimensions.size
        // ints), then the row count, then for each row its column count followed by that many
        // xIds.
        if (zipData.isEmpty) return
        this.initXIdMap()
        var index = this.dimensions.size
        val zipDimensionMappingIndex = zipData.copyOfRange(0, index)
        val rowCount = zipData[index]
        ++index
        repeat(rowCount) {
            val columnCount = zipData[index]
            ++index
            this.addPoint(zipDimensionMappingIndex, zipData, index, columnCount)
            index += columnCount
        }
        this.clearXIdMap()

        // runOptimize runs once, after all points have been added.
        this.discretePointBitMap.runOptimize()
    }

    private fun clearXIdMap() {
        this.xIdMap = null
    }

    private fun initXIdMap() {
        // One map serves all dimensions, keyed by xId alone; the capacity is the sum of (max
        // position + 1) over the scope dimensions. The values match getFixedNumber: fixedNumber
        // for builders and position for Dimension members.
        val memberCount = this.dimensions.sumOf { this.getMemberMaxPosition(it) + 1 }
        val realXIdMap = IntHashMap<Int>(memberCount)
        for (dim in this.dimensions) {
            if (dim is DimensionBuilder) {
                for (member in dim.members) {
                    realXIdMap[member.x.id] = member.fixedNumber
                }
            } else if (dim is Dimension) {
                for (member in dim.members) {
                    realXIdMap[member.xId] = member.position
                }
            } else {
                throw NotSupportedException()
            }
        }
        this.xIdMap = realXIdMap
    }

    private fun addPoint(zipDimensionMappingIndex: IntArray, zipData: IntArrayByteBuffer, start: Int, len: Int) {
        val dimNum = zipDimensionMappingIndex.size
        // The last mapping entry names the dimension stored in the last column. lastIndex is its
        // cube position, the only slot that changes for the row's extra values.
        val lastIndex = this.getPosition(this.dimensions[zipDimensionMappingIndex.last()])
        val xIdToFixedMemberMap = this.xIdMap
        require(xIdToFixedMemberMap != null)
        // The first dimNum values of a row form one full point in saved column order; an xId not
        // found in xIdMap throws.
        val rowKey = IntArray(dimNum) {
            xIdToFixedMemberMap[zipData[start + it]] ?: throwNotExistXId(zipData[start + it])
        }
        val cachedRowKey = IntArray(this.dimensionCount) { -1 }
        // 按映射表把存在末列的成员移回其原维度位置
        for (index in 0 until dimNum - 1) {
            if (zipDimensionMappingIndex[index] != index) {
                val lastMember = rowKey[dimNum - 1]
                for (shiftIndex in dimNum - 2 downTo index) rowKey[shiftIndex + 1] = rowKey[shiftIndex]
                rowKey[index] = lastMember
                break
            }
        }
        this.put(this.fixedNumbersToBitMapIndex(rowKey, cachedRowKey))
        // Values after the first dimNum are more members of the last-column dimension with the
        // same prefix; each replaces only that slot in cachedRowKey, then the point is packed and
        // added.
        for (index in dimNum until len) {
            val zipDataIndex = start + index
            cachedRowKey[lastIndex] = xIdToFixedMemberMap[zipData[zipDataIndex]]
                ?: throwNotExistXId(zipData[zipDataIndex])
            this.put(longConverter.toX(cachedRowKey).toInt())
        }
    }

    /**
     * Declared to return Int so it can stand on the right of ?:; it always throws.
     */
    private fun throwNotExistXId(xid: Int): Int {
        throw RuntimeException("member xId $xid is not exist！")
    }


    /** 将已构建的离散点集合实例序列化成字节流 */
    fun save(): ByteArray {
        // parseBitMapData returns the column mapping table and one xId array per point, in
        // dimensions order.
        val (zipDataMappingTable, data) = this.parseBitMapData()
        return buildSaveData(zipDataMappingTable, data)
    }

    private fun buildSaveData(zipDataMappingTable: IntArray, data: List<IntArray>): ByteArray {
        // Groups points whose xIds agree on every column except mostMemberIndex; LinkedHashMap
        // keeps groups in first-seen order. Example: points (a,x), (a,y), (b,x) tie at two
        // distinct xIds per dimension, so mostMemberIndex is 0 and the table is [1,0]. The groups
        // are x→[x,a,b] and y→[y,a], giving rowCount 2, elementCount 5 and (2+1+2+5)*4 = 40 bytes:
        // 1,0,2,3,x,a,b,2,y,a.
        val map = LinkedHashMap<PrefixKey, MutableList<Int>>()
        var elementCount = 0

        if (data.isNotEmpty()) {

            val mostMemberIndex = zipDataMappingTable.last()
            for (xIds in data) {
                val key = toKey(xIds, mostMemberIndex)

                var zipXIds: MutableList<Int>? = map[key]
                if (zipXIds == null) {
                    // A new group first stores its prefix, which is every xId except the one at
                    // mostMemberIndex, and counts each in elementCount.
                    zipXIds = ArrayList<Int>(this.dimensions.size)
                    for (i in xIds.indices) {
                        val xId = xIds[i]
                        if (i != mostMemberIndex) {
                            zipXIds.add(xId)
                            ++elementCount
                        }
                    }
                    map[key] = zipXIds
                }

                // Every point, whether or not it opened a new group, appends its mostMemberIndex
                // xId to the group.
                ++elementCount
                zipXIds.add(xIds[mostMemberIndex])
            }
        }

        val rowCount = map.keys.size
        // Four bytes per int: the mapping table, the row count, one length per group and all
        // stored xIds. With no points, only the table and a zero row count are written.
        val bytes = ByteArray((zipDataMappingTable.size + 1 + rowCount + elementCount) * 4)
        val zipData = IntArrayByteBuffer(bytes)
        var i = 0

        for (zipMappingIndex in zipDataMappingTable) {
            zipData[i] = zipMappingIndex
            ++i
        }

        zipData[i] = rowCount
        ++i

        for (value in map.values) {
            zipData[i] = value.size
            ++i


            for (number in value) {
                zipData[i] = number
                ++i
            }
        }

        return bytes
    }

    /**
     * Equality and hash skip the column at mostMemberIndex, so points that differ only there share
     * a group; the hash applies the 31*h step over the remaining values. The array passed in is
     * kept, not copied.
     */
    private class PrefixKey(private val key: IntArray, private val mostMemberIndex: Int) {
        override fun equals(other: Any?): Boolean {
            return if (other is PrefixKey && other.key.size == key.size) {
                for (i in key.indices) {
                    if (i != this.mostMemberIndex && this.key[i] != other.key[i]) return false
                }
                true
            } else false
        }

        override fun hashCode(): Int {
            var h = 1
            for (index in key.indices) {
                if (index == this.mostMemberIndex) continue
                h = 31 * h + key[index]
            }
            return h
        }
    }

    private fun toKey(xIds: IntArray, mostMemberIndex: Int): PrefixKey {
        return PrefixKey(xIds, mostMemberIndex)
    }

    private fun parseBitMapData(): Pair<IntArray, List<IntArray>> {
        val pointDimensionSize = this.dimensions.size
        // One set of distinct xIds per scope dimension, used only to find the dimension with the
        // most distinct members.
        val dimensionMemberTable = Array(pointDimensionSize) { IntHashSet() }
        val data = ArrayList<IntArray>()
        for (point in this) {
            val destination = ArrayList<Int>(point.size)
            point.forEachIndexed { index, member ->
                val xid = this.getXId(member)
                dimensionMemberTable[index].add(xid)
                destination.add(xid)
            }
            val xIds = destination.toIntArray()
            data.add(xIds)
        }
        val zipDataMappingTable = getZipDataMappingTable(dimensionMemberTable)
        return Pair(zipDataMappingTable, data)
    }

    private fun getZipDataMappingTable(dimensionMemberMappingNum: Array<IntHashSet>): IntArray {
        var maxIndex = 0
        // Ties keep the earlier dimension because the comparison is strict; with no points every
        // set is empty, so dimension 0 is chosen.
        for (dimIndex in 1 until dimensionMemberMappingNum.size) {
            val compareValue = dimensionMemberMappingNum[dimIndex].size
            if (compareValue > dimensionMemberMappingNum[maxIndex].size) maxIndex = dimIndex
        }
        // Gives the saved column order: dimensions before maxIndex stay in place, later ones move
        // left by one, and maxIndex goes last. E.g. three dimensions with maxIndex 0 give [1,2,0].
        return IntArray(this.dimensions.size) {
            if (it < maxIndex) it else if (it < this.dimensions.size - 1) it + 1 else maxIndex
        }
    }


    override fun iterator(): Iterator<Array<TM>> {
        // Lazily decodes each set bit with toY into a position-indexed array; each scope dimension
        // reads its fixed number from its own position, and a new member array is yielded per
        // point.
        return iterator {
            for (point in discretePointBitMap) {
                val rowKey = longConverter.toY(point.toInt())
                val members = this@MutableDiscretePointScope.createMemberArray(this@MutableDiscretePointScope.dimensions.size) {
                    val dim = this@MutableDiscretePointScope.dimensions[it]
                    this@MutableDiscretePointScope.getMemberByFixedNumber(dim, rowKey[this@MutableDiscretePointScope.getPosition(dim)])
                }
                yield(members)
            }
        }
    }

    private fun getMemberByName(dim: TD, name: String): TM {
        return if (dim is DimensionBuilder) {
            // buildNameIndexes is called on a builder before every name lookup.
            dim.members.buildNameIndexes()
            @Suppress("UNCHECKED_CAST")
            dim.members[name] as TM
        } else if (dim is Dimension) {
            @Suppress("UNCHECKED_CAST")
            dim.members[name] as TM
        } else throw NotSupportedException()
    }

    internal fun getPosition(dim: TD): Int {
        return if (dim is DimensionBuilder) {
            dim.position
        } else if (dim is Dimension) {
            dim.position
        } else throw NotSupportedException()
    }

    private fun getMemberMaxPosition(dim: TD): Int {
        // For a builder the max is member count minus one; for a Dimension it is
        // nextUnusedPosition minus one. This value sets the converter range and the "*" expansion.
        return if (dim is DimensionBuilder) {
            dim.members.size - 1
        } else if (dim is Dimension) {
            dim.members.nextUnusedPosition - 1
        } else throw NotSupportedException()
    }

    internal fun getMemberByFixedNumber(dim: TD, fixedNumber: Int): TM {
        return if (dim is DimensionBuilder) {
            @Suppress("UNCHECKED_CAST")
            dim.members[fixedNumber] as TM
        } else if (dim is Dimension) {
            @Suppress("UNCHECKED_CAST")
            dim.members[fixedNumber] as TM
        } else throw NotSupportedException()
    }

    private fun getFixedNumber(member: TM): Int {
        // The result is the digit used in the packed index. A null member falls through to
        // NotSupportedException.
        return if (member is MemberBuilder) {
            member.fixedNumber
        } else if (member is Member) {
            member.position
        } else throw NotSupportedException()
    }


    private fun getXId(member: TM): Int {
        // save writes this xId, and read maps it back through xIdMap.
        return if (member is MemberBuilder) {
            member.x.id
        } else if (member is Member) {
            member.xId
        } else throw NotSupportedException()
    }

    override fun test(key: IDimensionKeys): Boolean {
        // key.array must be indexed by cube dimension position, like the arrays from toRowKey, so
        // that the same packed index is tested.
        return this.discretePointBitMap.test(this.longConverter.toX(key.array).toInt())
    }
}
