/*
 * Keeps piecewise pair builders in an XObject list; from appends one builder per source pair, in
 * source order.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.PiecewisePair
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class PiecewisePairBuilderCollection(items: XObjectList)
    : MetadataBuilderCollection<PiecewisePairBuilder>(items, { PiecewisePairBuilder(it) }) {

    fun from(source: List<PiecewisePair>) {
        for (pair in source) add(PiecewisePairBuilder(pair))
    }
}
