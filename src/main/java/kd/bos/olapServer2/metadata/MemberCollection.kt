/*
 * Holds a dimension's members in an array where each member's position equals its fixed number,
 * keeping deleted members in place as gaps. The constructor checks that layout, counts live
 * members and builds a GUID index, while the name index comes from the companion helper. Indexed
 * access, iteration, name listing and GUID lookup see only live members; getMemberByFixedNumber
 * and iteratorWithDeleted also reach deleted ones.
 */
package kd.bos.olapServer2.metadata

import java.util.HashMap
import java.util.UUID

import kd.bos.olapServer2.tools.Res

/**
 * 维度成员集合。
 */
class MemberCollection(members: Array<Member>, parent: Dimension) : ArrayMetadataCollection<Member>(members, buildNamedMap(members)) {
    /**
     * Changed only by resetDimension and read by getParentName for messages.
     */
    private var parent: Dimension
    /**
     * Filled in init through the overriding iterator, so it holds live members only, and a deleted
     * member's GUID is not found by get(uuid) or tryGet.
     */
    private val uuid2MemberMap: HashMap<UUID, Member>

    /**
     * 真实的数量。
     */
    val realCount: Int

    /**
     * 构造维度成员集合。
     * @param members 成员清单。
     * @param parent 所属维度。
     */
    init {
        this.parent = parent
        this.uuid2MemberMap = HashMap(members.size)
        var count = 0
        for (i in members.indices) {
            val member = members[i]
            // Each member's position must equal its originalFixedNumber, which is what lets
            // getMemberByFixedNumber index the array directly.
            if (member.originalFixedNumber != i) {
                throw IllegalArgumentException("member[" + i + "].originalFixedNumber = " + member.originalFixedNumber)
            }
            if (!member.isDeleted) count++
        }
        realCount = count
        // put returns the previous entry for a GUID, so the first live member whose GUID is
        // already mapped stops the scan and is reported.
        val dup: Member? = asSequence().firstOrNull { member: Member ->
            uuid2MemberMap.put(
                member.globalID,
                member
            ) != null
        }
        if (dup != null) {
            throw Res.getRuntimeException(Res.MemberCollectionException_1, dup.name, dup.globalID)
        }
    }

    /**
     * 获取下一个未使用的位置。
     * 如果集合中有已删除的数据，则可能会出现飞洞。
     * @return 下一个未使用的位置。
     */
    val nextUnusedPosition: Int get() {
        // This is not realCount: with 5 members of which 2 are deleted, realCount is 3 while this
        // returns the inherited count.
        return count
    }

    @Deprecated("语义不明确", ReplaceWith("realCount or nextUnusedPosition"))
    override val count: Int
        /**
         * 清单的包保留`Length`。
         */
        get() {
            return super.count
        }

    override operator fun get(index: Int): Member {
        val m: Member = super.get(index)
        // Deleted slots keep their position but must not be read through the plain indexer.
        if (m.isDeleted) {
            throw RuntimeException("Accidental access to deleted member: " + m.name + "[" + m.originalFixedNumber + "]. ")
        }
        return m
    }

    /**
     * 按固定号获取维度成员（含已删除的成员）。
     * @param fixedNumber 成员的固定号。
     */
    fun getMemberByFixedNumber(fixedNumber: Int): Member {
        // Unlike get(index), this does no deleted check.
        return super.get(fixedNumber)
    }

    /**
     * 按ID获取维度成员。
     * @param uuid 成员的GUID。
     */
    operator fun get(uuid: UUID): Member {
        return uuid2MemberMap.get(uuid)
            ?: throw Res.getRuntimeException(Res.MemberCollectionException_2, uuid)
    }

    fun tryGet(uuid: UUID): Member? {
        return uuid2MemberMap.get(uuid)
    }

    protected override fun getParentName(): String {
        return "Dimension[" + parent.name + "]"
    }

    override fun iterator(): Iterator<Member> {
        val items = elements
        return object : Iterator<Member> {
            var i: Int = 0
            override fun hasNext(): Boolean {
                // Deleted slots are skipped by advancing i here, so next() relies on hasNext()
                // having run first.
                while (i < items.size) {
                    if (!items[i].isDeleted) {
                        return true
                    }
                    i++
                }
                return false
            }

            override fun next(): Member {
                return items[i++]
            }
        }
    }

    /**
     * 迭代器(含已删除的成员)。
     * @return 用于循环访问集合的元素的枚举数。
     */
    fun iteratorWithDeleted(): Iterator<Member> {
        return elements.iterator()
    }

    override fun getNames(): Iterator<String> {
        return sequence<String> {
            for (item in elements) {
                if (!item.isDeleted) yield(item.name)
            }
        }.iterator()
    }

    /**
     * 重置所属维度（含已删除的成员）。
     * @param dimension 新的所属维度。
     * @return 返回MemberCollection。
     */
    fun resetDimension(dimension: Dimension): MemberCollection {
        // Every member is updated, deleted ones included, and this is returned for chaining.
        parent = dimension
        for (member in elements) {
            member.resetDimension(dimension)
        }
        return this
    }

    companion object {
        /**
         * Deleted members are left out, so names resolve only to live members.
         */
        private fun buildNamedMap(members: Array<Member>): NamedMap<Member> {
            val map: NamedMap<Member> = NamedMap(members.size)
            for (member in members) {
                if (!member.isDeleted) {
                    map.add(member)
                }
            }
            return map
        }
    }
}
