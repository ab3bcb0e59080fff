package kd.bos.olapServer2.common

/**
 * Cooperative cancellation of a command's long loops: canContinue() turns false once cancel() is
 * called. The current command's token is kept per thread; without one, a token that never cancels
 * is used.
 */
class CancellableToken {
    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    fun canContinue(): Boolean = !cancelled

    companion object {
        private val never = CancellableToken()
        private val current = ThreadLocal<CancellableToken>()

        val continueToken: CancellableToken
            get() = current.get() ?: never

        /**
         * Runs action with token as the current thread's token.
         */
        fun <R> runWith(token: CancellableToken, action: () -> R): R {
            val old = current.get()
            current.set(token)
            try {
                return action()
            } finally {
                if (old == null) current.remove() else current.set(old)
            }
        }
    }
}
