/*
 * Rejects every key, and prints as Empty in filter text.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Matches nothing.
 */
class EmptyFilter : Filter() {
    override fun match(keys: IDimensionKeys): Boolean = false

    override fun toString(): String = "Empty"
}
