/*
 * Type of the "dragonLambda" computing expression; adds nothing to LambdaExpression.
 */
package kd.bos.olapServer2.dataSources

class DragonLambdaExpression : LambdaExpression()
