package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A computing command: its expressions, the main dimension and measure (empty for none), and the filters that
 * bound the computed data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ComputingCommandInfo {
    var expressionItems: MutableList<IExpressionItem> = ArrayList()

    var mainDimName: String = ""

    var mainMeaName: String = ""

    var filters: MutableList<DimensionFilterItem> = ArrayList()
}
