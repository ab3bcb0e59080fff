/*
 * Carries out create, alter and drop commands for members of one cube dimension, chosen by the
 * command's action. Create and alter edit builders inside a metadata writer context, raise a
 * CreateMemberEvent or AlterMemberEvent through the metadata storage and then save. Drop works
 * from the live metadata: it first refuses members used by filters, cube data scopes or piecewise
 * expressions of other members. It then raises a DropMemberEvent and, depending on partitioning
 * and on whether rows reference the members, removes or marks them in the metadata or rebuilds the
 * workspace. Workspace refresh through onMetadataUpdated happens in execute for create and alter,
 * and inside dropMember for drop.
 */
package kd.bos.olapServer2.metadata

import java.util.BitSet

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.AggExpressionMetadataItem
import kd.bos.olapServer2.dataSources.MemberMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.PiecewiseExpressionMetadataItem
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.events.AlterMemberEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Holds one parsed metadata command together with the OLAP and cube workspaces that it reads and
 * changes.
 */
class MemberMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    /**
     * Returns null on every path that does not throw; all effects go to the metadata storage and
     * the workspace.
     */
    fun execute(): CellSet? {
        // A command of any other metadata type fails here with IllegalArgumentException before any
        // validation or writing.
        require(metadataCmdInfo.metadataType == MetadataTypes.Member)

        val cubeDimensionList = StringValidator.validateOwnerUniqueName(
            cubeWorkspace.metadata,
            metadataCmdInfo.ownerUniqueName,
            MetadataTypes.Member
        )
        // The second entry of the validated owner list is used as the dimension name, so the list
        // must hold at least two entries.
        val dimensionName = cubeDimensionList[1]
        when (metadataCmdInfo.action) {
            CommandTypes.create -> createMember(dimensionName)
            CommandTypes.alter -> alterMember(dimensionName)
            CommandTypes.drop -> dropMember(dimensionName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }

        // Drop is excluded because dropMember refreshes the workspace itself, and only on the
        // paths that change metadata directly.
        if (metadataCmdInfo.action != CommandTypes.drop) {
            cubeWorkspace.onMetadataUpdated()
        }
        return null
    }

    /**
     * Adds one member, or one member per item, to the dimension in a single writer context, so
     * either all new members are saved or none are.
     */
    private fun createMember(dimensionName: String) {
        val cube = cubeWorkspace.metadata
        val dim  = cube.dimensions[dimensionName]
        // In a sandbox workspace with partitioning enabled, members cannot be added to a dimension
        // tied to the partition; the check runs before a writer context is opened.
        if (cubeWorkspace.isSandboxEnv && cubeWorkspace.metadata.enabledPartition && cube.partitionItems.associatedDimension.contains(dim))
        {
            throw NotSupportedException()
        }

        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            val dimensionBuilder = cubeBuilder.dimensions[dimensionName]
            // The row count before the change is handed to the event as its start data index.
            val startDataIndex = cubeWorkspace.rowCount
            val allNewMembers = mutableListOf<MemberBuilder>()

            // With no items, the command's own name and properties describe a single member
            // without a calc expression; with items, each item is a member and may carry an
            // expression.
            if (metadataCmdInfo.items.isEmpty()) {
                val memberBuilder =
                    createMemberBuilder(metadataCmdInfo.name, metadataCmdInfo.properties)
                setAggShieldRule(memberBuilder, cubeWorkspace.metadata, metadataCmdInfo.properties)
                allNewMembers.add(memberBuilder)
            } else {
                for (item in metadataCmdInfo.items) {
                    // Any item of another type aborts the loop with an exception, so the event is
                    // never raised and nothing is saved.
                    if (item is MemberMetadataItem) {
                        val newMemberBuilder = createMemberBuilder(item.name, item.properties)
                        val calcExpressionBuilder = createMemberBuilderExpression(item, cubeBuilder)
                        newMemberBuilder.calcExpression = calcExpressionBuilder
                        setAggShieldRule(newMemberBuilder, cubeWorkspace.metadata, item.properties)
                        allNewMembers.add(newMemberBuilder)
                    } else throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, item::class.java)
                }
            }
            // The event is raised on the builders before save, so save is reached only if every
            // listener returns normally.
            cubeWorkspace.metadataStorage.invokeEvent(
                CreateMemberEvent(
                    cubeBuilder,
                    dimensionBuilder,
                    allNewMembers.toTypedArray(),
                    startDataIndex
                )
            )
            writerContext.save()
        }
    }

    /**
     * Factors and expression are exclusive: factors alone give an aggregate builder, an expression
     * alone goes to createMemberExpression, both together throw, and neither gives null. Note the
     * test reads factorsResult while the builder is filled from factors.
     */
    private fun createMemberBuilderExpression(item: MemberMetadataItem, cubeBuilder: CubeBuilder): ExpressionUnitBuilder? {
        var expBuilder: ExpressionUnitBuilder? = null
        if (item.factorsResult != null && item.expression == null) {
            val factors = item.factors
            // An empty factor list leaves the result null, so the member gets no calc expression
            // instead of an empty aggregate.
            if (factors.isNotEmpty()) {
                val aggBuilder = AggExpressionUnitBuilder()
                item.factors.forEach {
                    aggBuilder.factors.add(it.createBuilder())
                }
                expBuilder = aggBuilder
            }
        } else if (item.factorsResult == null && item.expression != null) {
            expBuilder = createMemberExpression(item, cubeBuilder)
        } else if (item.factorsResult != null && item.expression != null) {
            throw Res.getRuntimeException(Res.MemberMetadataCommandException_15, item.name)
        }

        return expBuilder
    }

    /**
     * Only piecewise and aggregate expression items are accepted; any other kind throws
     * NotSupportedException.
     */
    private fun createMemberExpression(item: MemberMetadataItem, cubeBuilder: CubeBuilder): ExpressionUnitBuilder? {
        var expBuilder: ExpressionUnitBuilder?
        when (val itemExp = item.expression) {
            is PiecewiseExpressionMetadataItem -> {
                // A piecewise expression with no pairs, like an aggregate with no factors below,
                // yields null and so no expression.
                if (itemExp.piecewisePairs.isNotEmpty()) {
                    expBuilder = itemExp.createBuilder(cubeBuilder)
                } else {
                    expBuilder = null
                }
            }

            is AggExpressionMetadataItem -> {
                if (itemExp.factors.isNotEmpty()) {
                    expBuilder = itemExp.createBuilder(cubeBuilder)
                } else {
                    expBuilder = null
                }
            }
            else -> throw NotSupportedException()
        }
        return expBuilder
    }

    /**
     * The new builder gets only its name and the storage type converted from the property code;
     * other properties are applied separately.
     */
    private fun createMemberBuilder(name: String, properties: ImmutablePropertyBag): MemberBuilder {
        return MemberBuilder(name).apply {
            this.storageType = MemberStorageTypes.codeToStorageType(properties.storageType)
        }
    }

    /**
     * An empty rule name leaves the member untouched; an unknown name throws. AggShieldRule.All is
     * never stored, so such a member keeps a null rule, which is also what the alter path writes
     * for "All".
     */
    private fun setAggShieldRule(memberBuilder: MemberBuilder, cube: Cube, properties: PropertyBag) {
        val aggShieldRule = properties.aggShieldRule
        if (aggShieldRule.isNotEmpty()) {
            val aggShieldRuleObj = cube.aggRules.tryGet(aggShieldRule)
                ?: throw Res.getRuntimeException(Res.MemberMetadataCommandException_8, aggShieldRule)

            if (aggShieldRuleObj != AggShieldRule.All) {
                memberBuilder.aggShieldRule = aggShieldRuleObj.name
            }
        }
    }


    /**
     * Without items, the command's properties apply to the member it names, and only this form may
     * rename. With items, each item alters the member of the same name. The event is raised and
     * the context saved only when at least one member changed; otherwise the context closes
     * unsaved.
     */
    private fun alterMember(dimensionName: String) {
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            val dimensionBuilder = cubeBuilder.dimensions[dimensionName]
            // Starts empty and collects the changed keys of every altered member; this bag is what
            // the event receives.
            var alterPropertyBag = ImmutablePropertyBag()
            val alterMembers = arrayListOf<MemberBuilder>()
            if (metadataCmdInfo.items.isEmpty()) {
                val oldMemberBuilder = dimensionBuilder.members[metadataCmdInfo.name]
                val alterProperties = checkProperties(metadataCmdInfo.properties, oldMemberBuilder, cubeWorkspace, true)
                if(alterProperties.isNotEmpty()) {
                    alterMembers.add(oldMemberBuilder)
                }
                alterPropertyBag = ImmutablePropertyBag(alterProperties)
            } else {
                val memberBuilderCollection = dimensionBuilder.members
                // Builds the name lookup once before the loop, since every item looks up its
                // member by name.
                memberBuilderCollection.buildNameIndexes()
                for (memberMetadataItem in metadataCmdInfo.items) {
                    if (memberMetadataItem is MemberMetadataItem) {
                        // Both forms of expression on one item are rejected before the builder is
                        // touched.
                        if (memberMetadataItem.factorsResult != null && memberMetadataItem.expression != null) {
                            throw Res.getRuntimeException(Res.MemberMetadataCommandException_15, memberMetadataItem.name)
                        }
                        val oldMemberBuilder = memberBuilderCollection[memberMetadataItem.name]
                        // A member whose current expression is piecewise cannot be given factors;
                        // the check uses the stored builder, not the new item.
                        if (memberMetadataItem.factorsResult != null && oldMemberBuilder.calcExpression is PiecewiseExpressionUnitBuilder){
                            throw Res.getRuntimeException(Res.MemberMetadataCommandException_16, memberMetadataItem.name)
                        }
                        val alterProperties = checkProperties(memberMetadataItem.properties, oldMemberBuilder, cubeWorkspace, false)
                        // a new calc expression replaces the member's current one
                        if (memberMetadataItem.factorsResult != null || memberMetadataItem.expression != null) {
                            // A new expression is flagged in the changed keys so the member counts
                            // as altered even when no property changed.
                            alterProperties[AlterNewExpression] = AlterFlag
                            oldMemberBuilder.calcExpression = createMemberBuilderExpression(memberMetadataItem, cubeBuilder)
                        }
                        // A member joins the altered list only when something changed, so items
                        // that repeat current values raise no event.
                        if (alterProperties.isNotEmpty()) {
                            alterMembers.add(oldMemberBuilder)
                        }
                        // The event carries the changes of every item, not only the last one.
                        alterPropertyBag = ImmutablePropertyBag(alterPropertyBag.entries.associate { it.key to it.value } + alterProperties)
                    } else {
                        // An item of another type aborts the loop; builders already changed by
                        // earlier items are not saved because save is never reached.
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, memberMetadataItem::class.java)
                    }
                }
            }
            if (alterMembers.size > 0) {
                cubeWorkspace.metadataStorage.invokeEvent(
                    AlterMemberEvent(
                        cubeBuilder,
                        dimensionBuilder,
                        alterPropertyBag,
                        alterMembers
                    )
                )
                writerContext.save()
            }
        }
    }

    /**
     * Applies each property to the builder in place and returns only the keys that really changed.
     * Storage type and shield rule map to AlterFlag; a new name maps to its value. Example:
     * storageType equal to the current type adds nothing. An unknown key throws, leaving earlier
     * edits unsaved.
     */
    private fun checkProperties(
        properties: PropertyBag,
        oldMemberBuilder: MemberBuilder,
        cubeWorkspace: CubeWorkspace,
        isSupportAlterName: Boolean
    ): HashMap<String, String> {
        val alterProperties = HashMap<String, String>()
        for (property in properties.entries) {
            val alterPropertyName = property.key
            val alterPropertyValue = property.value
            when (alterPropertyName) {
                "storageType" -> {
                    val newMemberStorageType = MemberStorageTypes.codeToStorageType(alterPropertyValue)
                    val oldMemberStorageType = oldMemberBuilder.storageType
                    if (oldMemberStorageType != newMemberStorageType) {
                        alterProperties[alterPropertyName] = AlterFlag
                        oldMemberBuilder.storageType = newMemberStorageType
                    }
                }
                AggShieldRuleKey -> {
                    // An unknown rule name is rejected before the builder is compared or changed.
                    if (!cubeWorkspace.metadata.aggRules.contains(alterPropertyValue)) {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_8, alterPropertyValue)
                    }
                    val oldAggShieldRule = oldMemberBuilder.aggShieldRule
                    // Compared case-sensitively with the stored value, so only a differing name
                    // counts as a change; "All" again on a member stored with no rule is none.
                    if (alterPropertyValue != oldAggShieldRule && !(oldAggShieldRule == null && AggShieldRule.All.name.equals(alterPropertyValue, true))) {
                        alterProperties[alterPropertyName] = AlterFlag
                        // "All" in any case clears the rule to null, matching setAggShieldRule,
                        // which never stores All.
                        if (AggShieldRule.All.name.equals(alterPropertyValue, true)) {
                            oldMemberBuilder.aggShieldRule = null
                        } else {
                            oldMemberBuilder.aggShieldRule = alterPropertyValue
                        }
                    }
                }
                AlterNewName -> {
                    if (isSupportAlterName) {
                        val oldMemberName = oldMemberBuilder.name
                        if (alterPropertyValue != oldMemberName) {
                            // Only the new name is recorded; the builder keeps its old name here,
                            // so the rename travels to listeners in the event's property bag.
                            alterProperties[alterPropertyName] = alterPropertyValue
                        }
                    } else {
                        // Renaming is refused in the item form, where isSupportAlterName is false.
                        throw Res.getNotSupportedException(Res.MemberMetadataCommandException_9)
                    }
                }
                else -> {
                    throw Res.getNotSupportedException(Res.MemberMetadataCommandException_6, alterPropertyName)
                }
            }
        }
        return alterProperties
    }

    /**
     * Works on the live metadata members, not builders, and runs all reference checks before any
     * event or write.
     */
    private fun dropMember(dimensionName: String) {
        val cube = cubeWorkspace.metadata
        val cubeName = cube.name
        val dimension = cube.dimensions.get(dimensionName)
        val memberName = metadataCmdInfo.name

        // One bit per member position; with items, a member named twice is kept only at its first
        // occurrence, so each is dropped once.
        val visitMembers = BitSet(dimension.members.nextUnusedPosition)
        val dropMembers = if (metadataCmdInfo.items.isEmpty()) {
            arrayOf(dimension.members.get(memberName))
        } else {
            metadataCmdInfo.items.mapNotNull {
                if (it is MemberMetadataItem) {
                    val member = dimension.members.get(it.name)
                    if (!visitMembers.get(member.position)) {
                        visitMembers.set(member.position,true)
                        member
                    } else null
                } else
                    throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, it::class.java)
            }.toTypedArray()
        }
        //check cube data scope conflict
        val uri: String = Paths.get(olapWorkspace.rootPath, cubeName).toString()
        // A member that belongs to a valid filter of its own dimension cannot be dropped; the
        // first such member aborts the whole command.
        cube.validFilterCollection.forEach { dataScope ->
            for (member in dropMembers) {
                if (member.dimension.name == dataScope.dimension.name) {
                    if (dataScope.members.contains(member)) {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_11, cubeName, dimensionName, member.name)
                    }
                }
            }
        }

        // Each member must also be free of cube data scopes and of references from other members'
        // piecewise expressions.
        for (dropMember in dropMembers) {
            checkPiecewiseExpression(cube, dimension, dropMember)
        }
        //check partition conflict
        if (cube.enabledPartition && cube.partitionItems.associatedDimension.contains(dimension)) {
            // The partition branch passes true to the event. The allow flag is true if either kind
            // of permission was given.
            val event =
                DropMemberEvent(
                    uri,
                    dimension,
                    true,
                    dropMembers,
                    metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData
                )
            cubeWorkspace.metadataStorage.invokeEvent(event)
            // Rows reference the members, so the permissions are checked; the drop then goes on
            // unless they forbid it.
            if (event.hasReference) {
                checkMemberReference(dimension, dropMembers)
            }
            // Partition members are removed from the metadata outright before the workspace
            // refresh.
            dropMemberFromMetadata(dimensionName, dropMembers, true)
            cubeWorkspace.onMetadataUpdated()
            // Folders named by the event are deleted after the metadata is saved; a failed
            // deletion fails require with IllegalArgumentException, but the metadata change stays
            // saved.
            val deleteDirs = event.deleteDirs
            if (deleteDirs != null) {
                for (file in deleteDirs) {
                    val result = file.deleteRecursively()
                    require(result)
                }
            }
        } else {
            val event =
                DropMemberEvent(
                    uri,
                    dimension,
                    false,
                    dropMembers,
                    metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData
                )
            cubeWorkspace.metadataStorage.invokeEvent(event)
            // When rows reference the members, the workspace is rebuilt by
            // DropMemberCubeWorkspaceRebuilder, closed by use even on failure; otherwise the
            // members are only marked deleted in the metadata.
            if (event.hasReference) {
                checkMemberReference(dimension, dropMembers)
                val reBuilder = DropMemberCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, dimension, dropMembers)
                reBuilder.use {
                    reBuilder.rebuild()
                }
            } else {
                dropMemberFromMetadata(dimensionName, dropMembers, false)
                cubeWorkspace.onMetadataUpdated()
            }
        }
    }

    /**
     * Returns the name of the first cube data scope, in collection order, that contains the
     * member, or null when none does.
     */
    private fun getContainMemberScopeName(cubeDataScopes: CubeDataScopeCollection, dim: Dimension, dropMember: Member) : String? {
        for (item in cubeDataScopes) {
            if (item.containsMember(dim, dropMember)) {
                return item.name
            }
        }
        return null
    }

    /**
     * Fails if the member lies in a cube data scope, then scans every member of every dimension
     * except the dropped one. In its own dimension, a piecewise expression that uses it as a
     * factor blocks the drop; in other dimensions, any piecewise expression scope containing it
     * does.
     */
    private fun checkPiecewiseExpression(
        cube: Cube,
        dimension: Dimension,
        dropMember: Member
    ) {
        val cubeName = cube.name
        val memberScopeName = getContainMemberScopeName(cube.cubeDataScopes, dimension, dropMember)
        val dimensionName = dimension.name
        val memberName = dropMember.name

        if (memberScopeName != null) {
            throw Res.getRuntimeException(
                Res.MemberMetadataCommandException_12,
                cubeName,
                memberScopeName,
                dimensionName,
                memberName
            )
        }

        for (dim in cube.dimensions) {
            for (findMember in dim.members) {
                if (dim == dimension && findMember == dropMember)continue
                // Only piecewise expressions are inspected here; aggregate factors naming dropped
                // members are removed later by deleteFactorInExp.
                val originalExpression = findMember.tryGetOriginal()
                if (originalExpression is PiecewiseExpressionUnit) {
                    if (dim == dimension) {
                        for (factor in originalExpression.factors) {
                            if (factor.factor == dropMember) {
                                throw Res.getRuntimeException(
                                    Res.MemberMetadataCommandException_13,
                                    cubeName,
                                    dim.name,
                                    findMember.name,
                                    memberName
                                )
                            }
                        }
                    } else {
                        for (expression in originalExpression.expressions) {
                            if (expression.scope?.containsMember(dimension, dropMember) == true) {
                                throw Res.getRuntimeException(
                                    Res.MemberMetadataCommandException_14,
                                    cubeName,
                                    dim.name,
                                    findMember.name,
                                    memberName
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached only when the event reported row references. At least one permission must be set, or
     * require throws IllegalArgumentException.
     */
    private fun checkMemberReference(
        dimension: Dimension,
        dropMembers: Array<Member>
    ){
        require(metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData)
        // Permission to drop referenced rows needs no further check; only the null-data permission
        // requires a scan of the members' rows.
        if (!metadataCmdInfo.allowDropMemberWhenRowReferenced && metadataCmdInfo.allowDropMemberWithNullData){
            //用户允许删成员，但前提是该成员所在行的度量都是Null
            val tenOfNotNullData = getTenOfNotNullDataOfDropMembers(cubeWorkspace, dimension, dropMembers)
            if (tenOfNotNullData.isNotEmpty()) {
                throw Res.getRuntimeException(
                    Res.MemberMetadataCommandException_10,
                    dimension.name,
                    dropMembers.joinToString { it.name },
                    tenOfNotNullData
                )
            }
        }
    }

    /**
     * Queries the cube filtered to the dropped members, selecting every dimension and measure, and
     * returns up to ten rows that have a non-null measure. Example: dimensions A and B with one
     * such row a1,b2 give "\n[A,B]\n[a1,b2]". Returns "" when no row qualifies.
     */
    private fun getTenOfNotNullDataOfDropMembers(
        cubeWorkspace: CubeWorkspace,
        dimension: Dimension,
        dropMembers: Array<Member>
    ): String {
        val cube = cubeWorkspace.metadata
        val dimensions = cube.dimensions
        val measures = cube.measures
        val builder = QueryBuilder(cubeWorkspace.metadata)
        builder.addFilter(dimension, *dropMembers)
        for (dim in dimensions) {
            builder.addSelectField(dim.name)
        }
        for (measure in measures) {
            builder.addSelectField(measure.name)
        }
        val query = builder.query
        val tenRecords = ArrayList<String>()
        cubeWorkspace.createQuerySession(query, false).use { session ->
            session.createReader().use { reader ->
                val fields = reader.selectFields

                val dimensionFields = arrayOfNulls<IDimensionSelectField>(dimensions.count)
                for (i in 0 until dimensions.count) {
                    val name = dimensions[i].name

                    // Each selected field is looked up by name and cast; a field of another kind
                    // would fail with ClassCastException.
                    dimensionFields[i] = fields[name] as IDimensionSelectField
                }

                val measureFields = arrayOfNulls<IMeasureSelectField>(measures.count)
                for (i in 0 until measures.count) {
                    val name = measures[i].name

                    measureFields[i] = fields[name] as IMeasureSelectField
                }

                var needRecord = true
                var count = 0
                // The count is tested before next, so at most ten rows are read into the result;
                // rows whose measures are all null are skipped and not counted.
                while (count < 10 && reader.next()) {
                    needRecord = true

                    // needRecord makes a row with several non-null measures count and print only
                    // once.
                    for (measure in measureFields) {
                        if (measure!!.current != null) {
                            if (needRecord) {
                                tenRecords.add(
                                    dimensionFields.joinToString(
                                        separator = ",", prefix = "\n[",
                                        postfix = "]", transform = { it?.current.toString() }
                                    )
                                )
                                count++

                                needRecord = false
                            }
                        }
                    }
                }
            }
        }
        if (tenRecords.isNotEmpty()) {
            val header = dimensions.joinToString(
                separator = ",", prefix = "\n[",
                postfix = "]", transform = { it.name }
            )
            // Rows are sorted as strings, so the message order can differ from the reader's order.
            tenRecords.sort()
            val recordValues = tenRecords.joinToString(separator = "", prefix = "", postfix = "")
            return (header + recordValues)
        } else {
            //no not-null data found
            return ""
        }
    }

    /**
     * Partition dimensions lose their builders and get renumbered by resetFixedNumber; other
     * dimensions only mark them deleted. The default member is cleared if dropped, and aggregate
     * factors naming dropped members are removed before saving.
     */
    private fun dropMemberFromMetadata(dimName: String,
                                       dropMembers: Array<Member>,
                                       isPartitionDimension: Boolean) {
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            val dimensionBuilder = cubeBuilder.dimensions[dimName]
            val memberBuilders = dimensionBuilder.members
            memberBuilders.buildNameIndexes()
            for (dropMember in dropMembers) {
                val existMember = memberBuilders[dropMember.name]
                if (isPartitionDimension) {
                    memberBuilders.remove(existMember.name)
                } else {
                    existMember.markIsDeleted()
                }
            }
            if (isPartitionDimension) {
                // This also purges members marked deleted by earlier non-partition drops, not only
                // the ones removed above.
                memberBuilders.removeIf { it.isDeleted }
                memberBuilders.resetFixedNumber()
            }

            val needDeletedMemberNames = dropMembers.map { it.name }.toHashSet()
            val currentDefaultName = dimensionBuilder.defaultMemberName
            // An empty default name is left as it is; a default that names a dropped member
            // becomes empty.
            if (currentDefaultName.isNotEmpty() && needDeletedMemberNames.contains(dimensionBuilder.defaultMemberName)) {
                dimensionBuilder.defaultMemberName = ""
            }

            deleteFactorInExp(
                dimensionBuilder,
                needDeletedMemberNames
            )

            writerContext.save()
        }
    }


    companion object{
        /**
         * Removes, in every member of the dimension, aggregate factors whose name is in the set;
         * piecewise expressions are left unchanged.
         */
        fun deleteFactorInExp(dimBuilder: DimensionBuilder, dropMemberNames: HashSet<String>){
            for (memberBuilder in dimBuilder.members) {
                val calcExpression = memberBuilder.calcExpression
                if (calcExpression is AggExpressionUnitBuilder) {
                    val factors = calcExpression.factors
                    factors.removeIf{
                        dropMemberNames.contains(it.name)
                    }
                }
            }
        }
        /**
         * Property key for a rename, accepted only in the single-member alter form.
         */
        const val AlterNewName = "newName"
        const val AggShieldRuleKey = "aggShieldRule"
        const val AlterNewExpression = "newExpression"
        /**
         * Value stored under a changed key that has no value of its own, such as storage type or
         * shield rule.
         */
        const val AlterFlag = "NULL"
    }
}
