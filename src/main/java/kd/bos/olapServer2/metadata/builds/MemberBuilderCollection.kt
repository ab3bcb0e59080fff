/*
 * Keeps a dimension's member builders in their XObject list, with an optional name index that is
 * built on demand and dropped whenever the list changes. Name lookups try the index first and then
 * fall back to the base class's case-insensitive scan, and deleted members are skipped on both
 * paths. The fixed-number methods renumber the members before build turns each one into a Member.
 * endBuild then walks the built collection and sets each member's aggregation shield rule and
 * calculation expression, both of which need the whole cube.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.NamedMap
import kd.bos.olapServer2.metadata.xBuilds.XMember
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

/**
 * The members of a dimension. Deleted members keep their slot but are never found by name.
 */
class MemberBuilderCollection(items: XObjectList) : MetadataBuilderCollection<MemberBuilder>(items, { MemberBuilder(it) }) {
    // Null until buildNameIndexes runs, and reset to null by onChanged on add, remove, iterator
    // removal and sorting; renaming or deleting a member does not reset it.
    private var nameIndexes: NamedMap<MemberBuilder>? = null

    override val parentName: String
        get() = "Dimension[" + items.owner.getValue(DimensionBuilder.NAME_FIELD) + "]"

    fun from(source: MemberCollection) {
        for (member in source.iteratorWithDeleted()) add(MemberBuilder(member))
    }

    // Deleted members keep their name but never match, so the base tryGet and the duplicate check
    // in onAdding both ignore them.
    override fun isNamed(item: MemberBuilder, name: String): Boolean = !item.isDeleted && super.isNamed(item, name)

    override fun tryGet(name: String): MemberBuilder? {
        val found = nameIndexes?.tryGet(name)
        // The deleted and name checks catch an index entry whose member was renamed or deleted
        // after the index was built; on a miss the linear scan decides.
        if (found != null && !found.isDeleted && found.name.equals(name, true)) return found
        return super.tryGet(name)
    }

    override fun onAdding(name: String, newItem: MemberBuilder) {
        // A deleted member skips the duplicate-name check, so it may share a name with a live
        // member.
        if (!newItem.isDeleted) super.onAdding(name, newItem)
        // Runs for every added member, deleted or not.
        newItem.repairGlobalID()
    }

    override fun onChanged() {
        nameIndexes = null
    }

    /**
     * Builds the name index once; it is dropped when the collection changes.
     */
    fun buildNameIndexes() {
        if (nameIndexes == null) nameIndexes = createNameIndexes()
    }

    fun createNameIndexes(): NamedMap<MemberBuilder> {
        // Sized for all members, deleted ones included, though only live ones go in.
        val map = NamedMap<MemberBuilder>(size)
        for (member in this) if (!member.isDeleted) map.tryAdd(member)
        return map
    }

    fun repairGlobalID() = forEach { it.repairGlobalID() }

    /**
     * Gives each member without a number the next number after the largest one, in list order.
     */
    fun repairFixedNumber() {
        // Example: with fixed numbers 3, -1, 0, -1 the largest is 3, so the two unnumbered members
        // get 4 and 5 in list order; an empty collection starts at -1 + 1 = 0.
        var next = (maxOfOrNull { it.fixedNumber } ?: -1) + 1
        for (member in this) if (member.fixedNumber < 0) member.fixedNumber = next++
    }

    /**
     * Drops the deleted members and numbers the others 0..n-1 in their fixed-number order.
     */
    fun resetFixedNumber() {
        // Example: members with fixed numbers 5 (deleted), 7 and 2 become 2 → 0 and 7 → 1 after
        // the removal and sort.
        removeIf { it.isDeleted }
        sortByFixedNumber()
        forEachIndexed { i, member -> member.fixedNumber = i }
    }

    fun sortByFixedNumber() {
        // Sorts the raw XObjects, wrapping each in a MemberBuilder only to read its number;
        // onChanged then drops the name index, because the order has changed.
        items.sortBy { MemberBuilder(it).fixedNumber }
        onChanged()
    }

    fun build(dimension: Dimension): MemberCollection =
        MemberCollection(Array(size) { this[it].build(dimension) }, dimension)

    fun endBuild(cube: Cube, members: MemberCollection) {
        for (builder in this) {
            // Finds each builder's member by fixed number in the collection built from this list,
            // which build made from every member, deleted ones included.
            val member = members.getMemberByFixedNumber(builder.fixedNumber) as XMember
            if (builder.isDeleted) {
                member.resetAggShieldRule(AggShieldRule.All)
                member.resetOriginalExpression(null)
            } else {
                // A null rule name, or a null result from cube.aggRules, both give
                // AggShieldRule.All.
                member.resetAggShieldRule(builder.aggShieldRule?.let { cube.aggRules[it] } ?: AggShieldRule.All)
                member.resetOriginalExpression(builder.calcExpression?.build(member, cube.dimensions, cube.cubeDataScopes))
            }
        }
    }
}
