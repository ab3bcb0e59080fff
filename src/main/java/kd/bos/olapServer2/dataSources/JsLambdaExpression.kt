/*
 * Type of the "jsLambda" computing expression; adds nothing to LambdaExpression.
 */
package kd.bos.olapServer2.dataSources

class JsLambdaExpression : LambdaExpression()
