package kd.bos.olapServer2.query.match

/**
 * The node of an AndFilter.
 */
class AndFilterBitmapNode(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap)
