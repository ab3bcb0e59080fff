/*
 * Evaluates a lambda's right-hand side as a tree of CellExpression nodes against one target key.
 * The Cell leaves are collected once, at construction, and become the unit's factors. At
 * evaluation each Cell builds its own key from the target key and reads the value through the
 * caller's valueOf, so the unit never touches storage itself. Negation and the four operators go
 * through DragonEngine, so null and type handling follow that engine.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.DragonEngine

/**
 * The unit of a lambda expression "target = expression": arithmetic over numbers and cells.
 */
class ExpressionComputingUnit internal constructor(
    override val target: OverrideData,
    private val expression: CellExpression,
    private val text: String
) : IComputingUnit {

    /**
     * The factors are gathered in left-to-right tree order, so a cell referenced twice appears
     * twice.
     */
    override val factors: List<OverrideData> = ArrayList<OverrideData>().also { expression.collect(it) }

    override fun evaluate(targetKey: IntArray, valueOf: (IntArray) -> Any?): Any? = expression.evaluate(targetKey, valueOf)

    override fun toString(): String = text

    /**
     * A node of the right-hand side.
     */
    internal sealed class CellExpression {
        abstract fun evaluate(targetKey: IntArray, valueOf: (IntArray) -> Any?): Any?
        open fun collect(refs: MutableList<OverrideData>) {}

        class Number(private val value: java.math.BigDecimal) : CellExpression() {
            override fun evaluate(targetKey: IntArray, valueOf: (IntArray) -> Any?): Any? = value
        }

        /** The cell at the target key with ref's members put in. */
        class Cell(private val ref: OverrideData) : CellExpression() {
            override fun evaluate(targetKey: IntArray, valueOf: (IntArray) -> Any?): Any? {
                // The copy keeps the caller's target key unchanged for sibling nodes. For example,
                // target [3,7] with a ref that sets dimension 1 to 2 reads cell [3,2].
                val key = targetKey.copyOf()
                ref.applyTo(key)
                return valueOf(key)
            }

            override fun collect(refs: MutableList<OverrideData>) {
                refs.add(ref)
            }
        }

        class Negate(private val operand: CellExpression) : CellExpression() {
            override fun evaluate(targetKey: IntArray, valueOf: (IntArray) -> Any?): Any? =
                DragonEngine.negate(operand.evaluate(targetKey, valueOf))

            override fun collect(refs: MutableList<OverrideData>) = operand.collect(refs)
        }

        class Binary(private val operator: Char, private val left: CellExpression, private val right: CellExpression) : CellExpression() {
            override fun evaluate(targetKey: IntArray, valueOf: (IntArray) -> Any?): Any? {
                val l = left.evaluate(targetKey, valueOf)
                val r = right.evaluate(targetKey, valueOf)
                // Any operator other than + - * is treated as division. The parser only builds
                // Binary nodes with '+', '-', '*' or '/'.
                return when (operator) {
                    '+' -> DragonEngine.add(l, r)
                    '-' -> DragonEngine.sub(l, r)
                    '*' -> DragonEngine.multiply(l, r)
                    else -> DragonEngine.divide(l, r)
                }
            }

            override fun collect(refs: MutableList<OverrideData>) {
                left.collect(refs)
                right.collect(refs)
            }
        }
    }
}
