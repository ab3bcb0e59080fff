package kd.bos.olapServer2.metadata.builds

/**
 * The JSON form of a discrete-point scope's points, written by DiscretePointPropertiesJsonSerializer.
 */
class PointsJsonProxy(val name: String, val dimensions: Array<String>, val points: ByteArray)
