/*
 * Applies a create, alter or drop command to the aggregation factors of one member inside a
 * metadata writer context. execute resolves the dimension and member builders from the owner name
 * and edits the factor list of the member's agg expression item by item, using the companion
 * checks. It then re-checks the whole list for repeated ids or names and walks the dimension's
 * expressions for circular references before saving. The companion functions are public and can be
 * called from outside this class. After the context closes, the workspace is told its metadata
 * changed.
 */
package kd.bos.olapServer2.metadata

import java.util.Locale

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggFactorBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Creates, alters or drops the aggregation factors of a member (owner "cube.dimension.member").
 * The items are AggFactorMetadataItems; a factor is matched by its id when it has one, else by name.
 */
class AggFactorMetadataCommand(private val metaCmdInfo: MetadataCommandInfo, private val cubeWorkspace: CubeWorkspace) {

    /**
     * Returns null on every path that does not throw; ctx.save() is the last step inside use, so
     * it is reached only when every item and every check before it succeeded.
     */
    fun execute(): CellSet? {
        require(metaCmdInfo.metadataType == MetadataTypes.AggFactor)
        // Index 1 of the split owner name is used as the dimension name and index 2 as the member
        // name.
        val names = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metaCmdInfo.ownerUniqueName, MetadataTypes.AggFactor)
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val dimBuilder = ctx.cubeBuilder.dimensions[names[1]]
            val memberBuilder = dimBuilder.members[names[2]]
            val expression = memberBuilder.calcExpression
            // A piecewise expression cannot take agg factors, so the command is rejected rather
            // than replacing that expression.
            if (expression is PiecewiseExpressionUnitBuilder) {
                throw Res.getRuntimeException(Res.MemberMetadataCommandException_16, memberBuilder.name)
            }
            // A member with no expression gets a fresh agg builder, which becomes its expression
            // at the end only if some factor remains.
            val aggBuilder = expression as AggExpressionUnitBuilder? ?: AggExpressionUnitBuilder()
            val factors = aggBuilder.factors
            // One item of another type fails the whole command before any factor is changed.
            val items = metaCmdInfo.items.map { it as? AggFactorMetadataItem ?: throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, it::class.java) }
            for (item in items) {
                // Looked up before this item edits the list, so it reflects items applied earlier
                // in the same command.
                val existing = factors.firstOrNull { sameFactor(it, item) }
                when (metaCmdInfo.action) {
                    // create does not look at existing; a repeated factor added here is caught by
                    // the checkRepeatFactor pass below.
                    CommandTypes.create -> factors.add(checkAggMetadataItem(dimBuilder, memberBuilder, item))
                    CommandTypes.alter -> {
                        existing ?: throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_9, item.name, dimBuilder.name)
                        // Every matching factor is removed and a rebuilt one is appended, so an
                        // altered factor moves to the end of the list.
                        factors.removeIf { sameFactor(it, item) }
                        factors.add(checkAggMetadataItem(dimBuilder, memberBuilder, item))
                    }
                    CommandTypes.drop -> {
                        existing ?: throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_9, item.name, dimBuilder.name)
                        factors.removeIf { sameFactor(it, item) }
                    }
                    else -> throw Res.getRuntimeException(Res.CommonException_7, metaCmdInfo.action)
                }
            }
            // The whole list is checked after all items, so two items of one command adding the
            // same factor also fail; factors with an id go into idSet and the rest into nameSet,
            // so the two kinds never clash with each other.
            val idSet = HashSet<String>()
            val nameSet = HashSet<String>()
            for (factor in factors) {
                checkRepeatFactor(factor.id, AggFactorMetadataItem.from(factor), memberBuilder.name, idSet, nameSet)
            }
            // An emptied list clears the member's expression instead of leaving an agg expression
            // with no factors.
            memberBuilder.calcExpression = if (factors.isEmpty()) null else aggBuilder
            // Runs after the edits so cycles made by this command are found; it also rewrites
            // factor names on the builders that save then persists.
            checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
            ctx.save()
        }
        cubeWorkspace.onMetadataUpdated()
        return null
    }

    private fun sameFactor(factor: AggFactorBuilder, item: AggFactorMetadataItem): Boolean {
        // An item with an id matches by id only; without one, names match ignoring case, e.g. item
        // sales matches factor Sales.
        return if (item.id != null) factor.id == item.id else factor.name.equals(item.name, true)
    }

    companion object {
        /**
         * A member cannot be its own factor, and a calculated member takes only the operators that
         * dynamic calculation supports.
         */
        fun checkAggFactorExpression(op: AggOperators, factorMember: MemberBuilder, targetMember: MemberBuilder) {
            // Names compare ignoring case, so member Sales cannot take factor sales.
            if (factorMember.name.equals(targetMember.name, true)) {
                throw Res.getRuntimeException(Res.PiecewiseExpressionMetadataCommandException_11, targetMember.name, factorMember.name, factorMember.name)
            }
            if (targetMember.storageType.isCalculated && !op.isDynamicCalcSupportedType) {
                throw Res.getRuntimeException(Res.MemberMetadataCommandException_7, targetMember.name, factorMember.name)
            }
        }

        /**
         * Follows the factors of memberBuilder through the expressions of the dimension's members,
         * throws on a circular reference and writes each factor name as its member spells it.
         */
        fun checkMutualReferAndFixFactorName(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder) {
            val path = HashSet<String>()
            fun visit(member: MemberBuilder) {
                // path holds only the members on the current chain, upper-cased with Locale.ROOT,
                // so a failed add means a member reached itself, e.g. A to B to A; a member
                // reached twice through separate branches passes because it is removed on the way
                // back.
                if (!path.add(member.name.uppercase(Locale.ROOT))) {
                    throw Res.getRuntimeException(Res.AbstractAggUnitDependencyContainer_1, dimBuilder.name, member.name)
                }
                for (factor in factorsOf(member.calcExpression)) {
                    // A factor naming a member that the dimension does not have fails the whole
                    // command.
                    val factorMember = dimBuilder.members.tryGet(factor.name)
                        ?: throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_9, factor.name, dimBuilder.name)
                    // Rewrites the factor name in the member's stored spelling, e.g. sales becomes
                    // Sales.
                    factor.name = factorMember.name
                    visit(factorMember)
                }
                path.remove(member.name.uppercase(Locale.ROOT))
            }
            visit(memberBuilder)
        }

        /**
         * Piecewise expressions are flattened through each sub-expression's calcExpression, so
         * factors nested in pieces are followed too; any other expression yields none.
         */
        private fun factorsOf(expression: ExpressionUnitBuilder?): List<AggFactorBuilder> {
            return when (expression) {
                is AggExpressionUnitBuilder -> expression.factors.toList()
                is PiecewiseExpressionUnitBuilder -> expression.expressions.flatMap { factorsOf(it.calcExpression) }
                else -> emptyList()
            }
        }

        /**
         * Resolves the factor member in the dimension and returns the factor's builder.
         */
        fun checkAggMetadataItem(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, item: AggFactorMetadataItem): AggFactorBuilder {
            // The factor must name an existing member of the same dimension.
            val factorMember = dimBuilder.members.tryGet(item.name)
                ?: throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_9, item.name, dimBuilder.name)
            checkAggFactorExpression(item.aggOperator, factorMember, memberBuilder)
            // The builder takes the member's stored spelling, not the spelling given in the item.
            return item.createBuilder().also { it.name = factorMember.name }
        }

        /**
         * Factors with an id must have distinct ids; the others distinct names.
         */
        fun checkRepeatFactor(id: String?, item: AggFactorMetadataItem, memberName: String, factorIdSet: HashSet<String>, factorNameSet: HashSet<String>) {
            // Names are upper-cased with Locale.ROOT so Sales and SALES collide; ids are compared
            // exactly.
            val added = if (id != null) factorIdSet.add(id) else factorNameSet.add(item.name.uppercase(Locale.ROOT))
            if (!added) {
                throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5, item, memberName)
            }
        }
    }
}
