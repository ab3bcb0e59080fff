/*
 * Keeps the stored totals of DynamicCalcAndStored members up to date while data is written. Each
 * cube plugin listens for input writers being created. If the cube has such members, it registers
 * an observer that receives every added or updated row. The observer turns an update into a
 * per-measure change against the original values and maps the source key to target keys through
 * the aggregation mapper. It then writes that change, negated for subtracted factors, through a
 * second writer on the same transaction, whose IncrementStrategy adds it to the value already
 * stored.
 */
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.IMapRowIterator
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.IMapRowIteratorBuilder
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.ICubeDataObserverContext
import kd.bos.olapServer2.storages.IInputRowWriter4Save
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.StaticMeasureValueCollection

/**
 * Olap工作空间动态计算并存储插件
 *
 * 数据写入时，将存储方式为DynamicCalcAndStored的成员的汇总结果以增量方式写入存储，使得后续查询可以直接读取结果。
 */
internal class OlapDynamicCalcAndStoredPlugin(ctx: OlapWorkspacePluginContext) :
    OlapWorkspaceBasicPlugin<OlapDynamicCalcAndStoredPlugin.CubeDynamicCalcAndStoredPlugin>(ctx, true) {

    /**
     * Both this key and the cube plugin's key return the same class object, which pairs the
     * workspace plugin with its cube plugins.
     */
    override val cubePluginKey: Any
        get() = cubePluginKeyClass

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeDynamicCalcAndStoredPlugin {
        return CubeDynamicCalcAndStoredPlugin(context)
    }

    class CubeDynamicCalcAndStoredPlugin(ctx: CubeWorkspacePluginContext) : CubeWorkspacePlugin(ctx) {

        private var _cachedAggMapper: DynamicCalcAndStoredAggMapper? = null

        /**
         * The mapper is rebuilt only when the workspace metadata is a different Cube instance by
         * reference; otherwise the mapper built earlier is reused.
         */
        private val aggMapper: DynamicCalcAndStoredAggMapper
            get() {
                var r = _cachedAggMapper
                val newCube = context.cubeWorkspace.metadata
                if (r == null || r.cube !== newCube) {
                    r = DynamicCalcAndStoredAggMapper(newCube).also {
                        _cachedAggMapper = it
                    }
                }
                return r
            }

        /**
         * This runs each time an input writer is about to be created: it opens a separate
         * increment writer on the same transaction and registers an observer only when
         * createDataObserver returns one.
         */
        init {
            // 注册数据版本变化观察器
            ctx.inputRowWriterCreating.plusAssign { _, e ->
                createDataObserver(
                    ctx.cubeWorkspace.createWriter(
                        IncrementStrategy(),
                        e.dataObserverContext.transaction,
                        option = InputRowWriterOption.cachePartition
                    ),
                    e.dataObserverContext
                )?.let {
                    e.registerObserver(it)
                }
            }
        }

        private fun createDataObserver(
            writer: IInputRowWriter4Save,
            dataObserverContext: ICubeDataObserverContext
        ): ICubeDataObserver? {
            val m = aggMapper
            // No dimension has a DynamicCalcAndStored member, so there is nothing to maintain and
            // no observer is returned.
            if (m.isEmpty) return null
            else return DynamicCalcAndStoredDataObserver(
                writer, m.createMapRowIteratorBuilder(), context.cubeWorkspace.metadata, dataObserverContext
            )
        }

        override val key: Any
            get() = cubePluginKeyClass

    }

    private class DynamicCalcAndStoredDataObserver(
        private val writer: IInputRowWriter4Save,
        private val builder: IMapRowIteratorBuilder,
        cube: Cube,
        private val dataObserverContext: ICubeDataObserverContext
    ) : ICubeDataObserver {
        /**
         * This key is reused across rows: tryGetTargetIterator copies each source key into it, and
         * updateTarget writes this same instance after every step of the iterator built from it.
         */
        private val targetKeyCache = SimpleRowKey(cube, IntArray(cube.dimensions.count))
        private var incrementValueCache: StaticMeasureValueCollection? = null
        /**
         * The count is above zero while this observer's own write is in progress, and any row
         * reported during that write is ignored.
         */
        private var isMeWriteCount: Int = 0

        /**
         * An added row has no earlier value, so its values are written as the change itself.
         */
        override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
            tryGetTargetIterator(key)?.let {
                updateTarget(it, value)
            }
        }

        override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
            tryGetTargetIterator(key)?.let { targetItr ->
                val originalValues = dataObserverContext.originalValues
                var incrementValues = incrementValueCache
                // The buffer is reused between calls and replaced only when the measure count
                // differs, so it is overwritten on the next update.
                if (incrementValues == null || incrementValues.count != value.count) {
                    incrementValues = StaticMeasureValueCollection(value.count)
                    incrementValueCache = incrementValues
                }
                var i = 0
                val count = value.count
                while (i < count) {
                    val v = value[i++]
                    // Each defined measure contributes its new value minus the original one. For
                    // example, 10 over an original 7 gives 3. A difference equal to the default
                    // value is marked undefined, and measures that are undefined stay undefined.
                    if (v != undefined) {
                        val originalValue = originalValues[i - 1]
                        val incrementValue = DragonEngine.sub(v, originalValue)
                        incrementValues[i - 1] =
                            if (DragonEngine.isDefaultValue(incrementValue)) undefined else incrementValue
                    } else incrementValues[i - 1] = undefined
                }
                // Nothing is written when no measure actually changed.
                if (!incrementValues.allValuesIsUndefined())
                    updateTarget(targetItr, incrementValues)
            }
        }

        private fun tryGetTargetIterator(key: IDimensionKeys): IMapRowIterator? {
            if (isMeWriteCount > 0) return null
            val newKey = targetKeyCache
            key.array.copyInto(newKey.array)
            // When the iterator has no first target, null is returned and callers write nothing;
            // otherwise the iterator is already positioned on its first target.
            val itr = builder.createIterator(newKey)
            return if (itr.next()) {
                itr
            } else null
        }

        private fun updateTarget(itr: IMapRowIterator, incrementValues: IMeasureValues) {
            val newKey = targetKeyCache
            // Each step writes the shared key with the change; the counter brackets the write so
            // that any notification raised inside it is skipped.
            do {
                isMeWriteCount++
                writer.addOrUpdate(newKey, if (itr.operator == AggOperators.SUBTRACT) negate(incrementValues) else incrementValues)
                isMeWriteCount--
            } while (itr.next())
        }

        /** A subtracted factor adds its negated change to the target. */
        private fun negate(values: IMeasureValues): IMeasureValues = StaticMeasureValueCollection(values.count).also {
            // Undefined entries pass through unchanged, and each call builds a new collection
            // rather than using a cached one.
            for (i in 0 until values.count) it[i] = values[i].let { v -> if (v === undefined) v else DragonEngine.negate(v) }
        }

        override fun onForcePartition() {

        }

        /**
         * When the observed writer flushes, whatever the increment writer holds is forced as well.
         */
        override fun onFlush() {
            writer.force()
        }


    }

    /**
     * The mapper is built per Cube instance; isEmpty is true when no axis was added, and the cube
     * plugin then skips registering an observer.
     */
    private class DynamicCalcAndStoredAggMapper(val cube: Cube) {
        private val unit: MultiDimensionAggComputingUnit = createUnit()

        /**
         * 为每个含动态计算并存储成员的维度创建Axis
         */
        private fun createUnit(): MultiDimensionAggComputingUnit {
            val unit = MultiDimensionAggComputingUnit(cube)
            for (dim in cube.dimensions) {
                var axis: Axis? = null
                for (member in dim.members) {
                    if (member.storageType == MemberStorageTypes.DynamicCalcAndStored) {
                        if (axis == null) axis = Axis(dim)
                        // For each such member, its expanded expression and then the member itself
                        // are added to the dimension's single axis.
                        axis.add(member.expandedExpression)
                        axis.add(member)
                    }
                }
                if (axis != null) unit.add(axis)
            }
            return unit
        }

        private fun createAggShieldRuleMasker(unit: MultiDimensionAggComputingUnit): AggShieldRuleMasker {
            val aggShieldRuleBuilder = AggShieldRuleFilterBuilder(cube)

            aggShieldRuleBuilder.scanForMultiDimensionAggOld(unit)
            return aggShieldRuleBuilder.aggShieldRuleMasker
        }

        /**
         * This is declared after unit, so unit is already built when this initializer passes it to
         * the masker and the mapper.
         */
        private val proxy: MultiDimensionAggMapper = MultiDimensionAggMapper(unit, createAggShieldRuleMasker(unit))

        fun createMapRowIteratorBuilder() = proxy.createMapRowIteratorBuilder()

        val isEmpty get() = unit.axes.isEmpty()
    }

    /**
     * 增量更新策略
     */
    private class IncrementStrategy : IAddOrUpdateStrategy<IMeasureValues> {
        override val supportModifiedValue: Boolean
            get() = true
        private var incrementValueCache: StaticMeasureValueCollection? = null


        /**
         * For each measure, the incoming change is added to the current stored value; for example,
         * current 100 plus change 3 gives 103. An undefined or default change yields undefined for
         * that measure. The returned collection is cached and overwritten by the next call.
         */
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long): IMeasureValues {
            var incrementValues = incrementValueCache
            if (incrementValues == null || incrementValues.count != newValue.count) {
                incrementValues = StaticMeasureValueCollection(newValue.count)
                incrementValueCache = incrementValues
            }
            var i = 0
            val count = newValue.count
            while (i < count) {
                val measurePosition = i++
                val newMeasure = newValue[measurePosition]
                incrementValues[measurePosition] =
                    if (newMeasure === undefined || DragonEngine.isDefaultValue(newMeasure)) undefined else DragonEngine.add(
                        current[measurePosition],
                        newMeasure
                    )
            }
            return incrementValues
        }
    }

    private companion object {
        val cubePluginKeyClass = CubeDynamicCalcAndStoredPlugin::class.java
    }
}
