package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Filter over cell keys; true means the key is accepted.
 */
interface IDimensionKeysFilter {
    fun match(key: IDimensionKeys): Boolean
}

object AlwaysTrueDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = true
}

object AlwaysFalseDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = false
}

internal class NotStoredFilter(private val filter: StoredFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = !filter.match(key)
}

/**
 * Logical AND; an AlwaysTrue side gives the other side, an AlwaysFalse side gives AlwaysFalse.
 */
fun and(a: IDimensionKeysFilter, b: IDimensionKeysFilter): IDimensionKeysFilter = when {
    a === AlwaysFalseDimensionKeysFilter || b === AlwaysFalseDimensionKeysFilter -> AlwaysFalseDimensionKeysFilter
    a === AlwaysTrueDimensionKeysFilter -> b
    b === AlwaysTrueDimensionKeysFilter -> a
    else -> object : IDimensionKeysFilter {
        override fun match(key: IDimensionKeys): Boolean = a.match(key) && b.match(key)
    }
}
