package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The JSON body of an HTTP 500 from a peer server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ExceptionInfo {
    var errorMsg: String? = null
    var stackTrace: String? = null
}
