package kd.bos.olapServer2.common

import java.io.File

private object Undefined {
    override fun toString(): String = "undefined"
}

/**
 * A measure value that is not written or changed; null means written as null.
 */
val undefined: Any = Undefined

/**
 * When on, calculated members are computed at query time and left out of stored aggregation.
 */
val dynamicCalcEnabled: Boolean = System.getProperty("olap.dynamicCalcEnabled", "true").toBoolean()

val emptyIntArray = IntArray(0)

/**
 * A File of the normalised path, e.g. "data/a/../b" gives "data/b"; names joined by Paths are
 * checked there.
 */
fun fileSafeConstructor(path: String): File = File(path).normalize()
