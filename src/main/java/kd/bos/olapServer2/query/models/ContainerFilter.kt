/*
 * Keeps children in insertion order behind a read-only List, with add as the only way to append;
 * toString joins them, so two children print as (a and b).
 */
package kd.bos.olapServer2.query.models

/**
 * A filter made of an ordered list of child filters.
 */
abstract class ContainerFilter : Filter() {
    private val _children = mutableListOf<Filter>()

    val children: List<Filter>
        get() = _children

    val hasChildren: Boolean
        get() = _children.isNotEmpty()

    val size: Int
        get() = _children.size

    fun add(filter: Filter) {
        _children.add(filter)
    }

    protected abstract val operatorName: String

    override fun toString(): String {
        return _children.joinToString(" $operatorName ", "(", ")")
    }
}
