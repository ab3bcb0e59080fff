package kd.bos.olapServer2.performanceStatistics

import java.util.EnumMap

/**
 * Statistics of the command that runs on the current thread; with no current command the calls do
 * nothing.
 */
object StandardCommandStatistics {
    class Statistics {
        val values = EnumMap<CommandStatisticsItem, Long>(CommandStatisticsItem::class.java)
        internal var state: CommandStatisticsItem? = null
        internal var stateStart = 0L

        override fun toString(): String = values.toString()
    }

    private val current = ThreadLocal<Statistics>()

    /**
     * Runs action with a fresh Statistics as the current thread's, and returns both.
     */
    fun <R> collect(action: () -> R): Pair<R, Statistics> {
        val old = current.get()
        val stat = Statistics()
        current.set(stat)
        try {
            val result = action()
            reportTimeState(null)
            return Pair(result, stat)
        } finally {
            if (old == null) current.remove() else current.set(old)
        }
    }

    fun inc(item: CommandStatisticsItem, count: Long) {
        val stat = current.get() ?: return
        stat.values.merge(item, count, Long::plus)
    }

    /**
     * Marks that the command enters the phase item; the time since the previous mark is charged
     * to the previous phase, in milliseconds.
     */
    fun reportTimeState(item: CommandStatisticsItem?) {
        val stat = current.get() ?: return
        val now = System.currentTimeMillis()
        stat.state?.let { stat.values.merge(it, now - stat.stateStart, Long::plus) }
        stat.state = item
        stat.stateStart = now
    }
}
