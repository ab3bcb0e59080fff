package kd.bos.olapServer2.dataSources

/**
 * An aggregation over several axes.
 */
class MultiDimensionAggExpression : IExpressionItem {
    var axes: MutableList<AggAxis> = ArrayList()

    fun addAxis(axis: AggAxis) {
        axes.add(axis)
    }
}
