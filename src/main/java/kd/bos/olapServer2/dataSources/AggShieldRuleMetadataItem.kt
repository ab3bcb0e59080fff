package kd.bos.olapServer2.dataSources

/**
 * An aggregation shield rule item; a drop needs only its name.
 */
open class AggShieldRuleMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")
}
