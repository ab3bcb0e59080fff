package kd.bos.olapServer2.replication

/**
 * The head of the control file: its magic and format version.
 */
class ControlHead(val magic: Int = MAGIC, val version: Int = VERSION) {
    companion object {
        const val MAGIC = 0x4f4c4350 // "OLCP"
        const val VERSION = 1
    }
}
