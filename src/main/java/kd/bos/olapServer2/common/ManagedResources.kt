package kd.bos.olapServer2.common

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

/**
 * Records the resources created by a createManagedResource block, so that they can be closed
 * when the block fails.
 */
class ManagedResources {
    private val resources = ArrayList<AutoCloseable>()

    fun <T : AutoCloseable> put(resource: T): T {
        resources.add(resource)
        return resource
    }

    @PublishedApi
    internal fun closeAll(cause: Throwable) {
        for (i in resources.indices.reversed()) {
            try {
                resources[i].close()
            } catch (ex: Throwable) {
                cause.addSuppressed(ex)
            }
        }
    }
}

/**
 * Runs block; if it throws, every resource put so far is closed in reverse order and the
 * exception is rethrown.
 */
@OptIn(ExperimentalContracts::class)
inline fun <R> createManagedResource(block: ManagedResources.() -> R): R {
    contract { callsInPlace(block, InvocationKind.EXACTLY_ONCE) }
    val resources = ManagedResources()
    try {
        return resources.block()
    } catch (ex: Throwable) {
        resources.closeAll(ex)
        throw ex
    }
}
