/*
 * Keeps one plugin per key in insertion order, and adding a plugin under a key already held
 * replaces the earlier one.
 */
package kd.bos.olapServer2.storages.plugins

/**
 * The plugins of one cube, by key.
 */
class CubeWorkspacePluginCollection(val context: CubeWorkspacePluginContext) {
    private val plugins = LinkedHashMap<Any, CubeWorkspacePlugin>()

    @Synchronized
    fun add(plugin: CubeWorkspacePlugin) {
        plugins[plugin.key] = plugin
    }

    @Synchronized
    operator fun get(key: Any): CubeWorkspacePlugin? = plugins[key]
}
