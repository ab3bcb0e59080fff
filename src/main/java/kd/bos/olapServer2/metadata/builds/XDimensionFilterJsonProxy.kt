package kd.bos.olapServer2.metadata.builds

/**
 * The JSON form of a dimension filter's members, written by DimensionFilterPropertiesJsonSerializer.
 */
class XDimensionFilterJsonProxy(val dimension: String, val members: Array<String>)
