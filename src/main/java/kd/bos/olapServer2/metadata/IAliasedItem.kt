/*
 * Stores an item's aliases as one comma-joined string, or as null when there are none, and
 * converts that string back into a list.
 */
package kd.bos.olapServer2.metadata

interface IAliasedItem {
    val aliases: Collection<String>

    object Utils {
        private const val separator = ","

        fun splitAlias(alias: String?): Collection<String> {
            // Null or empty text gives no aliases, not one empty alias.
            return if (alias.isNullOrEmpty()) emptyList() else alias.split(separator)
        }

        fun joinAlias(aliases: Collection<String>): String? {
            return if (aliases.isEmpty()) null else aliases.joinToString(separator)
        }
    }
}
