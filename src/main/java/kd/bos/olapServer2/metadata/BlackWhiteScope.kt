/*
 * Merges black and white data scopes into one predicate over dimension keys. Only enabled scopes
 * count, and each group is joined with OR. A key passes when it matches some enabled white scope
 * and no enabled black scope. Member and dimension lookups look at every scope, enabled or not.
 */
package kd.bos.olapServer2.metadata

import java.util.function.Predicate

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class BlackWhiteScope constructor(xId: Int, name: String, val blacks: Array<CubeDataScope>, val whites: Array<CubeDataScope>)
    : CubeDataScope(xId, name) {
    private val enabledBlacks = filterEnableScope(blacks)
    private val enabledWhites = filterEnableScope(whites)

    // Combines the enabled scopes into a single OR predicate; null when none is enabled.
    private fun filterEnableScope(source: Array<CubeDataScope>): Predicate<IDimensionKeys>? {
        if (source.isEmpty()) {
            return null
        }
        val enables = source.filter { it.enabled }
        return when (enables.size) {
            0 -> null
            1 -> enables[0]
            else -> enables.reduce<Predicate<IDimensionKeys>, CubeDataScope> { r, e -> r.or(e) }
        }
    }

    override val enabled: Boolean
        get() = enabledWhites != null || enabledBlacks != null

    /**
     * With no enabled white scopes, any key not caught by a black scope passes. With neither group
     * enabled, every key passes.
     */
    override fun test(key: IDimensionKeys): Boolean {
        if (enabledWhites != null && !enabledWhites.test(key)) {
            return false
        }
        if (enabledBlacks != null && enabledBlacks.test(key)) {
            return false
        }
        return true
    }

    /**
     * Disabled scopes are included here, unlike in test, so a member can be reported as contained
     * even when no enabled scope filters on it.
     */
    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        return blacks.any { it.containsMember(dimension, member) } || whites.any { it.containsMember(dimension, member) }
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        return blacks.any { it.containsDimension(dimension) } || whites.any { it.containsDimension(dimension) }
    }
}
