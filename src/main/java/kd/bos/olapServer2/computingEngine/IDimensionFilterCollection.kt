package kd.bos.olapServer2.computingEngine

interface IDimensionFilterCollection {
    /** True when some filter leaves no member, so nothing can match. */
    fun isEmptyScope(): Boolean
}
