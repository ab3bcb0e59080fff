package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Matches when any child matches. With no children it constrains nothing, as FilterNode and
 * MatchBitmapFactory treat it.
 */
class OrFilter : ContainerFilter() {
    override val operatorName: String
        get() = "or"

    override fun match(keys: IDimensionKeys): Boolean {
        return !hasChildren || children.any { it.match(keys) }
    }
}
