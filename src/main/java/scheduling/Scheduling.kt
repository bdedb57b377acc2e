package scheduling

import eventstore.SqliteEventStore
import runtime.TransportContext

/** The caller's: schedules the upload of [context]'s events. */
fun interface WorkScheduler {
    fun schedule(context: TransportContext, attempt: Int, force: Boolean)
}

/**
 * Pairs the store with the scheduler that its contexts are handed to.
 */
class WorkInitializer(@JvmField val store: SqliteEventStore, @JvmField val scheduler: WorkScheduler)
