package kd.bos.olapServer2.query.match

/**
 * A node of the filter tree paired with the bitmap of the keys it can match.
 */
abstract class FilterBitmapNode(val bitmap: AbstractMatchBitmap) {
    val children: MutableList<FilterBitmapNode> = mutableListOf()
}
