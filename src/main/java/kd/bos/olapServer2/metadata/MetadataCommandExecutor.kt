/*
 * Runs one metadata command against a cube, choosing locking and a command class by the command's
 * metadata type and action. execute is the entry point: cube creation goes through runCreateCube,
 * valid-data rules run without the write lock, and everything else runs under
 * olapWorkspace.enterWrite for the cube. Both paths resolve the cube workspace, perform the
 * command, then raise the workspace's metadataUpdated event with the transaction version.
 */
package kd.bos.olapServer2.metadata

import java.nio.channels.ClosedChannelException

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.WriteTransaction

class MetadataCommandExecutor private constructor(
    private val metaCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    cubeWorkspace: CubeWorkspace?,
    cubeName: String,
    transaction: WriteTransaction? = null
) {

    private val cubeName: String
    /**
     * Taken from the transaction, or -1 when none is given, and passed in
     * MetadataUpdatedEventArgs.
     */
    private val version: Long
    /**
     * Either supplied at construction or set by runWithoutLock before run reads it.
     */
    private var _cubeWorkspace: CubeWorkspace?

    constructor(metaCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace) : this(metaCmdInfo, olapWorkspace, cubeWorkspace, cubeWorkspace.metadata.name)

    /**
     * Only this constructor accepts a transaction; the workspace-based one always leaves version
     * at -1.
     */
    constructor(metaCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeName: String, transaction: WriteTransaction? = null) : this(metaCmdInfo, olapWorkspace, null, cubeName, transaction)


    init {
        this.cubeName = cubeName
        _cubeWorkspace = cubeWorkspace
        version = transaction?.version ?: -1L
    }

    fun run(): CellSet? {
        // Cube creation is rejected here because it has no workspace yet; execute routes it to
        // runCreateCube instead.
        require(!(metaCmdInfo.metadataType == MetadataTypes.Cube && metaCmdInfo.action == CommandTypes.create))
        val cubeWorkspace = _cubeWorkspace ?: olapWorkspace.getCubeWorkspace(cubeName)

        // A closed workspace fails fast with ClosedChannelException before any command object is
        // built.
        if (cubeWorkspace.isClosed()) {
            throw ClosedChannelException()
        }

        return when (metaCmdInfo.metadataType) {
            MetadataTypes.Cube -> CubeMetadataCommand(
                metaCmdInfo,
                olapWorkspace,
                cubeWorkspace
            ).execute()
            MetadataTypes.Dimension -> DimensionMetadataCommand(
                metaCmdInfo,
                olapWorkspace,
                cubeWorkspace
            ).execute()
            MetadataTypes.Member -> MemberMetadataCommand(
                metaCmdInfo,
                olapWorkspace,
                cubeWorkspace
            ).execute()
            MetadataTypes.Measure -> MeasureMetadataCommand(
                metaCmdInfo,
                olapWorkspace,
                cubeWorkspace
            ).execute()
            MetadataTypes.Partition -> PartitionMetadataCommand(
                metaCmdInfo,
                olapWorkspace,
                cubeWorkspace
            ).execute()
            // These commands need only the cube workspace, not the OLAP workspace.
            MetadataTypes.AggFactor -> AggFactorMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            MetadataTypes.AggShieldRule -> AggShieldRuleMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            MetadataTypes.ValidDataRule -> ValidDataRuleMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            MetadataTypes.PiecewiseExpression -> PiecewiseExpressionMetadataCommand(metaCmdInfo, cubeWorkspace).execute()
            MetadataTypes.CubeDataScope -> CubeDataScopeMetadataCommand(metaCmdInfo,cubeWorkspace).execute()
            else -> throw NotSupportedException()
        }
    }

    fun execute(): CellSet? {
        return if (metaCmdInfo.metadataType == MetadataTypes.Cube && metaCmdInfo.action == CommandTypes.create) {
            runCreateCube()
        } else {
            //有效数据规则不需要写锁
            if (metaCmdInfo.metadataType == MetadataTypes.ValidDataRule)
                // Runs the same steps as the locked branch, just outside enterWrite.
                runWithoutLock()
            else olapWorkspace.enterWrite(cubeName) {
                runWithoutLock()
            }
        }
    }

    private fun runWithoutLock() : CellSet? {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        // The freshly fetched workspace is stored so run uses it instead of any supplied at
        // construction.
        _cubeWorkspace = cubeWorkspace
        // Calling run directly skips the event below; going through execute makes listeners see
        // each change.
        val ret = run()
        //CubeWorkspace的OnMetadataUpdated
        cubeWorkspace.metadataUpdated.invoke(
            cubeWorkspace.plugins.context,
            MetadataUpdatedEventArgs(version, metaCmdInfo)
        )
        return ret
    }

    private fun runCreateCube(): CellSet? {
        // The cube name given to the executor must match the name in the command.
        require(cubeName == metaCmdInfo.name) { "cubeName in initialcatalog is different from cubeName in commandInfo" }
        val result = CubeCreateMetadataCommand(metaCmdInfo, olapWorkspace, olapWorkspace.assignNextId()).execute()

        // Looked up only after the create command, since the workspace is fetched by name from
        // olapWorkspace.
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        //CubeWorkspace的OnMetadataUpdated
        cubeWorkspace.metadataUpdated.invoke(
            cubeWorkspace.plugins.context,
            MetadataUpdatedEventArgs(version, metaCmdInfo)
        )
        // Sets the new cube's transaction version to 1 after the event is raised.
        cubeWorkspace.transactionManager.updateVersion(1)
        return result
    }

}
