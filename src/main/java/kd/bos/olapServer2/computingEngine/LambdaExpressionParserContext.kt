/*
 * Turns a lambda's two text halves into an ExpressionComputingUnit with a recursive-descent
 * parser. parse reads the left half as exactly one reference and the right half as an expression,
 * and each half must be consumed to its end. Precedence comes from the call chain expression,
 * term, factor, so * and / bind tighter than + and -, and both levels are left-associative. Each
 * reference resolves through the cube's dimensions, or the main dimension, to an OverrideData that
 * sets a single position.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigDecimal

import kd.bos.olapServer2.computingEngine.ExpressionComputingUnit.CellExpression
import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.LinkedCubeWorkspaceCollection

/**
 * What both lambda parsers resolve against. A lambda is "target = expression": the target and each
 * cell reference are "Dimension.Member" or a bare "Member" of the main dimension, a name may be
 * bracketed ([2024]); the expression is arithmetic (+ - * /, unary -, parentheses, numbers).
 */
class LambdaExpressionParserContext(
    val cube: Cube,
    val mainDimension: Dimension?,
    val linkedCubes: LinkedCubeWorkspaceCollection
) {

    internal fun parse(item: LambdaExpression): ExpressionComputingUnit {
        // The joined text is used only in error messages and as the unit's toString.
        val text = item.expressLeft + " = " + item.expression
        val targetParser = Parser(item.expressLeft, text)
        val target = targetParser.reference()
        targetParser.end()
        val parser = Parser(item.expression, text)
        val expression = parser.expression()
        parser.end()
        return ExpressionComputingUnit(target, expression, text)
    }

    private inner class Parser(private val s: String, private val text: String) {
        private var i = 0

        private fun skip() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        private fun peek(): Char {
            skip()
            return if (i < s.length) s[i] else '\u0000'
        }

        /**
         * The reported position is 1-based and counts any whitespace already skipped.
         */
        private fun error(what: String): Nothing =
            throw IllegalArgumentException("$what at ${i + 1} in lambda expression: $text")

        fun end() {
            if (peek() != '\u0000') error("unexpected '${s[i]}'")
        }

        fun expression(): CellExpression {
            var left = term()
            while (peek() == '+' || peek() == '-') {
                // peek has already skipped whitespace, so i sits on the operator itself.
                val op = s[i++]
                // Operators are left-associative: 8 - 3 - 2 becomes Binary(-, Binary(-, 8, 3), 2),
                // which evaluates to 3.
                left = CellExpression.Binary(op, left, term())
            }
            return left
        }

        private fun term(): CellExpression {
            var left = factor()
            while (peek() == '*' || peek() == '/') {
                val op = s[i++]
                left = CellExpression.Binary(op, left, factor())
            }
            return left
        }

        private fun factor(): CellExpression {
            val c = peek()
            return when {
                // Unary signs recurse, so --5 becomes Negate(Negate(5)), and a leading + is simply
                // dropped.
                c == '-' -> { i++; CellExpression.Negate(factor()) }
                c == '+' -> { i++; factor() }
                c == '(' -> {
                    i++
                    val e = expression()
                    if (peek() != ')') error("missing ')'")
                    i++
                    e
                }
                // Digits and dots are gathered greedily and then checked by toBigDecimalOrNull, so
                // 1.2.3 fails with "bad number".
                c.isDigit() || c == '.' -> number()
                // A token that starts with a digit reaches number first. A bare member name
                // beginning with a digit must therefore be bracketed, as in [2024].
                c == '[' || isNameChar(c) -> CellExpression.Cell(reference())
                c == '\u0000' -> error("missing operand")
                else -> error("unexpected '$c'")
            }
        }

        private fun number(): CellExpression {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            val value = s.substring(start, i).toBigDecimalOrNull() ?: error("bad number")
            return CellExpression.Number(value)
        }

        private fun isNameChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

        private fun name(): String {
            if (peek() == '[') {
                // Brackets allow spaces or operator characters in a name. The content is trimmed
                // and ends at the first ']'.
                val close = s.indexOf(']', i)
                if (close < 0) error("missing ']'")
                val n = s.substring(i + 1, close).trim()
                i = close + 1
                return n
            }
            val start = i
            while (i < s.length && isNameChar(s[i])) i++
            if (start == i) error("missing name")
            return s.substring(start, i)
        }

        /** "Dimension.Member" or a bare member of the main dimension. */
        fun reference(): OverrideData {
            val first = name()
            val dimension: Dimension
            val memberName: String
            // No whitespace is skipped before the dot, so "Dim .Member" reads Dim as a bare member
            // and parsing then stops at the dot.
            if (i < s.length && s[i] == '.') {
                i++
                dimension = cube.dimensions[first]
                memberName = name()
            } else {
                dimension = mainDimension ?: error("no main dimension for '$first'")
                memberName = first
            }
            val position = dimension.members[memberName].position
            // Only the named dimension gets a position; every other dimension stays -1 and keeps
            // the target key's member.
            return OverrideData.ofMember(cube.dimensions.count, dimension, position)
        }
    }
}
