/*
 * Reads the "emptyExpression.v1" expression and builds an empty expression unit; the cube builder
 * is not used.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.EmptyExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder

/**
 * An expression with no content.
 */
class EmptyExpressionMetadataItem(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")

    override fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder = EmptyExpressionUnitBuilder()
}
