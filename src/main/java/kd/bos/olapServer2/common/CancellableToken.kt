package kd.bos.olapServer2.common

/**
 * Cooperative cancellation of a command's long loops. No command cancels yet: continueToken always
 * lets the loops go on.
 */
class CancellableToken {
    fun canContinue(): Boolean = true

    companion object {
        val continueToken = CancellableToken()
    }
}
