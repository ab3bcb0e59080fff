package kd.bos.olapServer2.replication

import java.util.concurrent.ConcurrentSkipListMap

/**
 * The round-trip times (ms) of the last pages sent to slaves, from startLsn on: sent(lsn) when a
 * page goes out, acked(lsn) when a slave acknowledges it.
 */
class TimeStatQueue(startLsn: Long) {
    private val sendTimes = ConcurrentSkipListMap<Long, Long>()
    private val rtts = ArrayDeque<Long>()
    private var ackedLsn = startLsn

    fun sent(lsn: Long) {
        if (lsn >= ackedLsn) sendTimes[lsn] = System.currentTimeMillis()
    }

    fun acked(lsn: Long) {
        val sent = sendTimes[lsn] ?: return
        sendTimes.headMap(lsn, true).clear()
        synchronized(rtts) {
            ackedLsn = lsn
            rtts.addLast(System.currentTimeMillis() - sent)
            if (rtts.size > CAPACITY) rtts.removeFirst()
        }
    }

    val timeStat: List<Long>
        get() = synchronized(rtts) { rtts.toList() }

    companion object {
        const val CAPACITY = 100
    }
}
