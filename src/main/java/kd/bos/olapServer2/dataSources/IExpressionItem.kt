/*
 * Marks the expressions a computing command may carry; the "type" property picks aggregation,
 * multi-dimension aggregation, or a JS or dragon lambda.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One expression of a computing command.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = AggExpression::class, name = "aggExpression"),
    JsonSubTypes.Type(value = MultiDimensionAggExpression::class, name = "multiDimensionAggExpression"),
    JsonSubTypes.Type(value = JsLambdaExpression::class, name = "jsLambda"),
    JsonSubTypes.Type(value = DragonLambdaExpression::class, name = "dragonLambda")
)
interface IExpressionItem
