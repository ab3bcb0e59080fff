package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.metadata.Cube

/**
 * The units of one computing command and its scope filter. Multi-dimension units are kept apart
 * and are not counted in count.
 */
class ComputingLevel(cube: Cube, command: ComputingCommandInfo) : Iterable<IComputingUnit> {
    val filter: DimensionFilterCollection = DimensionFilterCollection.from(cube.dimensions, command.filters)

    private val _units = ArrayList<IComputingUnit>()
    private val _multiAggUnits = ArrayList<MultiDimensionAggComputingUnit>()

    val count: Int
        get() = _units.size

    val multiAggUnits: List<MultiDimensionAggComputingUnit>
        get() = _multiAggUnits

    fun add(unit: IComputingUnit) {
        _units.add(unit)
    }

    fun add(unit: MultiDimensionAggComputingUnit) {
        _multiAggUnits.add(unit)
    }

    override fun iterator(): Iterator<IComputingUnit> = _units.iterator()

    /** Every unit needs a factor, and no two units may compute the same target. */
    fun check() {
        val targets = HashSet<OverrideData>()
        for (unit in _units) {
            if (unit.factors.isEmpty()) throw IllegalArgumentException("computing unit $unit has no factor")
            if (!targets.add(unit.target)) throw IllegalArgumentException("computing unit $unit repeats a target")
        }
        for (unit in _multiAggUnits) unit.check()
    }
}
