/*
 * Classifies a member as stored, computed on the fly, or both, and parses the textual code for
 * that choice.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

/**
 * 成员存储类型。
 */

enum class MemberStorageTypes(val code: String?) {
    Stored(null), DynamicCalc("dynamicCalc"), DynamicCalcAndStored("dynamicCalcAndStored");

    /**
     * True for Stored and DynamicCalcAndStored.
     */
    val isStored: Boolean
        /**
         * 该成员是否需要存储。
         */
        get() = this != DynamicCalc

    /**
     * True for DynamicCalc and DynamicCalcAndStored.
     */
    val isCalculated: Boolean
        /**
         * 该成员是否需要计算。
         */
        get() = this != Stored

    companion object {
        /**
         * 将代号转换为 `MemberStorageTypes` 枚举值。
         * @param code 代号字符串。
         * @return `MemberStorageTypes` 枚举值，Stored（未指定代号时）、DynamicCalc（指定代号为"DynamicCalc"(不区分大小写)时）或 DynamicCalcAndStored（指定代号为"DynamicCalcAndStored"(不区分大小写)时）。
         * @throws RuntimeException 该代号无法识别。
         */
        fun codeToStorageType(code: String?): MemberStorageTypes {
            // Stored has a null code, so only a missing or empty code maps to it.
            if (code == null || code.isEmpty()) return Stored

            // Matching ignores case, so "DYNAMICCALC" gives DynamicCalc; any other text throws.
            if (DynamicCalc.code.equals(code, ignoreCase = true)) return DynamicCalc
            if (DynamicCalcAndStored.code.equals(code, ignoreCase = true)) return DynamicCalcAndStored

            throw Res.getRuntimeException(Res.MemberStorageTypesException_1, code)
        }
    }
}
