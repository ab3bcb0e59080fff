package kd.bos.olapServer2.metadata.events

/**
 * A metadata change that storages can hook into: the before handlers run first, then the core
 * handlers, then the after handlers. An exception stops the later ones.
 */
abstract class MetadataEvent {
    private val befores = ArrayList<() -> Unit>()
    private val cores = ArrayList<() -> Unit>()
    private val afters = ArrayList<() -> Unit>()

    fun before(action: () -> Unit) {
        befores.add(action)
    }

    fun core(action: () -> Unit) {
        cores.add(action)
    }

    fun after(action: () -> Unit) {
        afters.add(action)
    }

    fun execute() {
        befores.forEach { it() }
        cores.forEach { it() }
        afters.forEach { it() }
    }
}
