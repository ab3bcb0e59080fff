package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Matches when every child matches; with no children it matches everything.
 */
class AndFilter : ContainerFilter() {
    override val operatorName: String
        get() = "and"

    override fun match(keys: IDimensionKeys): Boolean {
        return children.all { it.match(keys) }
    }
}
