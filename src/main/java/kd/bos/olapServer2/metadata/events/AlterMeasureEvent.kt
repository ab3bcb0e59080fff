/*
 * Carries a new data type for some measures of one cube, together with both workspaces, so
 * storages can add before, core and after handlers.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

@Suppress("MemberVisibilityCanBePrivate")
class AlterMeasureEvent(
    val olapWorkspace: OlapWorkspace,
    val cubeWorkspace: CubeWorkspace,
    val cubeName: String,
    val measures: Array<Measure>,
    val newDataType: OlapDataTypes
) : MetadataEvent()
