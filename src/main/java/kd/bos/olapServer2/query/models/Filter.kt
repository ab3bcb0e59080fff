package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A filter tree over full-cube keys.
 */
abstract class Filter {
    abstract fun match(keys: IDimensionKeys): Boolean
}
