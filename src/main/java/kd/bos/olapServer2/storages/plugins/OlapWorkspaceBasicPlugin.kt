package kd.bos.olapServer2.storages.plugins

/**
 * A plugin of the whole OLAP workspace. With autoCreateCubePlugin, every cube that opens gets
 * the plugin's cube plugin.
 */
abstract class OlapWorkspaceBasicPlugin<T : CubeWorkspacePlugin>(
    val context: OlapWorkspacePluginContext,
    private val autoCreateCubePlugin: Boolean
) {
    abstract val cubePluginKey: Any

    abstract fun createCubePlugin(context: CubeWorkspacePluginContext): T

    fun onCubeWorkspaceOpened(context: CubeWorkspacePluginContext) {
        if (autoCreateCubePlugin && context.cubeWorkspace.plugins[cubePluginKey] == null) {
            context.cubeWorkspace.plugins.add(createCubePlugin(context))
        }
    }
}
