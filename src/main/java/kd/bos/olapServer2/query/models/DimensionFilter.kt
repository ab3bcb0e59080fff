/*
 * Members are held in insertion order until freeze copies their positions into a BitSet and wraps
 * the set as unmodifiable. After that, match tests the BitSet instead of scanning the members.
 */
package kd.bos.olapServer2.query.models

import java.util.BitSet
import java.util.Collections
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * Matches keys whose member of the dimension is one of members. After freeze() the members can no
 * longer change.
 */
class DimensionFilter(val dimension: Dimension) : Filter() {
    private var _members: MutableSet<Member> = LinkedHashSet()
    private var frozenPositions: BitSet? = null

    val members: MutableSet<Member>
        get() = _members

    fun freeze() {
        // A second call does nothing because the positions are already built.
        if (frozenPositions == null) {
            frozenPositions = BitSet().also { bits -> _members.forEach { bits.set(it.position) } }
            _members = Collections.unmodifiableSet(_members)
        }
    }

    fun cloneWithoutFrozen(): DimensionFilter {
        // The copy is unfrozen and gets its own set.
        return DimensionFilter(dimension).also { it.members.addAll(_members) }
    }

    override fun match(keys: IDimensionKeys): Boolean {
        val position = keys[dimension.position]
        // A negative key position never matches. Before freeze, each call scans the members.
        return position >= 0 && (frozenPositions?.get(position) ?: _members.any { it.position == position })
    }

    override fun toString(): String {
        return _members.joinToString(", ", "${dimension.name} in (", ")") { it.name }
    }
}
