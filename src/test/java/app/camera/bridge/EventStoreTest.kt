/*
 * Exercises the event store that TaggedDelegate builds, over a real SQLite database under
 * Robolectric. The tests check the schema manager's name and version, the default cleanup age,
 * deletion of events older than that age, and scheduling of each context that has events. Each
 * test inserts rows straight into the writable database, and the database is closed after every
 * test.
 */
package app.camera.bridge

import android.content.ContentValues
import eventstore.SchemaManager
import eventstore.SqliteEventStore
import eventstore.StoreConfig
import inject.ContextProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import runtime.TransportContext
import scheduling.WorkInitializer

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    /**
     * Tag 0 over the ContextProvider yields the SchemaManager, and tag 20 over that delegate
     * yields the SqliteEventStore built on it.
     */
    private val schemaDelegate = TaggedDelegate(ContextProvider(RuntimeEnvironment.getApplication()), 0)
    private val store = TaggedDelegate(schemaDelegate, 20).get() as SqliteEventStore
    /**
     * Opening the database here runs onCreate, so both tables exist before any test inserts rows.
     */
    private val db = store.getDb()

    @After
    fun close() {
        db.close()
    }

    /**
     * Returns the new row id, which addEvent then stores as the event's context_id.
     */
    private fun addContext(name: String): Long = db.insert("transport_contexts", null, ContentValues().apply {
        put("backend_name", name)
        put("priority", 1)
    })

    private fun addEvent(contextId: Long, timestamp: Long) {
        db.insert("events", null, ContentValues().apply {
            put("context_id", contextId)
            put("timestamp_ms", timestamp)
        })
    }

    @Test
    fun getBuildsTheStoreOverTheSchemaManager() {
        val manager = schemaDelegate.get() as SchemaManager
        assertEquals("com.google.android.datatransport.events", manager.databaseName)
        // The database reports version 4, the version the SchemaManager was opened with, not the
        // number of migrations.
        assertEquals(4, db.version)
        assertSame(StoreConfig.DEFAULT, store.storeConfig)
        addEvent(addContext("cct"), 1)
        // Counts the rows while tryWithCursor closes the raw cursor afterwards.
        assertEquals(1, SqliteEventStore.tryWithCursor(db.rawQuery("SELECT * FROM events", null)) { it.count })
    }

    @Test
    fun cleanUpDeletesOnlyEventsOlderThanTheCleanUpAge() {
        val context = addContext("cct")
        // The cutoff mirrors the cleanup rule: anything timestamped before now minus seven days
        // counts as old.
        val cutoff = System.currentTimeMillis() - StoreConfig.DEFAULT.eventCleanUpAge
        addEvent(context, cutoff - 60_000)
        addEvent(context, cutoff - 120_000)
        addEvent(context, cutoff + 60_000)
        // The events 60 s and 120 s before the cutoff are deleted and the one 60 s after it stays,
        // so execute reports 2 and one row remains.
        assertEquals(2, TaggedDelegate(store, 17).execute())
        assertEquals(1, SqliteEventStore.tryWithCursor(db.rawQuery("SELECT * FROM events", null)) { it.count })
    }

    @Test
    fun schedulesEachContextWithEventsOnceAfterTheTransaction() {
        val first = addContext("first")
        val second = addContext("second")
        addContext("empty")
        addEvent(first, 1)
        addEvent(first, 2)
        addEvent(second, 3)
        val scheduled = ArrayList<String>()
        // Each callback also checks that it runs outside any open database transaction.
        TaggedDelegate(WorkInitializer(store) { context, attempt, force ->
            assertEquals(false, db.inTransaction())
            scheduled.add("${context.backendName} $attempt $force")
        }, 0).execute()
        // "first" has two events yet is scheduled once, "empty" has none and is skipped, and each
        // call gets attempt 1 and force false; the list is sorted so that call order doesn't
        // matter.
        assertEquals(listOf("first 1 false", "second 1 false"), scheduled.sorted())
    }
}
