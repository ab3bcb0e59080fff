/*
 * Applies one measure metadata command to a cube. `execute` checks that the command targets a
 * measure and takes the cube name from the validated owner name. It then dispatches to create,
 * alter or drop, and returns null on success. Create and drop edit the cube through a writer
 * context that is saved and closed before `onMetadataUpdated` is called, while alter wraps the
 * existing measure in an `AlterMeasureEvent` raised on the metadata storage. Drop also deletes the
 * measure's data directory, once per partition item when partitioning is enabled.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class MeasureMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    fun execute(): CellSet? {
        // `require` throws `IllegalArgumentException` when a command for another metadata type
        // reaches this class.
        require(metadataCmdInfo.metadataType == MetadataTypes.Measure);
        val ownerUniqueNamePart= StringValidator.validateOwnerUniqueName(
            cubeWorkspace.metadata,
            metadataCmdInfo.ownerUniqueName,
            MetadataTypes.Measure
        );
        // Element 0 of the validated owner name is the cube name; no other element is used here.
        val cubeName=ownerUniqueNamePart[0];
        when (metadataCmdInfo.action) {
            CommandTypes.create -> {
                createMeasure(cubeName);
            }
            CommandTypes.alter -> {
                alterMeasure(cubeName);
            }
            CommandTypes.drop -> {
                dropMeasure(cubeName);
            }
            else -> {
                // Any action other than create, alter or drop is rejected, with the unknown action
                // in the message.
                throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action);
            }
        }
        return null;
    }

    private fun alterMeasure(cubeName: String) {
        val measures=cubeWorkspace.metadata.measures;
        // The named measure as it stands before the alter runs.
        val measureObj :Array<Measure> =arrayOf(measures[metadataCmdInfo.name]);
        // The event gets the workspaces, the cube name, the current measure as a one-element array
        // and the requested data type; raising it on the metadata storage applies the change.
        val event = AlterMeasureEvent(
            olapWorkspace,
            cubeWorkspace,
            cubeName,
            measureObj,
            metadataCmdInfo.dataType
        );
        cubeWorkspace.metadataStorage.invokeEvent(event);
    }

    private fun createMeasure(cubeName: String) {
        val measureName = metadataCmdInfo.name;
        StringValidator.validate(measureName);
        cubeWorkspace.metadataStorage.createWriterContext().use { writeContext ->
            val cubeBuilder = writeContext.cubeBuilder;
            // A new measure may not reuse the name of a dimension or of an existing measure in the
            // same cube.
            if (cubeBuilder.dimensions.contains(measureName)) {
                throw Res.getRuntimeException(Res.DimensionMetadataCommandException_1, measureName, cubeName);
            }
            if (cubeBuilder.measures.contains(measureName)) {
                throw Res.getRuntimeException(Res.MeasureMetadataCommandException_1, measureName, cubeName);
            }
            // Measures can only be added while the cube has no rows; a row count such as 1 aborts
            // here, before the builder is changed and before `save`.
            val currentCount = cubeWorkspace.rowCount;
            if (currentCount > 0L) {
                throw Res.getNotSupportedException(Res.MeasureMetadataCommandException_4, cubeName, measureName);
            }
            val measureBuilder = cubeBuilder.measures.add(measureName);
            measureBuilder.dataType = metadataCmdInfo.dataType
            measureBuilder.allowNull = metadataCmdInfo.allowNull;
            // An exception thrown earlier in the block skips `save`, and `use` still closes the
            // context.
            writeContext.save();
        }
        // Runs only after the writer context has been closed.
        cubeWorkspace.onMetadataUpdated();
    }

    private fun dropMeasure(cubeName: String) {
        // The measure is looked up before removal because its `globalID` names the data directory
        // deleted after the metadata no longer holds it.
        val measure = cubeWorkspace.metadata.measures[metadataCmdInfo.name];
        val measureName = measure.name;
        cubeWorkspace.metadataStorage.createWriterContext().use { writeContext ->
            writeContext.cubeBuilder.measures.remove(measureName);
            writeContext.save();
        }
        cubeWorkspace.onMetadataUpdated();
        // Metadata is read again after the update, so the partition check uses the state just
        // saved.
        val cubeMetadata=cubeWorkspace.metadata
        if(cubeMetadata.enabledPartition){
            // One directory is removed per partition item, at
            // rootPath/cubeName/partitionKey/globalID.
            cubeMetadata.partitionItems.forEach { p ->
                val filePath = Paths.get(
                    olapWorkspace.rootPath,
                    cubeName,
                    p.key,
                    measure.globalID.toString()
                ).toString()
                FileTools.deleteDir(fileSafeConstructor(filePath));
            }
        }else{
            // Without partitioning the layout is rootPath/cubeName/globalID.
            val filePath = Paths.get(
                olapWorkspace.rootPath, cubeName,  measure.globalID.toString()).toString()
            FileTools.deleteDir(fileSafeConstructor(filePath));
        }
    }
}
