/*
 * Accepts every key, and prints as Full in filter text.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Matches everything.
 */
class FullFilter : Filter() {
    override fun match(keys: IDimensionKeys): Boolean = true

    override fun toString(): String = "Full"
}
