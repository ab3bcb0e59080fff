package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.MetadataEvent

/**
 * A cube's metadata database that also runs metadata events against the cube's storage.
 */
interface ICubeMetadataStorage : IMetadataDatabase {
    fun invokeEvent(event: MetadataEvent)
}
