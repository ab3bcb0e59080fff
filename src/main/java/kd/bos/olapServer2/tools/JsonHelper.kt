/*
 * Holds one shared Jackson ObjectMapper, set at init to leave null-valued fields out when
 * serializing, and a default JsonFactory.
 */
package kd.bos.olapServer2.tools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {

    val mapper = ObjectMapper()

    val defaultFactory = JsonFactory()

    init {
        //这边要注意，在jackson2里这一项配置是setSerializationInclusion
        //往外吐json的时候不要吧NULL的json key吐出来
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
}
