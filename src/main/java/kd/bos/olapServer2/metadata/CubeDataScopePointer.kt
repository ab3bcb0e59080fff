/*
 * Holds a CubeDataScope either given directly or resolved from a cube by its scope name.
 */
package kd.bos.olapServer2.metadata

class CubeDataScopePointer : AbstractMetadataPointer<CubeDataScope> {

    val scopeName: String?

    constructor(directValue: CubeDataScope?) : super(directValue) {
        scopeName = null
    }

    constructor(
            cubePoint: IMetadataPointer<Cube>,
            scopeName: String
    ) : super(cubePoint) {
        this.scopeName = scopeName
    }

    override fun getValueCore(cube: Cube): CubeDataScope {
        // Only the cube-pointer constructor sets scopeName, so a directly built pointer that
        // reaches here throws on the !! check.
        return cube.cubeDataScopes[scopeName!!]
    }
}
