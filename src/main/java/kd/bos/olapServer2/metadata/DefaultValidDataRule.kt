package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * Valid data is data whose key, on every filtered dimension, is one of the listed members.
 */
class DefaultValidDataRule(xId: Int, name: String, val validSets: Array<ValidSet>) : ValidDataRule(xId, name) {
    class ValidSet(val filterItems: Array<DimensionFilter>)
}
