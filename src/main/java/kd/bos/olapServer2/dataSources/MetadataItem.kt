package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * One item of a metadata command. The "type" id that picks the subclass is declared on MetadataCommandInfo.items,
 * so items nested in other items need none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
abstract class MetadataItem(var name: String) {
    override fun toString(): String = "${javaClass.simpleName}[$name]"
}
