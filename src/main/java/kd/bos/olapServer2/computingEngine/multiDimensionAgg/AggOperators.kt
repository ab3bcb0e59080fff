/*
 * Defines the consolidation operators with their one-character codes, lookups by code or by enum
 * name, and a sign algebra for chaining aggregation steps. toString gives the bare code, so PLUS
 * prints as "+". xor treats PLUS and SUBTRACT like +1 and -1 under multiplication, and rejects
 * every other operator.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.tools.Res

enum class AggOperators(val code: Char) {
    PLUS('+'),
    SUBTRACT('-'),
    MULTIPLY('*'),
    DIVIDE('/'),
    NoConsolidationInCurrentDimension('~'),
    NoConsolidationInAnyDimension('^'),
    ERROR('E');

    override fun toString(): String {
        // Concatenating with "" turns the Char into a one-character String.
        return "" + code
    }

    companion object {
        /**
         * Any character outside the seven codes throws the not-supported exception from Res rather
         * than returning null.
         */
        fun getOperator(code: Char): AggOperators {
            when (code) {
                '+' -> return PLUS
                '-' -> return SUBTRACT
                '*' -> return MULTIPLY
                '/' -> return DIVIDE
                '~' -> return NoConsolidationInCurrentDimension
                '^' -> return NoConsolidationInAnyDimension
                'E' -> return ERROR
                else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1, code)
            }
        }

        /**
         * Matches the exact, case-sensitive enum names; an unknown name throws the same
         * not-supported exception as the code lookup.
         */
        fun getOperator(name: String): AggOperators {
            when (name) {
                "PLUS" -> return PLUS
                "SUBTRACT" -> return SUBTRACT
                "MULTIPLY" -> return MULTIPLY
                "DIVIDE" -> return DIVIDE
                "NoConsolidationInCurrentDimension" -> return NoConsolidationInCurrentDimension
                "NoConsolidationInAnyDimension" -> return NoConsolidationInAnyDimension
                "ERROR" -> return ERROR
                else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1, name)
            }
        }
    }

    /**
     * ERROR counts as no-consolidation along with both NoConsolidation operators.
     */
    val isNoConsolidation: Boolean
        get() = (this == NoConsolidationInAnyDimension
                || this == NoConsolidationInCurrentDimension
                || this == ERROR)

    // Only PLUS and SUBTRACT can be combined; any other pair throws.
    fun xor(other: AggOperators): AggOperators {
        // Works like sign multiplication: SUBTRACT.xor(SUBTRACT) gives PLUS, as -1 times -1 gives
        // +1.
        if (this == PLUS) {
            if (other == PLUS) {
                return PLUS
            } else if (other == SUBTRACT) {
                return SUBTRACT
            }
        } else if (this == SUBTRACT) {
            if (other == PLUS) {
                return SUBTRACT
            } else if (other == SUBTRACT) {
                return PLUS
            }
        }
        // Reached for pairs such as PLUS.xor(MULTIPLY) or DIVIDE.xor(PLUS).
        return throwNotSupportedException(other)
    }

    /**
     * Declared to return AggOperators so xor can return its result, but it always throws.
     */
    private fun throwNotSupportedException(operator: AggOperators): AggOperators {
        throw Res.getNotSupportedException(Res.AggOperatorsException_1, this, operator)
    }

    /**
     * MULTIPLY, DIVIDE, NoConsolidationInAnyDimension and ERROR are excluded.
     */
    val isDynamicCalcSupportedType: Boolean
        get() = (this == AggOperators.PLUS || this == AggOperators.SUBTRACT
                || this == AggOperators.NoConsolidationInCurrentDimension)
}
