/*
 * Enumerates every combination of its steps' mapping rows like an odometer, with the last step
 * varying fastest. Each step rewrites the shared cell key in place, and the combined sign comes
 * from xor over each step's current operator.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

class AggTargetRowIterator(val steps: Array<AggTargetRowStep>) : MultiDimensionAggMapper.IMapRowIterator {
    override val operator: AggOperators
        get() {
            // PLUS is the identity, so steps at PLUS, SUBTRACT, SUBTRACT combine to PLUS.
            var result = AggOperators.PLUS
            for (step in this.steps) {
                result = result.xor(step.currentOperator)
            }
            return result
        }

    val onlyOneRow: Boolean
        get() = this.steps.all { it.onlyOneRow }

    private var _cellKey: IntArray = IntArray(0)

    override fun next(): Boolean {
        // When a step wraps back to row 0 it returns true, and the step before it advances; false
        // is returned only once every step has wrapped.
        for (i in this.steps.indices.reversed()) {
            if (!this.steps[i].addNext(this._cellKey)) {
                return true
            }
        }
        return false
    }

    override val isStored: Boolean
        get() = this.steps.all { it.isStored }

    fun reset(cellKey: IntArray, resetLastStep: Boolean) {
        this._cellKey = cellKey;
        for (step in this.steps) {
            step.transform(cellKey)
        }
        // Setting the last step's index to -1 makes the first next() land on that step's row 0.
        if (resetLastStep) {
            this.steps[this.steps.size - 1].resetLastStep()
        }
    }
}
