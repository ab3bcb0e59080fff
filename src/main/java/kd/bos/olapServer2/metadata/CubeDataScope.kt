/*
 * Declares a named metadata scope that also serves as a predicate over dimension keys, with an
 * enabled flag and per-dimension membership queries.
 */
package kd.bos.olapServer2.metadata

import java.util.function.Predicate

import kd.bos.olapServer2.dataEntities.IDimensionKeys

abstract class CubeDataScope constructor(xId: Int, name: String) : NamedMetadata(xId, name), Predicate<IDimensionKeys> {
    constructor() : this(-1, "")

    abstract val enabled: Boolean

    abstract fun containsMember(dimension: Dimension, member: Member): Boolean

    abstract fun containsDimension(dimension: Dimension): Boolean
}
