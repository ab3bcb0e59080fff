/*
 * Applies one metadata command about cube data scope rules to a cube's metadata inside a storage
 * writer context, saves it, and then tells the workspace that metadata changed. A one-part owner
 * name targets whole rules on the cube (create, drop, alter, repair). A four-part name targets one
 * discrete point child of a black/white scope, where only create and drop are accepted and points
 * are rebuilt item by item. Every change passes through the companion validators, which reject
 * repeated dimensions or members, empty slices, and dropping or reshaping rules that member
 * piecewise expressions still reference.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.CubeDataScopeItem
import kd.bos.olapServer2.dataSources.DiscretePointScopeItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.metadata.builds.BlackWhiteScopeBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.DiscretePointScopeBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

internal class CubeDataScopeMetadataCommand(
	private val metadataCommandInfo: MetadataCommandInfo,
	private val cubeWorkspace: CubeWorkspace
) {

	/**
	 * Always returns null. Every item of the command is applied to the builders before save, so
	 * one failing item throws before save is reached.
	 */
	fun execute():CellSet? {
		require(metadataCommandInfo.metadataType == MetadataTypes.CubeDataScope)

		// A result of size 1 holds the cube name. Size 4 holds the scope name at index 1, the
		// blacks-or-whites selector at index 2 and the discrete point scope name at index 3; index
		// 0 is not read on that path.
		val splitNames = StringValidator.validateOwnerUniqueName(
			this.cubeWorkspace.metadata,
			this.metadataCommandInfo.ownerUniqueName, MetadataTypes.CubeDataScope)

		// use closes the context even when an action throws. save is reached only after every
		// action completed without throwing.
		this.cubeWorkspace.metadataStorage.createWriterContext().use { context ->
			val cubeBuilder = context.cubeBuilder

			if(splitNames.size == 1){
				val cubeName = splitNames[0]
				// An action outside the four listed does nothing here, yet the context is still
				// saved and the workspace still notified.
				when(this.metadataCommandInfo.action)
				{
					CommandTypes.create -> { createCubeDataScope(cubeBuilder, cubeName) }
					CommandTypes.drop -> { dropCubeDataScope(cubeBuilder, cubeName) }
					CommandTypes.alter -> { alterCubeDataScope(cubeBuilder, cubeName) }
					CommandTypes.repair -> { repairCubeDataScope(cubeBuilder, cubeName) }
					else -> { }
				}
			}else{
				require(splitNames.size == 4)
				val scopeName = splitNames[1]
				val blacksOrWhites = splitNames[2]
				val discretePointScopeName = splitNames[3]

				when(this.metadataCommandInfo.action)
				{
					CommandTypes.create -> { createScopePoint(cubeBuilder, scopeName, blacksOrWhites, discretePointScopeName) }
					CommandTypes.drop -> { dropScopePoint(cubeBuilder, scopeName, blacksOrWhites, discretePointScopeName) }
					else -> { throw Res.getRuntimeException(Res.CommonException_7, this.metadataCommandInfo.action) }
				}
			}
			context.save()
		}

		// Runs after the writer context has been closed, so the update is signalled only after
		// save has run.
		this.cubeWorkspace.onMetadataUpdated()
		return null
	}

	/**
	 * The current points are re-read for each item, so the second item works on the bytes produced
	 * by the first.
	 */
	private fun dropScopePoint(
		cubeBuilder: CubeBuilder,
		scopeName: String,
		blacksOrWhites: String,
		discretePointScopeName: String) {
		for (metadataItem in this.metadataCommandInfo.items) {
			val (item, oldPoint) = checkItemAndGetOldPoint(
				cubeBuilder, metadataItem, scopeName, blacksOrWhites, discretePointScopeName
			)

			val newPoint = item.dropBuilderPoint(cubeBuilder, oldPoint)

			replaceDiscretePointScope(cubeBuilder, scopeName, blacksOrWhites, discretePointScopeName, newPoint)
		}
	}

	/**
	 * Throws IllegalArgumentException through require when the named scope is missing or is not a
	 * black/white scope. The item must list the same dimensions, in the same order, as the stored
	 * discrete point.
	 */
	private fun checkItemAndGetOldPoint(
		cubeBuilder: CubeBuilder,
		metadataItem: MetadataItem,
		scopeName: String,
		blacksOrWhites: String,
		discretePointScopeName: String)
		: Pair<DiscretePointScopeItem, ByteArray/* points*/>
	{
		val item = checkDiscretePointScopeItem(metadataItem)
		val oldScope = cubeBuilder.cubeDataScopes[scopeName]
		require(oldScope is BlackWhiteScopeBuilder)
		val oldDiscretePoint = oldScope.getDiscretePointChildNode(blacksOrWhites, discretePointScopeName)
		val oldDimensionNames = oldDiscretePoint.dimensions;
		checkDimensions(item.dimensions, oldDimensionNames)

		return Pair(item, oldDiscretePoint.points)
	}

	private fun replaceDiscretePointScope(
		cubeBuilder: CubeBuilder, scopeName: String, blacksOrWhites: String, discretePointScopeName: String, newPoint: ByteArray) {
		val scopeBuilder = cubeBuilder.cubeDataScopes[scopeName]
		require(scopeBuilder is BlackWhiteScopeBuilder)
		scopeBuilder.replaceDiscretePointScope( newPoint, blacksOrWhites, discretePointScopeName)
	}

	private fun createScopePoint(
		cubeBuilder: CubeBuilder,
		scopeName: String,
		blacksOrWhites: String,
		discretePointScopeName: String) {
		for (metadataItem in this.metadataCommandInfo.items) {
			val (item, oldPoint) = checkItemAndGetOldPoint(
				cubeBuilder, metadataItem, scopeName, blacksOrWhites, discretePointScopeName
			)

			val newPoint = item.addBuilderPoint(cubeBuilder, oldPoint)

			replaceDiscretePointScope(cubeBuilder, scopeName, blacksOrWhites, discretePointScopeName, newPoint)
		}
	}

	/**
	 * Comparison is exact and ordered: ["A","B"] against ["B","A"] fails at index 0 even though
	 * both hold the same names.
	 */
	private fun checkDimensions(dimensions: MutableList<String>, oldDimensionNames: Array<String>) {
		if (dimensions.size != oldDimensionNames.size) {
			throw Res.getNotSupportedException(Res.CubeDataScopeBuilderException_3)
		}
		var i = 0
		for (dim in dimensions) {
			if (dim != oldDimensionNames[i++]) {
				throw Res.getNotSupportedException(Res.CubeDataScopeBuilderException_3)
			}
		}
	}

	private fun checkDiscretePointScopeItem(metadataItem: MetadataItem): DiscretePointScopeItem {
		if (metadataItem !is DiscretePointScopeItem) {
			throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_11, this.metadataCommandInfo)
		}
		return metadataItem
	}

	/**
	 * Reconciles the cube's rules with the command items. Existing names are altered one item at a
	 * time, unknown names are created, and any rule left unmentioned is dropped. Example: stored
	 * R1,R2 and items R2,R3 give R2 altered, R3 created and R1 dropped, unless a member expression
	 * still uses R1.
	 */
	private fun repairCubeDataScope(cubeBuilder: CubeBuilder, cubeName: String) {
		// Snapshot taken before any additions, so rules created in this loop are never put up for
		// removal.
		val removeRules = cubeBuilder.cubeDataScopes.map{ it.name }.toMutableList()
		for (item in this.metadataCommandInfo.items) {
			val ruleName = item.name
			if (cubeBuilder.cubeDataScopes.contains(ruleName)) {
				alterCubeDataScope(cubeBuilder, cubeName, listOf(item))
				removeRules.remove(ruleName)
				continue
			}
			val cubeDataScopeItem = checkMetaItem(item)
			cubeBuilder.cubeDataScopes.add( createCubeDataScopeBuilder(cubeName, cubeBuilder, cubeDataScopeItem, true) )
		}

		for (name in removeRules){
			checkDropRuleName(cubeBuilder, cubeName, name)
			cubeBuilder.cubeDataScopes.remove( name )
		}
	}

	private fun createCubeDataScope(cubeBuilder: CubeBuilder, cubeName: String) {
		for (metadataItem in this.metadataCommandInfo.items) {
			val item = checkMetaItem(metadataItem)
			// Each builder is added before the next item is checked, so two items with the same
			// name in one command fail on the second.
			cubeBuilder.cubeDataScopes.add(createCubeDataScopeBuilder(cubeName, cubeBuilder, item, true))
		}
	}

	private fun dropCubeDataScope(cubeBuilder: CubeBuilder, cubeName: String) {
		for (item in this.metadataCommandInfo.items) {
			// Called only to reject non-scope items; its result is not needed.
			checkMetaItem(item)
			val ruleName = item.name
			checkDropRuleName(cubeBuilder, cubeName, ruleName)
			cubeBuilder.cubeDataScopes.remove(ruleName)
		}
	}

	/**
	 * A rule can be dropped only if it exists and no member in any dimension names it as the
	 * global range of a piecewise expression.
	 */
	private fun checkDropRuleName(cubeBuilder: CubeBuilder, cubeName: String, ruleName: String) {
		if (!cubeBuilder.cubeDataScopes.contains(ruleName)) {
			throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_5, cubeName, ruleName)
		}

		for (dimension in cubeBuilder.dimensions) {
			for (member in dimension.members) {
				if (containPublicRule(member, ruleName)) {
					throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_10, cubeName, dimension.name, member.name, ruleName)
				}
			}
		}
	}

	/**
	 * Repair passes a single-item list; direct alter commands use all items. The rule is replaced
	 * by removing it and then adding the new builder under the same name.
	 */
	private fun alterCubeDataScope(cubeBuilder: CubeBuilder, cubeName: String, items: List<MetadataItem> = this.metadataCommandInfo.items) {
		for (metadataItem in items) {
			val item = checkMetaItem(metadataItem)
			val ruleName = item.name
			val dimensionNames = checkAlterRule(cubeBuilder, cubeName, ruleName)

			// The new builder is validated structurally first and then checked against the
			// dimensions whose members reference the rule.
			val newBuilder = item.createBuilder(cubeBuilder)
			checkDimensionAndMember(newBuilder)
			if (dimensionNames.isNotEmpty()) {
				checkMountCubeDataScope(dimensionNames, newBuilder)
			}
			cubeBuilder.cubeDataScopes.remove( ruleName )
			cubeBuilder.cubeDataScopes.add(newBuilder)
		}
	}

	/**
	 * Returns each dimension once, because the inner loop stops at that dimension's first
	 * referencing member. An empty list means no member uses the rule.
	 */
	private fun checkAlterRule(cubeBuilder: CubeBuilder, cubeName: String, ruleName: String): MutableList<String> {
		StringValidator.validate(ruleName)

		if (!cubeBuilder.cubeDataScopes.contains(ruleName)) {
			throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_5, cubeName, ruleName)
		}

		val dimensionNames = ArrayList<String>()
		for (dimension in cubeBuilder.dimensions) {
			for (member in dimension.members) {
				if (containPublicRule(member, ruleName)) {
					dimensionNames.add(dimension.name)
					break
				}
			}
		}
		return dimensionNames
	}

	private fun checkMetaItem(item: MetadataItem): CubeDataScopeItem {
		if (item !is CubeDataScopeItem) {
			throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_2, this.metadataCommandInfo)
		}
		return item
	}

	companion object {

		//判断成员的分段计算表达式中是否引用了指定的全局数据范围规则
		private fun containPublicRule(member: MemberBuilder, ruleName: String): Boolean {
			// A missing expression, or one of another builder type, yields false.
			val lambda = member.calcExpression?.takeIf{  it is PiecewiseExpressionUnitBuilder }
			if (lambda != null) {
				for (pair in (lambda as PiecewiseExpressionUnitBuilder).expressions) {
					val range = pair.globalRange
					if (range != null && range == ruleName) {
						return true
					}
				}
			}
			return false
		}

		/**
		 * Validates the name and the structure but does not add the builder; callers add it to the
		 * cube themselves.
		 */
		fun createCubeDataScopeBuilder(
			cubeName: String,
			cubeBuilder: CubeBuilder,
			metadataItem: CubeDataScopeItem,
			isGlobal: Boolean): CubeDataScopeBuilder {

			val scopeName = metadataItem.name
			checkCreateRuleName(cubeBuilder, cubeName, scopeName, isGlobal)

			val builder = metadataItem.createBuilder(cubeBuilder)
			checkDimensionAndMember(builder)

			return builder;
		}

		private fun checkCreateRuleName(
			cubeBuilder: CubeBuilder,
			cubeName: String,
			scopeName: String?,
			isGlobal: Boolean) {

			// A null name is passed to the validator as an empty string.
			StringValidator.validate(scopeName ?: "")

			//全局规则不允许重名
			if (isGlobal && cubeBuilder.cubeDataScopes.contains(scopeName)) {
				throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_1, cubeName, scopeName)
			}
		}

		/**
		 * 检查数据规则的Dimension 和Member名称是否有重复，重复的话不支持
		 *
		 */
		private fun checkDimensionAndMember(scopeBuilder: CubeDataScopeBuilder) {
			// Builder kinds other than these three pass unchecked.
			with(scopeBuilder) {
				if( this is SliceScopeBuilder ) {
					checkSliceScopeBuilderDimensionAndMember(this)
				} else if( this is DiscretePointScopeBuilder ) {
					checkDiscretePointScopeBuilderDimensionAndMember(this)
				} else if( this is BlackWhiteScopeBuilder ) {
					checkBlackWhiteScopeBuilderDimensionAndMember(this)
				}
			}
		}

		/**
		 * Black/white scopes are checked only through their child scopes, recursively.
		 */
		private fun checkBlackWhiteScopeBuilderDimensionAndMember(item: BlackWhiteScopeBuilder) {
			for (childScope in item.blacks) {
				checkDimensionAndMember(childScope)
			}

			for (childScope in item.whites) {
				checkDimensionAndMember(childScope)
			}
		}

		private fun checkDiscretePointScopeBuilderDimensionAndMember(builder: DiscretePointScopeBuilder) {
			val dimSet = HashSet<String>()
			val scopeName = builder.name
			val dimensions = builder.dimensions

			if (dimensions.isEmpty()) {
				throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_4, scopeName)
			}

			// Each dimension may occur once; the second occurrence throws with its name.
			for (dimensionName in builder.dimensions) {
				if (dimSet.add(dimensionName) == false) {
					throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_8, scopeName, dimensionName)
				}
			}
		}

		/**
		 * Dimensions must be unique across all slices, while members need only be unique within
		 * one slice.
		 */
		private fun checkSliceScopeBuilderDimensionAndMember(builder: SliceScopeBuilder)  {
			val dimSet = HashSet<String>()
			val memberSet = HashSet<String>()
			val scopeName = builder.name

			if (builder.slices.isEmpty()) {
				throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_3, scopeName)
			}

			// Example: slices D1:[a,b] and D2:[a] pass, D1:[a,a] fails on members, and D1:[a]
			// followed by D1:[b] fails on the dimension.
			for (slice in builder.slices) {
				val dimensionName = slice.dimension
				if (dimSet.add(dimensionName) == false) {
					throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_8, scopeName, dimensionName)
				} else {
					if (slice.members.isEmpty()) {
						throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_3, scopeName)
					}
					for (memberName in slice.members) {
						if (memberSet.add(memberName) == false) {
							throw Res.getRuntimeException(Res.CubeDataScopeMetadataCommandException_7, scopeName)
						}
					}
				}
				// Clearing here is what lets the same member name appear in different slices.
				memberSet.clear()
			}
		}

		//检查数据范围用到的维度是否与已引用该规则的维度冲突
		private fun checkMountCubeDataScope(dims: MutableList<String>, cubeDataScopeBuilder: CubeDataScopeBuilder) {
			// Rejects a scope that uses any dimension whose members already reference the rule.
			// Names match ignoring case: dims ["Period"] and slice dimension "period" throw,
			// reporting both spellings.
			with(cubeDataScopeBuilder){
				if( this is SliceScopeBuilder ) {

					for (slice in this.slices) {
						val dimName = slice.dimension
						if (dims.any(){ it.equals(dimName, ignoreCase = true) }) {
							throw Res.getRuntimeException( Res.CubeDataScopeMetadataCommandException_6, dimName, dims.first { i -> i.equals(dimName, ignoreCase = true) })
						}
					}
				} else if( this is DiscretePointScopeBuilder ) {
					for (dimName in this.dimensions) {
						if (dims.any(){ i -> i.equals(dimName, ignoreCase = true) }) {
							throw Res.getRuntimeException( Res.CubeDataScopeMetadataCommandException_6, dimName, dims.first { i -> i.equals(dimName, ignoreCase = true) })
						}
					}
				} else if( this is BlackWhiteScopeBuilder ) {
					for (childScope in this.blacks) {
						checkMountCubeDataScope(dims, childScope)
					}
					for (childScope in this.whites) {
						checkMountCubeDataScope(dims, childScope)
					}
				}
			}
		}

		/**
		 * Entry point for callers that already know the dimensions to exclude; it checks those
		 * conflicts first and then the scope's own structure.
		 */
		fun checkMountCubeDataScopeBuilder(excludeDimensions: MutableList<String>, scopeBuilder: CubeDataScopeBuilder) {
			checkMountCubeDataScope(excludeDimensions, scopeBuilder)
			checkDimensionAndMember(scopeBuilder)
		}
	}
}
