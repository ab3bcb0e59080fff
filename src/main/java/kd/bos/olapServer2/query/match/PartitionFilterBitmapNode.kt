/*
 * Bitmap node that carries the dimension filter it was built from, or null.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.DimensionFilter

class PartitionFilterBitmapNode(bitmap: AbstractMatchBitmap, val filter: DimensionFilter?) :
    FilterBitmapNode(bitmap)
