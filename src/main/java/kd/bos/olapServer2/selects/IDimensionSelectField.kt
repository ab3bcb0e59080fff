package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension

/**
 * The member of one dimension; current is the member's name and currentPosition its position.
 */
interface IDimensionSelectField : ISelectField {
    val dimension: Dimension
    val currentPosition: Int
}
