package kd.bos.olapServer2.common

import java.io.File
import java.nio.file.Path

object Paths {
    /**
     * Joins the parts as java.nio.file.Paths.get does; a part after the first may not climb out
     * with "..".
     */
    fun get(first: String, vararg more: String): Path {
        for (part in more) {
            require(!java.nio.file.Paths.get(part).normalize().startsWith("..")) { "unsafe path part: $part" }
        }
        return java.nio.file.Paths.get(first, *more)
    }

    fun joinToFile(vararg parts: String): File {
        require(parts.isNotEmpty())
        return fileSafeConstructor(get(parts[0], *parts.copyOfRange(1, parts.size)).toString())
    }
}
