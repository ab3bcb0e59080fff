/*
 * Base type for expression unit builders, keeping type tag strings, builder subclasses and
 * ExpressionUnit kinds in step. Jackson picks the subclass from the "type" property. The XObject
 * form of select does the same from the stored type field, the builder form of select writes the
 * tag, and from turns a built unit back into a builder. A tag string added or renamed must be
 * changed in the annotations and in both select methods, or objects saved by one path won't load
 * through the other.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.EmptyExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

/**
 * JSON without a "type" property deserializes as AggExpressionUnitBuilder.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = AggExpressionUnitBuilder::class)
@JsonSubTypes(*[JsonSubTypes.Type(value = EmptyExpressionUnitBuilder::class, name = "emptyExpression.v1"), JsonSubTypes.Type(value = AggExpressionUnitBuilder::class, name = "aggLambda"), JsonSubTypes.Type(value = PiecewiseExpressionUnitBuilder::class, name = "piecewiseExpression.v1")])
abstract class ExpressionUnitBuilder(@field:JsonIgnore val x: XObject) {
    abstract fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): ExpressionUnit

    companion object {
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 201)

        /**
         * Lets code in this module read or set the tag on any XObject directly.
         */
        internal var XObject.type: String
            get() = getValue(TYPE_FIELD)
            set(value) {
                setValue(TYPE_FIELD, value)
            }

        /**
         * Null gives null, and the returned builder wraps the same XObject. For example, a stored
         * "aggLambda" gives an AggExpressionUnitBuilder over that object. An unknown tag throws a
         * not-supported exception that cites the current version.
         */
        fun select(xObj: XObject?): ExpressionUnitBuilder? {
            if (xObj == null)
                return null

            when (xObj.type) {
                "emptyExpression.v1" -> return EmptyExpressionUnitBuilder(xObj)

                "aggLambda" -> return AggExpressionUnitBuilder(xObj)

                "piecewiseExpression.v1" -> return PiecewiseExpressionUnitBuilder(xObj)

                else -> throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
            }
        }

        /**
         * Stamps the tag that matches the builder's runtime class and returns that same XObject.
         * Null gives null.
         */
        fun select(builder: ExpressionUnitBuilder?): XObject? {
            if (builder == null)
                return null

            when (builder) {
                is AggExpressionUnitBuilder -> builder.x.type = "aggLambda"
                is PiecewiseExpressionUnitBuilder -> builder.x.type = "piecewiseExpression.v1"
                is EmptyExpressionUnitBuilder -> builder.x.type = "emptyExpression.v1"

                else -> throw NotSupportedException()
            }
            return builder.x
        }

        /**
         * Dispatches on the runtime kind of the built unit. Null gives null, and any other kind
         * throws.
         */
        fun from(source: ExpressionUnit?): ExpressionUnitBuilder? {
            when (source) {
                null -> return null

                is AggExpressionUnit -> return AggExpressionUnitBuilder(source)

                is PiecewiseExpressionUnit -> return PiecewiseExpressionUnitBuilder(source)

                is EmptyExpressionUnit -> return EmptyExpressionUnitBuilder(source)

                else -> throw NotSupportedException()
            }
        }
    }
}
