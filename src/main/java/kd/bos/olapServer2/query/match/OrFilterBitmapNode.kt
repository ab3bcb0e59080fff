package kd.bos.olapServer2.query.match

/**
 * The node of an OrFilter.
 */
class OrFilterBitmapNode(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap)
