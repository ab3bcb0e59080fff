/*
 * Describes a black/white list scope whose entries are themselves scopes of any subtype, and
 * builds a BlackWhiteScopeBuilder by building each entry against the same cube builder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.builds.BlackWhiteScopeBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder

/**
 * A scope made of black and white lists of other scopes.
 */
class BlackWhiteScopeItem(name: String) : CubeDataScopeItem(name) {
    constructor() : this("")

    /**
     * The JSON lists stay null when absent; the ignored blacks and whites properties create empty
     * lists on first read, so createBuilder sees empty lists rather than null.
     */
    @JsonProperty("blacks")
    private var _blacks: MutableList<CubeDataScopeItem>? = null

    @JsonProperty("whites")
    private var _whites: MutableList<CubeDataScopeItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var blacks: MutableList<CubeDataScopeItem>
        get() = _blacks ?: mutableListOf<CubeDataScopeItem>().also { _blacks = it }
        set(value) {
            _blacks = value
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var whites: MutableList<CubeDataScopeItem>
        get() = _whites ?: mutableListOf<CubeDataScopeItem>().also { _whites = it }
        set(value) {
            _whites = value
        }

    override fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder {
        val builder = BlackWhiteScopeBuilder()
        builder.name = name
        // Blacks are built before whites, each list in order.
        for (black in blacks) builder.blacks.add(black.createBuilder(cubeBuilder))
        for (white in whites) builder.whites.add(white.createBuilder(cubeBuilder))
        return builder
    }
}
