package kd.bos.olapServer2.selects

/**
 * The columns of a reader, found by position or by name (case-insensitive).
 */
class SelectFieldCollection(private val fields: List<ISelectField>) : Iterable<ISelectField> {
    private val byName = fields.associateBy { it.name.lowercase() }

    val count: Int
        get() = fields.size

    operator fun get(index: Int): ISelectField = fields[index]

    operator fun get(name: String): ISelectField {
        return byName[name.lowercase()] ?: throw IllegalArgumentException("No select field named $name")
    }

    override fun iterator(): Iterator<ISelectField> = fields.iterator()
}
