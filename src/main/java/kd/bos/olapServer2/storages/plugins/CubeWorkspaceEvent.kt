package kd.bos.olapServer2.storages.plugins

import java.util.concurrent.CopyOnWriteArrayList

/**
 * An event of a cube workspace: handlers get the cube's plugin context as sender.
 */
class CubeWorkspaceEvent<A> {
    private val handlers = CopyOnWriteArrayList<(CubeWorkspacePluginContext, A) -> Unit>()

    operator fun plusAssign(handler: (CubeWorkspacePluginContext, A) -> Unit) {
        handlers.add(handler)
    }

    operator fun invoke(sender: CubeWorkspacePluginContext, args: A) {
        for (handler in handlers) handler(sender, args)
    }
}
