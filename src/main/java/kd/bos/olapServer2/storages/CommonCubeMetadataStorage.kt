/*
 * Attaches validation and change handlers to cube metadata events by registering work on each
 * event's before, core or after hook. Events of an unrecognised type get nothing attached.
 * Creating and altering members get inline checks: names are checked and registered, duplicate
 * factors are rejected, and expression factors must resolve to members of the same dimension.
 * During alteration, the before hook only validates, and the core hook applies renames. Member,
 * factor and default-member names are changed in place on the builders the event carries, so every
 * later reader of those builders sees the new names.
 */
package kd.bos.olapServer2.storages

import java.util.Locale

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.AggFactorMetadataCommand
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.NamedMap
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.PiecewiseExpressionMetadataCommand
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilderCollection
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.metadata.events.AlterMemberEvent
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.events.RepairPartitionEvent
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Holds no state of its own; everything it reads or changes is reached through the event passed
 * in.
 */
object CommonCubeMetadataStorage {
    fun bind(event: MetadataEvent) {
        if (event is CreateDimensionEvent) {
            bindCreateDimension(event)
        } else if (event is CreateMemberEvent) {
            bindCreateMember(event)
        } else if (event is AlterMemberEvent) {
            bindAlterMember(event)
        } else if (event is DropDimensionEvent) {
            bindDropDimension(event)
        } else if (event is RepairPartitionEvent) {
            bindRepairPartition(event)
        } else if (event is AlterMeasureEvent) {
            bindAlterMeasure(event)
        }
    }

    private fun bindCreateDimension(event: CreateDimensionEvent) {
        event.before(CreateDimensionBinding(event))
    }

    private fun bindCreateMember(event: CreateMemberEvent) {
        // The whole creation path is deferred into the before hook and runs with the builders the
        // event holds at that time.
        event.before {
            val dimBuilder = event.dimBuilder
            val newMemberBuilders = event.memberBuilders
            val members = dimBuilder.members
            // The index is built from the dimension's existing members. validateMember then adds
            // each new builder to it, so a name repeated inside the same batch is rejected as well
            // as one already in the dimension.
            val existMemberMap = members.createNameIndexes()
            for (memberBuilder in newMemberBuilders) {
                validateMember(memberBuilder, dimBuilder, existMemberMap)
                checkSameFactor(memberBuilder)
                members.add(memberBuilder)
            }
            // Indexes are rebuilt and fixed numbers repaired only after the whole batch is added.
            // Reference checks run after that, so a new member may use as a factor another new
            // member listed later in the same batch.
            members.buildNameIndexes()
            members.repairFixedNumber()
            for (memberBuilder in newMemberBuilders) {
                val expression = memberBuilder.calcExpression
                // A member with no expression is accepted as is. Any expression kind other than
                // these two throws NotSupportedException.
                if (expression is AggExpressionUnitBuilder || expression is PiecewiseExpressionUnitBuilder) {
                    checkExpressionReference(
                        event.cubeBuilder,
                        dimBuilder,
                        memberBuilder
                    ) { factorName -> existMemberMap.tryGet(factorName) }
                } else if (expression != null) throw NotSupportedException("expression not is AggLambdaBuilder or PiecewiseLambdaBuilder")
            }
            // The row count is checked last, after the new members are already in the collection.
            require(event.rowCount >= 0)
        }
    }

    /**
     * For each factor, this checks that a calculated target only uses operators that support
     * dynamic calculation. The factor must resolve through the lookup, and its name is overwritten
     * with the resolved builder's name, so later checks see the stored spelling.
     */
    private fun checkAggExpressionUnitBuilder(
        expression: AggExpressionUnitBuilder,
        targetMemberBuilder: MemberBuilder,
        dimBuilder: DimensionBuilder,
        tryGetMemberBuilder: (String) -> MemberBuilder?
    ) {
        for (factor in expression.factors) {
            if (targetMemberBuilder.storageType.isCalculated && !factor.aggOperator.isDynamicCalcSupportedType) {
                throw Res.getRuntimeException(Res.MemberMetadataCommandException_7, targetMemberBuilder.name, factor)
            }
            val memberBuilder = tryGetMemberBuilder(factor.name)
            if (memberBuilder == null) throw Res.getRuntimeException(
                Res.AggFactorMetadataCommandException_9,
                factor.name,
                dimBuilder.name
            )
            factor.name = memberBuilder.name
            AggFactorMetadataCommand.checkAggFactorExpression(factor.aggOperator, memberBuilder, targetMemberBuilder)
        }
    }

    /**
     * Recurses through piecewise branches, so nested piecewise expressions are walked down to
     * their aggregate factors. Each factor is fetched with members.get and checked against the
     * target.
     */
    internal fun checkPiecewiseFactor(
        expression: ExpressionUnitBuilder?, targetMemberBuilder: MemberBuilder,
        members: MemberBuilderCollection
    ) {
        if (expression is AggExpressionUnitBuilder) {
            for (factor in expression.factors) AggFactorMetadataCommand.checkAggFactorExpression(
                factor.aggOperator,
                members.get(factor.name),
                targetMemberBuilder
            )
        } else if (expression is PiecewiseExpressionUnitBuilder) {
            for (pair in expression.expressions) {
                checkPiecewiseFactor(pair.calcExpression, targetMemberBuilder, members)
            }
        }
    }

    /**
     * A builder marked as having a settable fixed number fails the require with
     * IllegalArgumentException. tryAdd registers the builder before the reserved-name test, and
     * both a taken name and the reserved Member.Null name (ignoring case) raise the same error.
     */
    internal fun validateMember(
        memberBuilder: MemberBuilder,
        dimBuilder: DimensionBuilder,
        existMembers: NamedMap<MemberBuilder>
    ) {
        require(!memberBuilder.isSettableFixedNumber)
        val memberName = memberBuilder.name
        StringValidator.validateMember(memberName)
        if (!existMembers.tryAdd(memberBuilder) || Member.Null.equals(memberName, true)) throw Res.getRuntimeException(
            Res.MemberMetadataCommandException_2,
            dimBuilder.name,
            memberName
        )
    }

    /**
     * An id-less factor is compared by its upper-cased name. For example, factors "sales" and
     * "SALES" in one aggregate expression both become "SALES", and the second one throws.
     */
    internal fun checkSameFactor(memberBuilder: MemberBuilder) {
        val exp = memberBuilder.calcExpression
        val factorIdSet: HashSet<String> = HashSet()
        val factorNameSet: HashSet<String> = HashSet()
        if (exp is AggExpressionUnitBuilder) {
            checkExpressionFactors(memberBuilder, exp, factorIdSet, factorNameSet)
        } else if (exp is PiecewiseExpressionUnitBuilder) {
            for (pair in exp.expressions) {
                val lambdaBuilder = pair.calcExpression
                if (lambdaBuilder is AggExpressionUnitBuilder) {
                    checkExpressionFactors(memberBuilder, lambdaBuilder, factorIdSet, factorNameSet)
                }
            }
        }
    }

    /**
     * A factor with an id is tracked only by its id. A factor without one is tracked by its name,
     * upper-cased with Locale.ROOT so the result does not depend on the default locale.
     */
    private fun checkExpressionFactors(
        memberBuilder: MemberBuilder, exp: AggExpressionUnitBuilder, factorIdSet: HashSet<String>, factorNameSet: HashSet<String>
    ) {
        for (factor in exp.factors) {
            val key = factor.id
            if (key != null) {
                if (!factorIdSet.add(key)) throw Res.getNotSupportedException(
                    Res.AggFactorMetadataCommandException_5,
                    factor,
                    memberBuilder.name
                )
            } else {
                val name = factor.name
                val upperName = name.uppercase(Locale.ROOT)
                if (!factorNameSet.add(upperName)) throw Res.getNotSupportedException(
                    Res.AggFactorMetadataCommandException_5,
                    factor,
                    memberBuilder.name
                )
            }
        }
        // Clearing here makes each aggregate expression, including each piecewise branch, a
        // separate scope. The same factor used in two different branches is therefore not
        // reported.
        factorIdSet.clear()
        factorNameSet.clear()
    }


    /**
     * The one property bag applies to every member in alterMembers. Validation runs in the before
     * hook, and state changes happen in the core hook.
     */
    private fun bindAlterMember(event: AlterMemberEvent) {
        event.before {
            val alterProperties = event.propertyBag
            for (newMemberBuilder in event.alterMembers) {
                // A rename to a name the collection already contains is allowed only when the old
                // and new names differ just by case, as in "abc" to "ABC".
                if (alterProperties.contains("newName")) {
                    val newName = alterProperties["newName"] as String
                    val oldName = newMemberBuilder.name
                    StringValidator.validateMember(newName)
                    val members = event.dimBuilder.members
                    if (members.contains(newName)) {
                        val oldUpper = oldName.uppercase(Locale.ROOT)
                        val newUpper = newName.uppercase(Locale.ROOT)
                        if (oldUpper != newUpper) throw Res.getRuntimeException(
                            Res.MemberMetadataCommandException_4,
                            oldName,
                            newName
                        )
                    }
                    if (Member.Null.equals(newName, true)) throw Res.getRuntimeException(Res.MemberMetadataCommandException_5)
                }
                if (alterProperties.contains("storageType")) {
                    val newType = newMemberBuilder.storageType
                    // When the storage type becomes calculated but the expression stays the same,
                    // the existing expression is re-checked against the calculated-member rules. A
                    // supplied newExpression is checked by the block below instead.
                    if (newType.isCalculated && !alterProperties.contains("newExpression")) {
                        val expression = newMemberBuilder.calcExpression
                        checkFixMemberExpression(expression, newMemberBuilder, event.dimBuilder.members)
                        checkPiecewiseFactor(expression, newMemberBuilder, event.dimBuilder.members)
                    }
                }
                if (alterProperties.contains("newExpression")) {
                    checkSameFactor(newMemberBuilder)
                    val dimBuilder = event.dimBuilder
                    // Unlike the creation path, lookups here go straight to the dimension's member
                    // collection through get.
                    checkExpressionReference(
                        event.cubeBuilder,
                        dimBuilder,
                        newMemberBuilder
                    ) { factorName -> dimBuilder.members.get(factorName) }
                }
            }
        }
        // Each property key is handled in turn. Only newName changes anything here; the other
        // known keys are no-ops, and any unknown key throws NotSupportedException in the core
        // phase, after the before checks have passed.
        event.core {
            val alterProperties = event.propertyBag
            for (newMemberBuilder in event.alterMembers) {
                for (entry in alterProperties.entries) {
                    val key = entry.key
                    when (key) {
                        "newName" -> {
                            val newName = alterProperties["newName"] as String
                            val oldName = newMemberBuilder.name
                            // The default member follows the rename only when its name matches the
                            // old name exactly.
                            if (event.dimBuilder.defaultMemberName == oldName) {
                                event.dimBuilder.defaultMemberName = newName
                            }
                            newMemberBuilder.name = newName
                            // Every member of the dimension has its factor references updated, so
                            // expressions that point at the renamed member keep pointing at it.
                            for (member in event.dimBuilder.members) {
                                val expression = member.calcExpression
                                replaceExpressionFactors(expression, oldName, newName)
                            }
                        }

                        "newExpression", "storageType", "aggShieldRule" -> {}
                        else -> throw Res.getNotSupportedException(Res.MemberMetadataCommandException_6, key)
                    }
                }
            }
        }
    }

    /**
     * Aggregate factors, directly or inside piecewise branches, must use operators that support
     * dynamic calculation. A piecewise expression also gets the member-level check from
     * PiecewiseExpressionMetadataCommand.
     */
    internal fun checkFixMemberExpression(
        expression: ExpressionUnitBuilder?,
        newMemberBuilder: MemberBuilder,
        members: MemberBuilderCollection
    ) {
        if (expression is AggExpressionUnitBuilder) {
            checkAggExpressionFactors(expression, newMemberBuilder)
        } else if (expression is PiecewiseExpressionUnitBuilder) {
            for (pair in expression.expressions) {
                val exp = pair.calcExpression
                if (exp is AggExpressionUnitBuilder) {
                    checkAggExpressionFactors(exp, newMemberBuilder)
                }
            }
            PiecewiseExpressionMetadataCommand.checkCalcExpressionMember(newMemberBuilder.name, members)
        }
    }

    /**
     * The member builder is used only to name the member in the error message.
     */
    private fun checkAggExpressionFactors(expression: AggExpressionUnitBuilder, oldMemberBuilder: MemberBuilder) {
        for (factor in expression.factors) if (!factor.aggOperator.isDynamicCalcSupportedType)
            throw Res.getRuntimeException(
                Res.MemberMetadataCommandException_7,
                oldMemberBuilder.name,
                factor
            )
    }


    /**
     * Factors are matched to oldName with exact, case-sensitive equality. Only aggregate
     * expressions, directly or as immediate piecewise branches, are rewritten.
     */
    internal fun replaceExpressionFactors(expression: ExpressionUnitBuilder?, oldName: String, newName: String) {
        if (expression != null) {
            if (expression is AggExpressionUnitBuilder) {
                for (factor in expression.factors) {
                    if (factor.name == oldName) factor.name = newName
                }
            } else if (expression is PiecewiseExpressionUnitBuilder) {
                for (exp in expression.expressions) {
                    val lambdaBuilder = exp.calcExpression
                    if (lambdaBuilder is AggExpressionUnitBuilder) {
                        for (factor in lambdaBuilder.factors) {
                            if (factor.name == oldName) factor.name = newName
                        }
                        exp.calcExpression = lambdaBuilder
                    }
                }
            }
        }
    }

    /**
     * Piecewise expressions are checked entirely by PiecewiseExpressionMetadataCommand. Aggregate
     * expressions are first resolved through the lookup, then checked for mutual references.
     */
    internal fun checkExpressionReference(
        cubeBuilder: CubeBuilder,
        dimBuilder: DimensionBuilder,
        newMemberBuilder: MemberBuilder,
        tryGetMemberBuilder: (String) -> MemberBuilder?
    ) {
        val calcExpression = newMemberBuilder.calcExpression
        if (calcExpression is PiecewiseExpressionUnitBuilder) {
            PiecewiseExpressionMetadataCommand.checkPiecewiseExpressionBuilder(cubeBuilder, dimBuilder, newMemberBuilder)
        } else if (calcExpression is AggExpressionUnitBuilder) {
            // Factor names are normalised by this call before the mutual-reference check, so that
            // check works on stored member names.
            checkAggExpressionUnitBuilder(calcExpression, newMemberBuilder, dimBuilder) { factorName -> tryGetMemberBuilder(factorName) }
            //检查产生变因子的环形因子引用
            AggFactorMetadataCommand.checkMutualReferAndFixFactorName(
                dimBuilder,
                newMemberBuilder
            )
        }
    }

    private fun bindDropDimension(event: DropDimensionEvent) {
        event.core(DropDimensionCore(event))
    }

    private fun bindRepairPartition(event: RepairPartitionEvent) {
        event.before(RepairPartitionBefore(event))
    }

    /**
     * One after handler is attached per measure whose type changes from decimal to object. No
     * other type change gets a handler here.
     */
    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        for (measure in event.measures) {
            if (measure.dataType == OlapDataTypes.decimal && event.newDataType == OlapDataTypes.`object`) {
                event.after(MeasureAfterChange(event, measure))
            }
        }
    }
}
