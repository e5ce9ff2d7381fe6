/*
 * Runs posted tasks one at a time, in posting order, on a single background thread started at
 * construction; after stop, posts are silently dropped.
 */
package pl.elbenex.mglycemia.core.ble.connection

import android.os.Handler
import android.os.HandlerThread

/** Production worker backed by a dedicated [HandlerThread]. */
class HandlerThreadSerialWorker(threadName: String) : SerialWorker {

    private val thread: HandlerThread = HandlerThread(threadName).also { it.start() }
    private val handler: Handler = Handler(thread.looper)

    @Volatile
    private var stopped = false

    override fun post(task: () -> Unit) {
        if (stopped) return
        handler.post { task() }
    }

    /**
     * Pending tasks are discarded before the looper quits.
     */
    override fun stop() {
        stopped = true
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
    }
}
