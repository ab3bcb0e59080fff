package kd.bos.olapServer2.storages.plugins

/**
 * A plugin of one cube; subclasses subscribe to the cube's events in init.
 */
abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) {
    /** Identifies the plugin in its cube's plugin collection. */
    abstract val key: Any
}
