package kd.bos.olapServer2.metadata

/**
 * Base of every metadata object; xId is the id of the XObject it was built from.
 */
abstract class AbstractMetadata(val xId: Int)
