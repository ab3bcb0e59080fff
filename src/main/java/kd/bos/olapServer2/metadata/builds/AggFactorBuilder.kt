/*
 * Holds one aggregation factor as fields of an XObject: a member name, an optional id and a plus
 * or subtract operator. It builds an AggFactor from them. In storage the operator is kept as the
 * enum name. In JSON it appears as a single character through the private operator property, and
 * the enum-typed property is hidden from JSON.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class AggFactorBuilder : IXObjectView , INamedBuilder {

    @JsonIgnore
    override val x: XObject

    @JsonCreator
    constructor() : this(XObject()) {

    }

    constructor(x: XObject) : super() {
        this.x = x
    }

    constructor(source: AggFactor) : this(XObject()) {

        XObject.loading(x, source.xId) {
            this.id = source.id
            this.name = source.factor.name
            this.aggOperator = source.operator
        }
    }

    var id: String?
        get() = x.getValueWithNull(ID_FIELD)
        set(value: String?) {
            x.setValue(ID_FIELD, value)
        }

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var aggOperator: AggOperators
        get() = AggOperators.getOperator(x.getValue(AGGOPERATOR_FIELD))
        set(value: AggOperators) {
            x.setValue(AGGOPERATOR_FIELD, value.name)
        }

    //以运算符字符序列化aggOperator
    @get:JsonGetter
    @set:JsonSetter
    private var operator: Char
        get() {
            return aggOperator.code
        }
        set(value) {
            aggOperator = AggOperators.getOperator(value)
        }

    fun build(members: MemberCollection): AggFactor {
        // The member is resolved by name in the given collection at build time, not when the name
        // is set.
        return AggFactor(x.id, members.get(name), id, aggOperator)
    }

    override fun toString(): String {
        // For example, member Sales with id f0 prints as [Sales:f0] followed by the operator.
        return "[$name:$id]$aggOperator"
    }

    companion object {
        val ID_FIELD = XSystemFieldContainer.registerStringField("id", 501)
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 502)
        val AGGOPERATOR_FIELD = XSystemFieldContainer.registerNotNullStringField("aggOperators", 503, AggOperators.PLUS.name)
    }

}
