/*
 * Three kinds of cube data scope: private, global or none.
 */
package kd.bos.olapServer2.metadata.builds

enum class CubeDataScopeType
{
    PRIVATE_SCOPE,
    GLOBAL_SCOPE,
    NONE
}
