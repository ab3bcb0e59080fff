package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class ValidDataRuleCollection(items: Array<ValidDataRule>, private val cubeName: String) : ArrayMetadataCollection<ValidDataRule>(items) {

    var validDataRuleResourceVersion: Long = 0L

    override fun getParentName(): String {
        return "Cube[$cubeName]"
    }

    /**
     * Accepts a key when, on each dimension the rules filter, its member is one of the listed ones;
     * filters on the same dimension are merged. Always true without filters.
     */
    val validFilter: IDimensionKeysFilter by lazy {
        val map = HashMap<Int, HashSet<Int>>()
        for (rule in this) {
            if (rule is DefaultValidDataRule) {
                rule.validSets.forEach { set ->
                    set.filterItems.forEach { f -> map.getOrPut(f.dimension.position) { HashSet() }.addAll(f.members.map { it.position }) }
                }
            }
        }
        if (map.isEmpty()) AlwaysTrueDimensionKeysFilter else object : IDimensionKeysFilter {
            private val checks = map.entries.map { Pair(it.key, it.value) }
            override fun match(key: IDimensionKeys): Boolean = checks.all { (position, members) -> members.contains(key[position]) }
        }
    }
}
