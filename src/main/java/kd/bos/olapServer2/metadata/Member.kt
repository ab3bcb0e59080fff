/*
 * Base class for dimension members whose `position` carries the member's fixed number and its
 * state. A position of 0 marks the null member, a negative position marks a deleted member stored
 * as -(n + 1), and any other value is used as is. The init block checks the global ID and the name
 * of members that are not deleted. Equality and hashing use only the position. Subclasses supply
 * aggregation shield rules and expressions, and the non-null expression getters throw when a
 * subclass returns none.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

abstract class Member(
    xId: Int,
    name: String,
    aliases: Collection<String>,
    fixedNumber: Int,
    globalID: UUID,
    dimension: Dimension,
    storageType: MemberStorageTypes
) : ComponentMetadata(xId, name, aliases, fixedNumber, globalID) {
    companion object{
        /**
         * The name accepted without validation for the member whose fixed number is 0.
         */
        val Null="null";
        const val nullFixedNumber=0;
    }
    val storageType: MemberStorageTypes = storageType;

    private var _dimension:Dimension=dimension;
    val dimension:Dimension get() = _dimension;

    /**
     * Returns the raw position, so the value is negative for a deleted member.
     */
    val fixedNumber: Int get() = this.position;
    // deleted members keep their number encoded as -(n + 1)
    val originalFixedNumber:Int get(){
        // Example: fixed number 5 is stored as -6 when deleted, and -(-6) - 1 gives back 5.
        return if (this.position < 0) -this.position - 1 else this.position;
    }

    private val isNull:Boolean get() = this.position == nullFixedNumber;
    val isDeleted:Boolean get() = this.position < 0;
    init {
        if (!this.isDeleted) {
            // A member that is not deleted must have a global ID in which neither 64-bit half is
            // zero; deleted members skip every check here.
            require(!(globalID.mostSignificantBits == 0L || globalID.leastSignificantBits == 0L));
            if (!this.isNull) {
                StringValidator.validateMember(name);
            }
            else if (!Null.equals(name, true)) {
                StringValidator.validateMember(name);
            }
        }
    }
    @Throws(RuntimeException::class)
    fun getCaption(): String {
        throw RuntimeException();
    }

    @Throws(RuntimeException::class)
    fun getDescription(): String {
        throw RuntimeException();
    }

    abstract val aggShieldRule: AggShieldRule
    abstract val aggShieldRuleMasker: IAggShieldRuleMasker?
    abstract fun tryGetOriginal(): ExpressionUnit?
    abstract fun tryGetExpandedExpression(): ExpressionUnit?
    val expandedExpression:ExpressionUnit get() {
        // Throws a not-supported exception when the subclass returns null.
        return this.tryGetExpandedExpression()?:
        throw Res.getNotSupportedException(Res.ExpressionMetadataContainerException_2, this.name);
    }

    val originalExpression:ExpressionUnit
        get() {
        return tryGetOriginal()?:
        throw Res.getNotSupportedException(Res.ExpressionMetadataContainerException_2, this.name);
    }

    val expressionRuleEnabled:Boolean
        get() {
            // True only for calculated storage types whose original expression is a
            // `PiecewiseExpressionUnit`.
            return (this.storageType.isCalculated) && (tryGetOriginal() is PiecewiseExpressionUnit);
        }


    override fun hashCode(): Int {
        return this.position;
    }

    override fun equals(other: Any?): Boolean {
        // Two members with the same position are equal whatever their names or dimensions.
        return ((this === other) || ((other is Member) && other.position == this.position));
    }

    override fun toString(): String {
        return "Member["+this.position+"]:${this.name}";
    }

    fun resetDimension(parent:Dimension) {
        // Changes only the owning dimension; the position, and so equality and hash, stay the
        // same.
        this._dimension=parent;
    }
}
