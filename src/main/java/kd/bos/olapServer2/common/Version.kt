/*
 * Major.minor version; the current one prints as "8.0".
 */
package kd.bos.olapServer2.common

class Version(val major: Int, val minor: Int) {
    override fun toString(): String = "$major.$minor"

    companion object {
        val currentVersion = Version(8, 0)
    }
}
