/*
 * Base of the member calculations read from JSON; "type" picks aggregation, piecewise or empty,
 * and each subtype builds its ExpressionUnitBuilder against the cube builder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder

/**
 * The calculation of a member. Without a "type" it is an aggregation, as for ExpressionUnitBuilder.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = AggExpressionMetadataItem::class)
@JsonSubTypes(
    JsonSubTypes.Type(value = AggExpressionMetadataItem::class, name = "aggLambda"),
    JsonSubTypes.Type(value = PiecewiseExpressionMetadataItem::class, name = "piecewiseExpression.v1"),
    JsonSubTypes.Type(value = EmptyExpressionMetadataItem::class, name = "emptyExpression.v1")
)
abstract class ExpressionMetadataItem(name: String) : MetadataItem(name) {
    /**
     * Aggregations leave their factor names unchecked here, and empty expressions ignore the cube
     * builder.
     */
    abstract fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder
}
