/*
 * Formats message templates and wraps them in exceptions. Each factory runs format on the template
 * and its arguments, then passes the text, plus a cause where one is given, to the exception's
 * constructor. The constants are the templates, named after the code that raises them, plus a few
 * description and column texts for function executors. A template's {n} indexes the vararg list,
 * so the caller's argument order must follow the numbers, not where each placeholder sits in the
 * text.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.NotSupportedException

/**
 * The message resources. Each message may hold indexed placeholders {0}, {1}, ... that the
 * exception factories fill from their arguments.
 */
object Res {
    /**
     * Replaces each {n} with String.valueOf(args[n]); a placeholder without an argument and any
     * other text stay as they are, and extra arguments are ignored.
     */
    fun format(msg: String, vararg args: Any?): String {
        // The sixteen extra chars give the arguments room to lengthen the text before the builder
        // has to resize.
        val sb = StringBuilder(msg.length + 16)
        var i = 0
        while (i < msg.length) {
            val c = msg[i]
            // A placeholder is a '{', a closing '}' after it, and a non-negative integer between
            // them that indexes args; anything else leaves the '{' as plain text.
            if (c == '{') {
                val end = msg.indexOf('}', i + 1)
                // The check end > i + 1 rejects both a missing '}', where indexOf gives -1, and an
                // empty '{}', which stays literal.
                if (end > i + 1) {
                    // toIntOrNull gives null for '{x}' or '{ 0}', so those are copied as they are,
                    // while '{-1}' parses but fails the next check.
                    val index = msg.substring(i + 1, end).toIntOrNull()
                    // An index past the arguments keeps the placeholder, so format("{0} and {1}",
                    // "a") gives "a and {1}".
                    if (index != null && index >= 0 && index < args.size) {
                        // A null argument prints as "null".
                        sb.append(args[index].toString())
                        // Scanning resumes after the '}', so replaced text is never scanned again.
                        i = end + 1
                        continue
                    }
                }
            }
            // Only the current char is copied, so after a rejected '{' the scan can still find a
            // placeholder inside it: "{{0}}" with "a" gives "{a}".
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    fun getRuntimeException(msg: String, vararg args: Any?): RuntimeException = RuntimeException(format(msg, *args))

    /**
     * The cause is kept as the exception's cause, and its own message is not added to the text.
     */
    fun getRuntimeException(msg: String, cause: Throwable, vararg args: Any?): RuntimeException =
        RuntimeException(format(msg, *args), cause)

    fun getNotSupportedException(msg: String, vararg args: Any?): NotSupportedException =
        NotSupportedException(format(msg, *args))

    fun getNullPointerException(msg: String, vararg args: Any?): NullPointerException =
        NullPointerException(format(msg, *args))

    fun getIllegalArgumentException(msg: String, vararg args: Any?): IllegalArgumentException =
        IllegalArgumentException(format(msg, *args))

    /**
     * For example, format(AbstractAggUnitDependencyContainer_1, dim, member) fills {0} with the
     * dimension and {1} with the member.
     */
    const val AbstractAggUnitDependencyContainer_1 = "维度{0}的成员{1}存在循环引用的公式。"
    const val AggComputingUnitException_1 = "不支持的聚合运算符：{0}。"
    const val AggFactorMetadataCommandException_5 = "因子{0}在成员{1}中重复。"
    /**
     * Here {1}, the dimension, comes first in the text, but the factor member is still argument 0.
     */
    const val AggFactorMetadataCommandException_9 = "维度{1}中不存在因子成员{0}。"
    const val AggOperatorsException_1 = "运算符{0}不能与运算符{1}组合。"
    const val AggShieldRuleException_1 = "黑名单中存在重复的维度：{0}。"
    const val AggShieldRuleMetadataCommandException_1 = "数据源{0}中已存在聚合屏蔽规则{1}。"
    const val AggShieldRuleMetadataCommandException_4 = "命令{0}中的元素类型有误。"
    const val AggShieldRuleMetadataCommandException_5 = "数据源{0}中不存在聚合屏蔽规则{1}。"
    const val AggShieldRuleMetadataCommandException_6 = "数据源{0}中维度{1}的成员{2}仍引用聚合屏蔽规则{3}。"
    const val AxisException_1 = "轴上没有计算单元，或没有表达式及固定成员。"
    const val CheckScopeAndExpress_1 = "表达式{0}的目标维度{1}同时出现在过滤范围中。"
    /**
     * With no placeholder, format returns the text as it is and ignores any arguments.
     */
    const val CommonException_7 = "未知的命令类型。"
    const val CommonException_10 = "当前服务版本{0}不支持该类型。"
    const val ComputingCommandExecutorException_1 = "不支持的表达式类型：{0}。"
    const val ComputingCommandExecutorException_2 = "不支持的表达式类型：{0}。"
    const val ComputingTaskBuilderException_1 = "缺少主度量。"
    const val ComputingTaskBuilderException_2 = "缺少主维度。"
    const val ComputingTaskException_1 = "计算单元{0}执行失败：{1}"
    const val CubeDataScopeBuilderException_1 = "离散点范围{0}没有维度。"
    const val CubeDataScopeBuilderException_2 = "切片范围{0}没有切片。"
    const val CubeDataScopeBuilderException_3 = "维度列表与已保存的维度列表不一致。"
    const val CubeDataScopeMetadataCommandException_1 = "数据源{0}中已存在名称为{1}的规则，全局规则不允许重名。"
    const val CubeDataScopeMetadataCommandException_2 = "命令{0}中的元素类型有误。"
    const val CubeDataScopeMetadataCommandException_3 = "数据范围{0}的切片或成员为空。"
    const val CubeDataScopeMetadataCommandException_4 = "数据范围{0}没有维度。"
    const val CubeDataScopeMetadataCommandException_5 = "数据源{0}中不存在规则{1}。"
    const val CubeDataScopeMetadataCommandException_6 = "维度{0}与维度{1}冲突。"
    const val CubeDataScopeMetadataCommandException_7 = "数据范围{0}中存在重复的成员。"
    const val CubeDataScopeMetadataCommandException_8 = "数据范围{0}中存在重复的维度{1}。"
    const val CubeDataScopeMetadataCommandException_10 = "数据源{0}中维度{1}的成员{2}仍被规则{3}引用。"
    const val CubeDataScopeMetadataCommandException_11 = "命令{0}中的元素不是离散点范围元素。"
    const val CubeDataScopeParam_1 = "数据范围名称"
    /**
     * Argument 0 is the partition count and argument 1 is its upper limit.
     */
    const val CubeException_1 = "分区数{0}超过上限{1}。"
    const val CubeWorkspaceNullException_1 = "没有选择数据源。"
    /**
     * This entry and the next ones have no placeholders: they are a function description and its
     * result column titles.
     */
    const val CubeZipInfoFunctionExecutorDescription = "获取数据源的压缩信息。"
    const val CubeZipInfoFunctionExecutorResult_1 = "已压缩的行数"
    const val CubeZipInfoFunctionExecutorResult_2 = "总行数"
    const val CubeZipInfoFunctionExecutorResult_3 = "未压缩的段数"
    const val CubeZipInfoFunctionExecutorResult_4 = "压缩率"
    const val CubeDataScopeFunctionExecutorDescription = "获取数据源的数据范围规则。"
    const val AggShieldRuleFunctionExecutorDescription = "获取数据源的聚合屏蔽规则。"
    const val DefaultValidDataRuleFunctionExecutorDescription = "获取数据源的默认有效数据规则。"
    const val FactorFunctionExecutorDescription = "获取成员的聚合因子。"
    const val FactorFunctionExecutorParam_1 = "成员路径，格式为 维度.成员"
    const val FactorFunctionExecutorException_2 = "路径不能为空。"
    /**
     * Argument 0 is the dimension name and argument 1 is the cube, though the cube is named first
     * in the text.
     */
    const val DimensionMetadataCommandException_1 = "数据源{1}中已存在名称为{0}的维度。"
    const val DiscretePointScopeException_1 = "离散点范围{0}的点空间超过上限。"
    const val ExpressionMetadataContainerException_2 = "成员{0}没有表达式。"
    /**
     * As in the entry for dimensions, argument 0 is the measure and argument 1 is the cube.
     */
    const val MeasureMetadataCommandException_1 = "数据源{1}中已存在度量{0}。"
    const val MeasureMetadataCommandException_4 = "数据源{0}已有数据，不能添加度量{1}。"
    const val MemberCollectionException_1 = "成员{0}重复（{1}）。"
    const val MemberCollectionException_2 = "不存在标识为{0}的成员。"
    const val MemberMetadataCommandException_1 = "元素类型{0}有误。"
    const val MemberMetadataCommandException_2 = "维度{0}中已存在成员{1}。"
    const val MemberMetadataCommandException_4 = "成员{0}不能改名为{1}，该名称已存在。"
    const val MemberMetadataCommandException_5 = "成员名称不能为null。"
    const val MemberMetadataCommandException_6 = "属性{0}不能修改。"
    const val MemberMetadataCommandException_7 = "成员{0}的因子{1}使用了动态计算不允许的运算符。"
    const val MemberMetadataCommandException_8 = "不存在聚合屏蔽规则{0}。"
    const val MemberMetadataCommandException_9 = "元素形式的命令不允许改名。"
    /**
     * Takes three arguments, and {2} is the text of a sample row that holds the member.
     */
    const val MemberMetadataCommandException_10 = "维度{0}的成员{1}所在行的度量不都是Null，不能删除。示例行：{2}"
    const val MemberMetadataCommandException_11 = "数据源{0}中维度{1}的成员{2}被数据范围引用。"
    const val MemberMetadataCommandException_12 = "数据源{0}的数据范围{1}引用了维度{2}的成员{3}。"
    const val MemberMetadataCommandException_13 = "数据源{0}中维度{1}的成员{2}被成员{3}的表达式引用。"
    const val MemberMetadataCommandException_14 = "数据源{0}中维度{1}的成员{2}被成员{3}的表达式引用。"
    const val MemberMetadataCommandException_15 = "成员{0}不能同时指定因子和表达式。"
    const val MemberMetadataCommandException_16 = "成员{0}的因子不能替换分段表达式。"
    const val MemberStorageTypesException_1 = "未知的存储类型：{0}。"
    const val MetadataBuilderCollectionException_1 = "{0}中不存在名称为{1}的对象。"
    const val MetadataBuilderCollectionException_2 = "{0}中已存在名称为{1}的对象。"
    const val MultiDimensionAggComputingUnitException_1 = "缺少主维度。"
    const val MultiDimensionAggComputingUnitException_2 = "不支持的运算符：{0}。"
    const val MultiDimensionAggComputingUnitException_3 = "维度{0}出现在两个轴上。"
    const val MultiDimensionAggComputingUnitException_4 = "没有计算轴。"
    const val MultiDimensionAggUnitException_1 = "只允许加法和减法运算。"
    const val MultiDimensionAggUnitException_2 = "聚合单元没有因子。"
    const val PiecewiseExpressionMetadataCommandException_1 = "仅支持聚合运算及空单元表达式。"
    const val PiecewiseExpressionMetadataCommandException_2 = "成员{0}下的分段表达式中元素类型有误，元素类型只能为分段对。"
    const val PiecewiseExpressionMetadataCommandException_3 = "分段表达式的范围名指定的范围类型有误，范围类型只能为黑白名单。"
    const val PiecewiseExpressionMetadataCommandException_4 = "分段表达式的范围不能同时指定直接值和引用名。"
    const val PiecewiseExpressionMetadataCommandException_5 = "成员{0}元素的优先级不能小于0。"
    const val PiecewiseExpressionMetadataCommandException_6 = "成员{0}下有分段表达式元素名为{1}的多个对象。"
    const val PiecewiseExpressionMetadataCommandException_7 = "成员{0}的元素优先级重复。"
    const val PiecewiseExpressionMetadataCommandException_8 = "只有分段表达式的维度可以删除分段对。"
    const val PiecewiseExpressionMetadataCommandException_9 = "成员{0}下的分段表达式中不存在名称为{1}的分段对。"
    /**
     * The text names {1}, the member, before {0}, but the target is still argument 0.
     */
    const val PiecewiseExpressionMetadataCommandException_11 = "成员{1}的分段表达式引用了目标{0}自身。"
    const val PiecewiseExpressionMetadataCommandException_12 = "成员{0}的分段对数量{1}超过上限{2}。"
    const val PiecewiseExpressionMetadataCommandException_13 = "不存在任何分段表达式。"
    const val TransactionTraceQueryExecutorException_1 = "单元格坐标{0}必须为每个维度各指定一个成员。"
    const val replicationSlaveException_3 = "从节点接收恢复文件失败。"
    const val StringValidatorException_1 = "名称“{0}”为空或含有非法字符。"
    /**
     * StringValidator passes the owner name as argument 0 and the cube name as argument 1.
     */
    const val StringValidatorException_2 = "所属对象名“{0}”与{1}不匹配。"
    /**
     * Unlike MetadataBuilderCollectionException_1, this one takes the object name as argument 0
     * and the collection as argument 1.
     */
    const val ArrayMetadataCollectionException_1 = "{1}中不存在名称为{0}的对象。"
}
