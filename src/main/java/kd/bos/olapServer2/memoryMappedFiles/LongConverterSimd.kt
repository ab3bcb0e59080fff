/*
 * Turns a multi-dimensional coordinate array into one Long by taking selected positions of the
 * input, subtracting each dimension's minimum and multiplying by that dimension's carry, while the
 * reverse mapping and max come from a delegate converter. create chooses a copy helper by the
 * number of selected positions: helpers with unrolled assignments for 1 to 6, and a loop for any
 * other count. toX first lets the helper fill a reused result buffer, then sums the weighted
 * offsets. toY and max never touch that buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.ILongConverter

/**
 * 带Simd模式的转换类<br></br>
 * all\part
 */
class LongConverterSimd<T : LongConverterSimd.CopyHelper>(private val carry: LongArray,
                                                          dimensionPosition: IntArray,
                                                          private val minValue: IntArray,
                                                          private val copyHelper: T,
                                                          private val toYProxy: ILongConverter<IntArray>) : ILongConverter<IntArray> {

    /**
     * Scratch buffer holding the selected coordinates; it is overwritten on every toX call instead
     * of being allocated per call.
     */
    private val result: IntArray = IntArray(carry.size)

    init {
        // Throws IllegalArgumentException unless all three arrays have the same length, because
        // toX indexes minValue and carry by the indices of result.
        require(carry.size == dimensionPosition.size && carry.size == minValue.size)
    }

    override fun toX(y: IntArray): Long {
        // The helper writes result[i] = y[dimensionPosition[i]] for each position, so y must be
        // long enough for the largest position.
        copyHelper.copyToResult(result, y)
        var x: Long = 0
        for (i in result.indices) {
            // Example: carry [100, 10, 1], minValue [1, 1, 1], dimensionPosition [2, 0, 3] and y
            // [5, 9, 3, 7] give result [3, 5, 7], so x = 2*100 + 4*10 + 6*1 = 246.
            x += getValue(result[i], minValue[i], carry[i])
        }
        return x
    }

    /**
     * The reverse mapping is passed to toYProxy unchanged; toY does not use carry, minValue or the
     * result buffer.
     */
    override fun toY(x: Long): IntArray {
        return toYProxy.toY(x)
    }

    /**
     * Taken from toYProxy as is; toX does not compare its sum against this value.
     */
    override val max: Long
        get() {
        return toYProxy.max
    }

    /**
     * Each subclass maps y into result by the positions it captured when it was built, so
     * result[i] = y[dimensionPosition[i]].
     */
    sealed class CopyHelper {
        abstract fun copyToResult(result: IntArray, y: IntArray)
    }

    /**
     * 维度值为1的copy帮助类
     */
    private class CopyHelper1(dimensionPosition: IntArray) : CopyHelper() {
        /**
         * The position is read once, when the helper is built; an index outside y fails only
         * later, during copyToResult.
         */
        private val yIndex0 = dimensionPosition[0]
        override fun copyToResult(result: IntArray, y: IntArray) {
            result[0] = y[yIndex0]
        }
    }

    /**
     * 维度值为2的copy帮助类
     */
    private class CopyHelper2(dimensionPosition: IntArray) : CopyHelper() {
        private val yIndex0 = dimensionPosition[0]
        private val yIndex1 = dimensionPosition[1]
        override fun copyToResult(result: IntArray, y: IntArray) {
            result[0] = y[yIndex0]
            result[1] = y[yIndex1]
        }
    }

    /**
     * 维度值为3的copy帮助类
     */
    private class CopyHelper3(dimensionPosition: IntArray) : CopyHelper() {
        private val yIndex0 = dimensionPosition[0]
        private val yIndex1 = dimensionPosition[1]
        private val yIndex2 = dimensionPosition[2]
        override fun copyToResult(result: IntArray, y: IntArray) {
            result[0] = y[yIndex0]
            result[1] = y[yIndex1]
            result[2] = y[yIndex2]
        }
    }

    /**
     * 维度值为4的copy帮助类
     */
    private class CopyHelper4(dimensionPosition: IntArray) : CopyHelper() {
        private val yIndex0 = dimensionPosition[0]
        private val yIndex1 = dimensionPosition[1]
        private val yIndex2 = dimensionPosition[2]
        private val yIndex3 = dimensionPosition[3]
        override fun copyToResult(result: IntArray, y: IntArray) {
            result[0] = y[yIndex0]
            result[1] = y[yIndex1]
            result[2] = y[yIndex2]
            result[3] = y[yIndex3]
        }
    }

    /**
     * 维度值为5的copy帮助类
     */
    private class CopyHelper5(dimensionPosition: IntArray) : CopyHelper() {
        private val yIndex0 = dimensionPosition[0]
        private val yIndex1 = dimensionPosition[1]
        private val yIndex2 = dimensionPosition[2]
        private val yIndex3 = dimensionPosition[3]
        private val yIndex4 = dimensionPosition[4]
        override fun copyToResult(result: IntArray, y: IntArray) {
            result[0] = y[yIndex0]
            result[1] = y[yIndex1]
            result[2] = y[yIndex2]
            result[3] = y[yIndex3]
            result[4] = y[yIndex4]
        }
    }

    /**
     * 维度值为6的copy帮助类
     */
    private class CopyHelper6(dimensionPosition: IntArray) : CopyHelper() {
        private val yIndex0 = dimensionPosition[0]
        private val yIndex1 = dimensionPosition[1]
        private val yIndex2 = dimensionPosition[2]
        private val yIndex3 = dimensionPosition[3]
        private val yIndex4 = dimensionPosition[4]
        private val yIndex5 = dimensionPosition[5]
        override fun copyToResult(result: IntArray, y: IntArray) {
            result[0] = y[yIndex0]
            result[1] = y[yIndex1]
            result[2] = y[yIndex2]
            result[3] = y[yIndex3]
            result[4] = y[yIndex4]
            result[5] = y[yIndex5]
        }
    }

    /**
     * 其他维度数的copy帮助类
     */
    private class CopyHelperAll(private val dimensionPosition: IntArray) : CopyHelper() {
        override fun copyToResult(result: IntArray, y: IntArray) {
            // Loops over the captured array to perform the same mapping as the unrolled helpers;
            // with an empty array it copies nothing.
            for (i in dimensionPosition.indices) {
                result[i] = y[dimensionPosition[i]]
            }
        }
    }

    companion object {
        /**
         * 根据参数计算实际值
         *
         * @param d 维度位置
         * @param m 最小值
         * @param c 进位
         * @return 实际值
         */
        @JvmStatic
        fun getValue(d: Int, m: Int, c: Long): Long {
            // d - m is computed as an Int and then widened for the Long multiplication; for
            // example, d = 5, m = 1 and c = 10 give 40.
            return (d - m) * c
        }

        fun create(carry: LongArray,
                   dimensionPosition: IntArray,
                   minValue: IntArray,
                   toYProxy: ILongConverter<IntArray>): ILongConverter<IntArray> {
            // Any count other than 1 to 6, including 0, goes to CopyHelperAll; with 0 positions
            // toX sums nothing and returns 0.
            return when (dimensionPosition.size) {
                1 -> LongConverterSimd(carry, dimensionPosition, minValue, CopyHelper1(dimensionPosition), toYProxy)
                2 -> LongConverterSimd(carry, dimensionPosition, minValue, CopyHelper2(dimensionPosition), toYProxy)
                3 -> LongConverterSimd(carry, dimensionPosition, minValue, CopyHelper3(dimensionPosition), toYProxy)
                4 -> LongConverterSimd(carry, dimensionPosition, minValue, CopyHelper4(dimensionPosition), toYProxy)
                5 -> LongConverterSimd(carry, dimensionPosition, minValue, CopyHelper5(dimensionPosition), toYProxy)
                6 -> LongConverterSimd(carry, dimensionPosition, minValue, CopyHelper6(dimensionPosition), toYProxy)
                else -> LongConverterSimd(carry, dimensionPosition, minValue, CopyHelperAll(dimensionPosition), toYProxy)
            }
        }
    }
}
