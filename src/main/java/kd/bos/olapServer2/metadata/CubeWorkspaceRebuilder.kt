package kd.bos.olapServer2.metadata

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.StaticMeasureValueCollection

/**
 * Changes the metadata of a cube whose rows no longer fit it: reads every row, empties the cube
 * (its old folder is kept until the end), saves the new metadata and writes the rows back under
 * the new metadata. A member is mapped by its globalID; a row on a member that no longer exists is
 * left out, a dropped dimension is left out of the key, and rows that then collide are combined by
 * createAddOrUpdateStrategy().
 */
abstract class CubeWorkspaceRebuilder(protected val olapWorkspace: OlapWorkspace, protected val source: CubeWorkspace) : Closeable {

    protected abstract fun reBuildMetadata(builder: CubeBuilder)

    open fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues>? = null

    open val rebuildMode: RebuildMode
        get() = RebuildMode.GLOBAL_REBUILD

    /**
     * Whether the rows of a partition are touched by the change. Every row is written back, so
     * this only tells whether anything needs to be done at all.
     */
    open fun isIncludePartition(sourcePartitionCubeWorkSpace: AbstractCubeWorkspace): Boolean = true

    fun rebuild() {
        val oldCube = source.metadata
        val rows = readRows(oldCube)
        try {
            source.metadataStorage.createWriterContext().use { ctx ->
                reBuildMetadata(ctx.cubeBuilder)
                // Builds once before any data is removed, so an invalid change fails with the data intact.
                ctx.cubeBuilder.build()
                if (rebuildMode == RebuildMode.GLOBAL_REBUILD || source.partitionWorkspaces.any { isIncludePartition(it) }) {
                    source.truncate()
                } else {
                    rows.clear()
                }
                ctx.save()
            }
            source.onMetadataUpdated()
            if (rows.isNotEmpty()) writeRows(oldCube, source.metadata, rows)
        } finally {
            // Until here the old folder is kept, so a start after a kill finds the cube as it was.
            source.dropTruncated()
        }
    }

    private fun readRows(cube: Cube): MutableList<Pair<IntArray, Array<Any?>>> {
        val builder = QueryBuilder(cube)
        cube.dimensions.forEach { builder.addSelectField(it.name) }
        cube.measures.forEach { builder.addSelectField(it.name) }
        val rows = ArrayList<Pair<IntArray, Array<Any?>>>()
        source.createQuerySession(builder.query, false).use { session ->
            session.createReader().use { reader ->
                val dimensionFields = Array(cube.dimensions.count) { reader.selectFields[cube.dimensions[it].name] as IDimensionSelectField }
                val measureFields = Array(cube.measures.count) { reader.selectFields[cube.measures[it].name] as IMeasureSelectField }
                while (reader.next()) {
                    rows.add(Pair(IntArray(dimensionFields.size) { dimensionFields[it].currentPosition },
                            Array(measureFields.size) { measureFields[it].value }))
                }
            }
        }
        return rows
    }

    private fun writeRows(oldCube: Cube, newCube: Cube, rows: List<Pair<IntArray, Array<Any?>>>) {
        // For each new dimension, the old dimension with the same globalID (or null) and, for each
        // new measure, the old measure's position.
        val oldDimensions = Array(newCube.dimensions.count) { i -> oldCube.dimensions.firstOrNull { it.globalID == newCube.dimensions[i].globalID } }
        val oldMeasures = IntArray(newCube.measures.count) { i -> oldCube.measures.firstOrNull { it.globalID == newCube.measures[i].globalID }?.position ?: -1 }
        // Rows are copied as stored: without the creating event no plugin recomputes their totals.
        source.createWriter(createAddOrUpdateStrategy(), null, InputRowWriterOption(enableCreatingEvent = false)).use { writer ->
            for ((oldKey, oldValues) in rows) {
                val key = IntArray(oldDimensions.size)
                var skip = false
                for (i in key.indices) {
                    val newDimension = newCube.dimensions[i]
                    val oldDimension = oldDimensions[i]
                    val member = if (oldDimension == null) newDimension.defaultMember else
                        newDimension.members.tryGet(oldDimension.members.getMemberByFixedNumber(oldKey[oldDimension.position]).globalID)
                    if (member == null) {
                        skip = true
                        break
                    }
                    key[i] = member.position
                }
                if (skip) continue
                val values = StaticMeasureValueCollection(oldMeasures.size)
                for (i in oldMeasures.indices) {
                    values[i] = if (oldMeasures[i] < 0) null else oldValues[oldMeasures[i]]
                }
                writer.addOrUpdate(SimpleRowKey(newCube, key), values)
            }
            writer.force()
        }
    }

    override fun close() {
    }
}
