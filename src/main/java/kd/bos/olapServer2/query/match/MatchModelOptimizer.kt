/*
 * Rebuilds AndFilter and OrFilter nodes from their optimized children and returns new containers,
 * leaving the input tree unchanged. Filters of other kinds are returned as they are.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.EmptyFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.FullFilter
import kd.bos.olapServer2.query.models.OrFilter

/**
 * Simplifies a filter tree from the bottom up, so that a tree that matches everything or nothing
 * comes back as exactly FullFilter or EmptyFilter.
 */
class MatchModelOptimizer(private val filter: Filter) {
    fun optimize(): Filter = optimize(filter)

    private fun optimize(filter: Filter): Filter {
        return when (filter) {
            is AndFilter -> {
                val children = filter.children.map { optimize(it) }
                // One Empty child makes the whole AND Empty, and Full children are dropped because
                // they constrain nothing.
                if (children.any { it is EmptyFilter }) return EmptyFilter()
                simplify(children.filter { it !is FullFilter }, AndFilter(), FullFilter())
            }
            is OrFilter -> {
                // A childless OR matches everything, as OrFilter.match does. This check has to run
                // before mapping, or simplify would turn the childless OR into Empty.
                if (!filter.hasChildren) return FullFilter()
                val children = filter.children.map { optimize(it) }
                if (children.any { it is FullFilter }) return FullFilter()
                simplify(children.filter { it !is EmptyFilter }, OrFilter(), EmptyFilter())
            }
            else -> filter
        }
    }

    /**
     * With no children left it returns whenNone, and with one it returns that child itself, so
     * And(Full, X) gives X.
     */
    private fun simplify(children: List<Filter>, container: ContainerFilter, whenNone: Filter): Filter {
        return when (children.size) {
            0 -> whenNone
            1 -> children[0]
            else -> container.also { c -> children.forEach { c.add(it) } }
        }
    }
}
