package kd.bos.olapServer2.dataSources

/**
 * One axis of a multi-dimension aggregation. With no main dimension name, the command's main dimension is used.
 */
class AggAxis {
    var expressionItems: MutableList<AggExpression> = ArrayList()

    var fixedMembers: MutableList<String> = ArrayList()

    var mainDimensionName: String? = null
}
