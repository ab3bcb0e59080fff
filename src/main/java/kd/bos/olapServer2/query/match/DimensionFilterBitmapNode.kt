package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * The node of a filter on a dimension that takes no part in partitioning; the filter is carried
 * through unchanged.
 */
class DimensionFilterBitmapNode(bitmap: AbstractMatchBitmap, val filter: DimensionFilter) : FilterBitmapNode(bitmap)
