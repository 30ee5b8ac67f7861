/*
 * Tracks cancellation of Kokoro jobs by integer id under one lock. A caller tracks an id, marks it
 * running with a stop callback, polls check at safe points and calls finish at the end. cancel
 * flags the id and, if it is the running job, calls stop(true). A cancel that arrives before
 * running is applied when running is called.
 */
package com.syroro.thuyetminhviet

// Sổ huỷ việc Kokoro: pending = id đang chờ/đang chạy, cancelled = id đã bị huỷ nhưng
// chưa finish, current/terminate = việc đang chạy và hàm cắt nó.
class KokoroCancels {
    class Cancelled(id: Int) : Exception("Việc $id đã huỷ")
    private val lock = Any()
    private val pending = HashSet<Int>()
    private val cancelled = HashSet<Int>()
    /** Việc đang chạy. null = không có việc nào. */
    private var current: Int? = null
    /** Cắt việc đang chạy. null = không có việc nào để cắt. */
    private var terminate: ((graceful: Boolean) -> Unit)? = null

    fun track(id: Int) { synchronized(lock) { pending.add(id) } }

    fun cancel(id: Int) {
        synchronized(lock) {
            // Cancels for untracked or finished ids are ignored, so nothing lingers in cancelled.
            if (id !in pending) return // không thuộc sổ
            cancelled.add(id)
            if (current == id) terminate?.invoke(true)
        }
    }

    fun isCancelled(id: Int?): Boolean = id != null && synchronized(lock) { id in cancelled }

    @Throws(Cancelled::class)
    fun check(id: Int?) {
        if (isCancelled(id)) throw Cancelled(id!!)
    }

    /** Đặt việc đang chạy; nếu việc đó đã bị huỷ thì cắt ngay. */
    fun running(id: Int?, stop: ((graceful: Boolean) -> Unit)?) {
        synchronized(lock) {
            current = id
            terminate = stop
            // The stop callback runs while the lock is held.
            if (id != null && id in cancelled && stop != null) stop(true)
        }
    }

    /** Nhả việc theo id. */
    fun finish(id: Int) {
        synchronized(lock) {
            pending.remove(id)
            cancelled.remove(id)
            // current is cleared only if it matches, so finishing another id keeps the running
            // job's terminate.
            if (current == id) { current = null; terminate = null }
        }
    }

    /**
     * A cancelled id sits in both sets and counts twice.
     */
    fun size(): Int = synchronized(lock) { pending.size + cancelled.size }
}
