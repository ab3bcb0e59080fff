/*
 * Reads an XObject tree from a JSON file and writes it back, keeping ids stable across saves.
 * Opening attaches the session to the root and records the largest id in the tree. save first
 * checks that every object is loaded and raises that maximum again, then gives ids to new objects,
 * so an id already in use is never handed out twice. Writing and reading both walk the tree
 * recursively, and each value is tagged with its XFieldType name.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.UUID

/**
 * Opens an XObject tree from its file and saves it back with stable ids. The file holds each object as
 * {"id":..,"name":..,"fields":[[index,"type",value],..]}, so reading needs no registered field.
 */
class XObjectSession(val root: XObject) {
    /**
     * Largest id seen so far; it stays -1 while the tree holds only new objects, so the first id
     * handed out is 0.
     */
    private var maxId = -1

    init {
        // Set on the root only; every descendant reaches it through its parent chain.
        root.session = this
        visit(root) { addObjectOnOpen(it) }
    }

    /**
     * Records an object that was opened outside the file (e.g. copied from a built member), so its id is not
     * handed out again.
     */
    fun addObjectOnOpen(x: XObject) {
        if (x.id > maxId) maxId = x.id
    }

    /**
     * Gives every object with a negative id the next free id, then writes the tree to a temporary file and
     * renames it over file.
     */
    fun save(file: Path) {
        // This pass must finish before any id is assigned, because objects added after opening may
        // already carry ids. Example: the file's maximum is 4, an added object has id 9 and two
        // objects are new; maxId becomes 9 and the new objects get 10 and 11.
        visit(root) {
            check(it.attached == null) { "XObject ${it.id} still has unloaded content ${it.attached}" }
            addObjectOnOpen(it)
        }
        visit(root) { if (it.id < 0) it.id = ++maxId }
        Files.createDirectories(file.toAbsolutePath().parent)
        // The whole JSON text is built in memory before the file is written.
        FileTools.writeAtomically(file.toFile()) { it.write(toJson(root).toByteArray(Charsets.UTF_8)) }
    }

    companion object {
        fun open(file: Path): XObjectSession =
            XObjectSession(fromJson(String(Files.readAllBytes(file), Charsets.UTF_8)))

        /**
         * Visits an object before its children, depth first, following only values held directly
         * as XObject or XObjectList.
         */
        private fun visit(x: XObject, action: (XObject) -> Unit) {
            action(x)
            for (value in x.rawValues.values) {
                when (value) {
                    is XObject -> visit(value, action)
                    is XObjectList -> value.forEach { visit(it, action) }
                }
            }
        }

        fun toJson(root: XObject): String {
            val writer = StringWriter()
            JsonHelper.mapper.factory.createGenerator(writer).use { write(it, root) }
            return writer.toString()
        }

        private fun write(g: JsonGenerator, x: XObject) {
            g.writeStartObject()
            g.writeNumberField("id", x.id)
            // An empty name is left out, and read restores it as empty.
            if (x.name.isNotEmpty()) g.writeStringField("name", x.name)
            g.writeArrayFieldStart("fields")
            // Sorting by index makes the same tree always write the same text.
            for ((index, value) in x.rawValues.entries.sortedBy { it.key }) {
                // Null values and empty lists are skipped; on reading, such a field falls back to
                // its default, and an XObjectList field comes back as a new empty list.
                if (value == null || (value is XObjectList && value.isEmpty())) continue
                g.writeStartArray()
                g.writeNumber(index)
                // The tag comes from the value's runtime class, not from the registered field; for
                // example, the Int 3 in field 5 is written as [5,"Int32",3].
                when (value) {
                    is String -> { g.writeString(XFieldType.String.name); g.writeString(value) }
                    is Int -> { g.writeString(XFieldType.Int32.name); g.writeNumber(value) }
                    is Boolean -> { g.writeString(XFieldType.Boolean.name); g.writeBoolean(value) }
                    is UUID -> { g.writeString(XFieldType.UUID.name); g.writeString(value.toString()) }
                    is ByteArray -> { g.writeString(XFieldType.ByteArray.name); g.writeString(Base64.getEncoder().encodeToString(value)) }
                    is XObject -> { g.writeString(XFieldType.XObject.name); write(g, value) }
                    is XObjectList -> {
                        g.writeString(XFieldType.XObjectList.name)
                        g.writeStartArray()
                        value.forEach { write(g, it) }
                        g.writeEndArray()
                    }
                    else -> throw IllegalArgumentException("value $value of field $index cannot be saved")
                }
                g.writeEndArray()
            }
            g.writeEndArray()
            g.writeEndObject()
        }

        fun fromJson(json: String): XObject = read(JsonHelper.mapper.readTree(json), null)

        private fun read(node: JsonNode, parent: XObject?): XObject {
            // The stored id is kept as is, so ids survive reopening; a missing name reads as
            // empty.
            val x = XObject(parent, node.path("name").asText(""), node.get("id").asInt())
            for (field in node.get("fields")) {
                val index = field[0].asInt()
                val value = field[2]
                // valueOf throws on a type name that XFieldType does not have.
                x.setRawValue(index, when (XFieldType.valueOf(field[1].asText())) {
                    XFieldType.String -> value.asText()
                    XFieldType.Int32 -> value.asInt()
                    XFieldType.Boolean -> value.asBoolean()
                    XFieldType.UUID -> UUID.fromString(value.asText())
                    XFieldType.ByteArray -> Base64.getDecoder().decode(value.asText())
                    // Children get x as parent, so their session resolves through x to the root's
                    // session.
                    XFieldType.XObject -> read(value, x)
                    XFieldType.XObjectList -> XObjectList(x).also { list -> value.forEach { list.add(read(it, x)) } }
                })
            }
            return x
        }
    }
}
