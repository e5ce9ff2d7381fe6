package pl.elbenex.mglycemia.core.ble.connection

/** Runs posted tasks one at a time, in posting order, off the caller's thread. */
interface SerialWorker {
    fun post(task: () -> Unit)

    /** Drops pending tasks; later posts are ignored. */
    fun stop()
}
