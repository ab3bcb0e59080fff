/*
 * Handles a create-cube command: validates the name, rejects a name that an existing cube already
 * uses in any case, fills a new CubeBuilder under cubeId and hands it to the OLAP workspace to
 * create.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.StringValidator

/**
 * Creates an empty cube, with the command's properties, under the given id.
 */
class CubeCreateMetadataCommand(
    private val metaCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeId: Int
) {
    fun execute(): CellSet? {
        require(metaCmdInfo.metadataType == MetadataTypes.Cube && metaCmdInfo.action == CommandTypes.create)
        val cubeName = metaCmdInfo.name
        StringValidator.validate(cubeName)
        // Compared ignoring case, so Sales clashes with an existing SALES.
        if (olapWorkspace.cubeWorkspaces.any { it.metadata.name.equals(cubeName, true) }) {
            throw RuntimeException("cube \"$cubeName\" already exists")
        }
        val builder = CubeBuilder()
        XObject.loading(builder.x, cubeId) {
            builder.name = cubeName
        }
        // The command's property entries are copied into a PropertyValueCollection and loaded into
        // the builder after the name is set.
        builder.properties.from(PropertyValueCollection(metaCmdInfo.properties.entries.associate { it.key to it.value }))
        olapWorkspace.createCubeWorkspace(builder)
        return null
    }
}
