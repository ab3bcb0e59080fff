package kd.bos.olapServer2.computingEngine

/**
 * A unit that computes one target cell per key: target holds the member positions it sets, -1
 * elsewhere; each factor is a cell read relative to the target key.
 */
interface IComputingUnit {
    val target: OverrideData

    val factors: List<OverrideData>

    /** The target value for targetKey, reading factor cells through valueOf. */
    fun evaluate(targetKey: IntArray, valueOf: (IntArray) -> Any?): Any?
}
