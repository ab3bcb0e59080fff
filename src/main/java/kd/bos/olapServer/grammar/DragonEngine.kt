package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.math.MathContext

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined

/**
 * Arithmetic over measure values: BigDecimal for decimal measures, null for an empty cell.
 * undefined (not given) counts as empty. Any Number is accepted and normalised to BigDecimal.
 */
object DragonEngine {

    private fun toDecimal(value: Any?): BigDecimal? = when (value) {
        null -> null
        undefined -> null
        is BigDecimal -> value
        is Int, is Long, is Short, is Byte -> BigDecimal.valueOf((value as Number).toLong())
        is Number -> BigDecimal(value.toString())
        else -> throw NotSupportedException("not support value " + value.javaClass.name)
    }

    fun plus(value: Any?): Any? = toDecimal(value)

    fun negate(value: Any?): Any? = toDecimal(value)?.negate()

    fun isDefaultValue(value: Any?): Boolean {
        val v = toDecimal(value)
        return v == null || v.signum() == 0
    }

    /** An empty side leaves the other; two empty sides stay empty. */
    fun add(a: Any?, b: Any?): Any? {
        val x = toDecimal(a) ?: return toDecimal(b)
        val y = toDecimal(b) ?: return x
        return x.add(y)
    }

    fun sub(a: Any?, b: Any?): Any? {
        val x = toDecimal(a) ?: return negate(b)
        val y = toDecimal(b) ?: return x
        return x.subtract(y)
    }

    /** An empty factor makes the product empty. */
    fun multiply(a: Any?, b: Any?): Any? {
        val x = toDecimal(a) ?: return null
        val y = toDecimal(b) ?: return null
        return x.multiply(y)
    }

    /** An empty side or a zero divisor makes the quotient empty. */
    fun divide(a: Any?, b: Any?): Any? {
        val x = toDecimal(a) ?: return null
        val y = toDecimal(b) ?: return null
        if (y.signum() == 0) return null
        return x.divide(y, MathContext.DECIMAL128)
    }
}
