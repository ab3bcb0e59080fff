/*
 * Holds index constants for a function context array and reads its entries by index.
 */
package kd.bos.olapServer2.metadata.partitions

object PartitionFunctionContextProperty {

    // 值为Boolean,true 表示当前的context是动态成员定义生成的, false或未赋值则不是
    const val DynamicCalcProperty = 0

    fun getContextValue(context: Array<Any?>?, propertyIndex: Int): Any? {
        // A null array or an index outside 0..size-1 returns null instead of throwing.
        return if (context != null && 0 <= propertyIndex && propertyIndex <= context.size - 1) context[propertyIndex] else null
    }

}
