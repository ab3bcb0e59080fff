package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.query.models.Filter

/**
 * One partition a query must scan; a null filter means all its rows.
 */
class QueryMatchPartitionRes(val partitionId: Int, val filter: Filter?)
