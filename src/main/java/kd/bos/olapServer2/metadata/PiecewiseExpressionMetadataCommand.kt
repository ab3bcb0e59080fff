/*
 * Applies create, drop and alter commands to the piecewise calculation expression of one member. A
 * piecewise expression is a set of named pairs, each with a priority, an optional black/white-list
 * data scope and an aggregation or empty expression. execute validates the owner name and item
 * list, then opens a metadata writer context and dispatches on the action against its cube
 * builder. It saves the context and then notifies the workspace. Create extends the member's
 * existing piecewise builder or starts a new one, and afterwards revalidates the whole expression
 * through checkPiecewiseExpressionBuilder. Drop removes named pairs, and alter runs drop and then
 * create with the same items.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.AggExpressionMetadataItem
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem
import kd.bos.olapServer2.dataSources.BlackWhiteScopeItem
import kd.bos.olapServer2.dataSources.CubeDataScopeItem
import kd.bos.olapServer2.dataSources.EmptyExpressionMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.dataSources.PiecewisePairMetadataItem
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.BlackWhiteScopeBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.EmptyExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilderCollection
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewisePairBuilder
import kd.bos.olapServer2.metadata.builds.PiecewisePairBuilderCollection
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Holds one parsed command and the workspace whose metadata it edits; both are only read here,
 * never reassigned.
 */
class PiecewiseExpressionMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val cubeWorkspace: CubeWorkspace
) {
    fun execute(): CellSet? {
        // A command for any other metadata type fails here with IllegalArgumentException before
        // anything is looked up.
        require(metadataCmdInfo.metadataType == MetadataTypes.PiecewiseExpression)
        val cube = cubeWorkspace.metadata
        // The returned list is read by position: index 1 is taken as the dimension name and index
        // 2 as the member name, so it must hold at least three entries.
        val list =
            StringValidator.validateOwnerUniqueName(
                cube,
                metadataCmdInfo.ownerUniqueName,
                MetadataTypes.PiecewiseExpression
            )
        val dimensionName = list[1]
        val memberName = list[2]

        // An empty item list is rejected for every action, drop included, before any writer
        // context is opened.
        if (metadataCmdInfo.items.isEmpty()) {
            // 不存在任何分段表达式。
            throw Res.getNotSupportedException(
                Res.PiecewiseExpressionMetadataCommandException_13,
                metadataCmdInfo
            )
        }

        // use closes the context even when a check throws; save is only reached after the chosen
        // action finishes without an exception.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            when (metadataCmdInfo.action) {
                CommandTypes.create ->
                    createPiecewiseExpression(cubeBuilder, dimensionName, memberName)
                CommandTypes.drop ->
                    dropPiecewiseExpression(cubeBuilder, dimensionName, memberName)
                CommandTypes.alter ->
                    alterPiecewiseExpression(cubeBuilder, dimensionName, memberName)
                else -> {
                    // 未知的命令类型。
                    throw Res.getRuntimeException(
                        Res.CommonException_7,
                        metadataCmdInfo.action
                    )
                }
            }
            context.save()
        }

        // Runs only after the writer block completes, so any exception thrown above skips the
        // notification.
        cubeWorkspace.onMetadataUpdated()

        // Metadata commands produce no cell set.
        return null
    }

    /**
     * Every item must name an existing pair, or drop throws. Drop frees those names and
     * priorities, so create can re-add pairs with the same names and new contents. If drop removes
     * the last pair, calcExpression becomes null, and create then builds a fresh
     * PiecewiseExpressionUnitBuilder.
     */
    private fun alterPiecewiseExpression(
        cubeBuilder: CubeBuilder,
        dimensionName: String,
        memberName: String
    ) {
        dropPiecewiseExpression(cubeBuilder, dimensionName, memberName)
        createPiecewiseExpression(cubeBuilder, dimensionName, memberName)
    }

    private fun dropPiecewiseExpression(
        cubeBuilder: CubeBuilder,
        dimensionName: String,
        memberName: String
    ) {
        val members = cubeBuilder.dimensions[dimensionName].members
        val memberBuilder = members[memberName]
        val expression = memberBuilder.calcExpression
        // Only a member that already carries a piecewise expression can lose pairs; no expression
        // or another expression kind throws.
        if (expression == null || expression !is PiecewiseExpressionUnitBuilder) {
            // 只有分段表达式的维度可以删除分段对。
            throw Res.getNotSupportedException(
                Res.PiecewiseExpressionMetadataCommandException_8
            )
        }

        val items = metadataCmdInfo.items
        val expressions = expression.expressions

        // Pairs are removed in place from the member's own builder collection.
        checkDropMetadataItem(items, memberBuilder, expressions)

        // Clears the member's expression once no pairs remain. For example, dropping both pairs of
        // a two-pair expression leaves calcExpression null rather than an empty piecewise builder.
        if (expressions.isEmpty()) {
            memberBuilder.calcExpression = null
        }
    }

    /**
     * Items are processed one at a time, so removals made before a failing item have already been
     * applied to the builder. Naming the same pair twice throws on the second occurrence, because
     * it is no longer present.
     */
    private fun checkDropMetadataItem(
        items: MutableList<MetadataItem>,
        memberBuilder: MemberBuilder,
        expressions: PiecewisePairBuilderCollection
    ) {
        for (item in items) {
            if (item !is PiecewisePairMetadataItem) {
                // 成员{0}下的分段表达式中元素类型有误，元素类型只能为分段对。
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_2,
                    memberBuilder.name
                )
            }
            val name = item.name
            if (expressions.contains(name)) {
                expressions.remove(name)
            } else {
                // 成员{0}下的分段表达式中不存在名称为{1}的分段对。
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_9,
                    memberBuilder.name, name
                )
            }
        }
    }

    /**
     * Reuses the member's current piecewise builder when there is one, so new pairs are appended
     * to existing ones; otherwise a new builder is started.
     */
    private fun createPiecewiseExpression(
        cubeBuilder: CubeBuilder,
        dimensionName: String,
        memberName: String
    ) {
        val items = metadataCmdInfo.items
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        val calcExpression = memberBuilder.calcExpression
        val lambdaBuilder: PiecewiseExpressionUnitBuilder =
            if (calcExpression != null && calcExpression is PiecewiseExpressionUnitBuilder) {
                calcExpression
            } else {
                PiecewiseExpressionUnitBuilder()
            }

        // 检查分段表达式下的分段对数目是否合法
        checkMemberPiecewisePairNum(lambdaBuilder, items, memberName)

        // The builder is attached to the member before any item is checked, so a new builder is
        // already set when a later check throws.
        memberBuilder.calcExpression = lambdaBuilder

        // Seeding both sets with existing pairs stops new items from reusing their names or
        // priorities. For example, with existing priorities {0, 1}, an item with priority 1
        // throws.
        val piecewisePairNameSet = HashSet<String>()
        val prioritySet = HashSet<Int>()
        for (pairBuilder in lambdaBuilder.expressions) {
            prioritySet.add(pairBuilder.priority)
            piecewisePairNameSet.add(pairBuilder.name)
        }

        for (item in items) {
            val metadataItem = checkPiecewisePairMetadataItem(item, memberBuilder, piecewisePairNameSet)
            // 检查优先级是否有效，并将优先级添加至优先级集合中。
            checkPriority(metadataItem.priority, memberBuilder, prioritySet)
            val range = metadataItem.scope
            val rangeName = metadataItem.referenceScopeName
            // Scope form is checked before the builder is created, so scope errors are reported
            // before expression-type errors.
            checkCubeDataScopeBuilder(range, cubeBuilder, rangeName)
            val builder = createPiecewisePairBuilder(metadataItem, cubeBuilder)
            lambdaBuilder.expressions.add(builder)
        }
        // Revalidates the full expression (existing plus new pairs) with fresh sets, so names and
        // priorities are checked again, together with scopes, aggregation factors and cross-member
        // references.
        checkPiecewiseExpressionBuilder(cubeBuilder, dimBuilder, memberBuilder)
    }

    companion object {
        /**
         * Cap on pairs per member; it counts existing pairs plus incoming items.
         */
        private const val MAX_PIECEWISE_PAIR_SIZE = 20

        /**
         * Validates a piecewise expression purely from builder state. It requires calcExpression
         * to be a PiecewiseExpressionUnitBuilder and throws IllegalArgumentException otherwise.
         */
        fun checkPiecewiseExpressionBuilder(
            cubeBuilder: CubeBuilder,
            dimBuilder: DimensionBuilder,
            memberBuilder: MemberBuilder
        ) {
            val lambdaBuilder = memberBuilder.calcExpression
            require(lambdaBuilder is PiecewiseExpressionUnitBuilder)
            val dimensionName = dimBuilder.name
            val memberName = memberBuilder.name

            // For a calculated member, no other calculated member in the dimension may aggregate
            // it with a consolidating operator.
            if (memberBuilder.storageType.isCalculated) {
                checkCalcExpressionMember(memberName, dimBuilder.members)
            }

            // Passing an empty list checks only the current pair count against the cap of 20.
            checkMemberPiecewisePairNum(lambdaBuilder, mutableListOf(), memberName)

            val piecewisePairNameSet = HashSet<String>()
            val prioritySet = HashSet<Int>()
            for (pair in lambdaBuilder.expressions) {
                val pairName = pair.name
                checkPiecewisePairName(memberBuilder, pairName, piecewisePairNameSet)
                // 检查优先级是否有效，同时将优先级添加至优先级集合中
                checkPriority(pair.priority, memberBuilder, prioritySet)
                checkCubeDataScope(pair, cubeBuilder, dimensionName)
                val calcExpressionBuilder = pair.calcExpression
                if (calcExpressionBuilder is AggExpressionUnitBuilder) {
                    checkAggExpressionUnitBuilder(calcExpressionBuilder, dimBuilder, memberBuilder)
                } else if (calcExpressionBuilder !is EmptyExpressionUnitBuilder) {
                    // 仅支持聚合运算及空单元表达式。
                    throw Res.getRuntimeException(
                        Res.PiecewiseExpressionMetadataCommandException_1
                    )
                }
            }
            AggFactorMetadataCommand.checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
        }

        /**
         * Each factor is converted back to a metadata item and validated against the dimension.
         * The id and name sets are local to one call, so uniqueness is enforced within a single
         * pair's aggregation only, not across pairs.
         */
        private fun checkAggExpressionUnitBuilder(
            aggBuilder: AggExpressionUnitBuilder,
            dimBuilder: DimensionBuilder,
            memberBuilder: MemberBuilder
        ) {
            val factorIdSet: HashSet<String> = HashSet()
            val factorNameSet: HashSet<String> = HashSet()
            for (factor in aggBuilder.factors) {
                val factorBuilder =
                    AggFactorMetadataCommand.checkAggMetadataItem(
                        dimBuilder,
                        memberBuilder,
                        AggFactorMetadataItem.from(factor)
                    )
                AggFactorMetadataCommand.checkRepeatFactor(
                    factorBuilder.id,
                    AggFactorMetadataItem.from(factor),
                    memberBuilder.name,
                    factorIdSet,
                    factorNameSet
                )
            }
        }

        private fun checkCubeDataScope(
            pair: PiecewisePairBuilder,
            cubeBuilder: CubeBuilder,
            dimensionName: String
        ) {
            val globalScopeName = pair.globalRange
            // A private range takes precedence; the global scope name is looked up only when no
            // private range exists. With neither set, no scope check runs.
            val scope =
                pair.privateRange ?: if (globalScopeName != null) {
                    cubeBuilder.cubeDataScopes[globalScopeName]
                } else null
            scope?.let {
                CubeDataScopeMetadataCommand.checkMountCubeDataScopeBuilder(
                    mutableListOf(
                        dimensionName
                    ), it
                )
            }
        }

        private fun checkMemberPiecewisePairNum(
            lambdaBuilder: PiecewiseExpressionUnitBuilder,
            items: MutableList<MetadataItem>,
            memberName: String
        ) {
            // For example, 18 existing pairs plus 3 items gives 21 > 20 and throws, while 17 + 3 =
            // 20 passes. The message reports the current size, not the incoming count.
            val currentPairSize = lambdaBuilder.expressions.size
            if (currentPairSize + items.size > MAX_PIECEWISE_PAIR_SIZE) {
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_12,
                    memberName, currentPairSize, MAX_PIECEWISE_PAIR_SIZE
                )
            }
        }

        private fun checkPiecewisePairMetadataItem(
            item: MetadataItem,
            memberBuilder: MemberBuilder,
            piecewisePairNameSet: HashSet<String>
        ): PiecewisePairMetadataItem {
            if (item !is PiecewisePairMetadataItem) {
                // 成员{0}下的分段表达式中元素类型有误，元素类型只能为分段对。
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_2,
                    memberBuilder.name
                )
            }
            // 检查是否存在同名分段对。
            checkPiecewisePairName(memberBuilder, item.name, piecewisePairNameSet)

            return item
        }

        private fun checkPiecewisePairName(
            memberBuilder: MemberBuilder,
            name: String,
            piecewisePairNameSet: HashSet<String>
        ) {
            // HashSet.add returns false for a name already present, so one call both detects a
            // duplicate and records the name.
            if (!piecewisePairNameSet.add(name)) {
                // 成员{0}下有分段表达式元素名为{1}的多个对象。
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_6,
                    memberBuilder.name, name
                )
            }
        }

        private fun createPiecewisePairBuilder(
            metadataItem: PiecewisePairMetadataItem,
            cubeBuilder: CubeBuilder
        ): PiecewisePairBuilder {
            val aggExpress = metadataItem.calcExpression
            // Any other expression kind is rejected before a builder is created.
            if (aggExpress is AggExpressionMetadataItem || aggExpress is EmptyExpressionMetadataItem) {
                return metadataItem.createBuilder(cubeBuilder)
            }
            // 仅支持聚合运算及空单元表达式
            throw Res.getRuntimeException(
                Res.PiecewiseExpressionMetadataCommandException_1
            )
        }

        /**
         * 检查数据域范围
         * @param range 数据域范围
         * @param cubeBuilder 立方体Builder
         * @param rangeName 数据域范围名
         */
        private fun checkCubeDataScopeBuilder(
            range: CubeDataScopeItem?,
            cubeBuilder: CubeBuilder,
            rangeName: String?
        ) {
            // At most one of range and rangeName may be set; setting neither is allowed and leaves
            // the pair without a scope.
            if (range != null && rangeName != null) {
                // 分段表达式的范围不能同时指定直接值和引用名。
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_4
                )
            }

            if (rangeName != null) {
                val scopeBuilder = cubeBuilder.cubeDataScopes[rangeName]
                // Whatever the named lookup yields, anything other than a black/white-list scope
                // builder is rejected.
                if (scopeBuilder !is BlackWhiteScopeBuilder) {
                    // 分段表达式的范围名指定的范围类型有误，范围类型只能为黑白名单。
                    throw Res.getRuntimeException(
                        Res.PiecewiseExpressionMetadataCommandException_3
                    )
                }
            } else {
                if (range != null && range !is BlackWhiteScopeItem) {
                    // 分段表达式的范围直接值类型有误，范围类型只能为黑白名单。
                    throw Res.getRuntimeException(
                        Res.PiecewiseExpressionMetadataCommandException_3
                    )
                }
            }
        }

        /**
         * Scans the dimension's other calculated members that have an expression, the member
         * itself excluded. Aggregation factors are checked both at the top level and inside every
         * piecewise pair.
         */
        fun checkCalcExpressionMember(memberName: String, members: MemberBuilderCollection) {
            val filtered = members.filter {
                it.name != memberName && it.calcExpression != null && it.storageType.isCalculated
            }
            for (member in filtered) {
                val expression = member.calcExpression
                if (expression is AggExpressionUnitBuilder) {
                    hasContainsFactors(expression, memberName, member)
                } else {
                    if (expression is PiecewiseExpressionUnitBuilder) {
                        for (builder in expression.expressions) {
                            val lambda = builder.calcExpression
                            if (lambda is AggExpressionUnitBuilder) {
                                hasContainsFactors(lambda, memberName, member)
                            }
                        }
                    }
                }
            }
        }

        private fun hasContainsFactors(
            aggBuilder: AggExpressionUnitBuilder,
            memberName: String,
            targetMember: MemberBuilder
        ) {
            // Example: if member B aggregates factor A with a consolidating operator, a
            // calculation on A throws. If A's operator is no-consolidation, the reference is
            // allowed.
            if (aggBuilder.factors.contains(memberName)
                && !aggBuilder.factors[memberName].aggOperator.isNoConsolidation
            ) {
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_11,
                    targetMember.name, memberName, memberName
                )
            }
        }

        /**
         * 检查优先级
         * 1. 当优先级小于0时，抛出异常。
         * 2. 当优先级集合已包含优先级时，抛出异常。
         * 3. 将优先级添加至优先级集合。
         * @param priority
         * @param memberBuilder
         * @param prioritySet
         */
        private fun checkPriority(
            priority: Int,
            memberBuilder: MemberBuilder,
            prioritySet: HashSet<Int>
        ): Int {
            // Zero is a valid priority; only negative values are rejected.
            if (priority < 0) {
                // 成员{0}元素的优先级不能小于0。
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_5,
                    memberBuilder.name
                )
            }
            // Set.add both rejects a repeated priority and records a new one for later pairs.
            if (!prioritySet.add(priority)) {
                // 成员{0}的元素优先级重复。
                throw Res.getRuntimeException(
                    Res.PiecewiseExpressionMetadataCommandException_7,
                    memberBuilder.name
                )
            }
            // Returns the priority unchanged once it has been recorded.
            return priority
        }
    }
}
