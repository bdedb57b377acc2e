/*
 * Keeps transport events in SQLite. SchemaManager creates the two tables from its migration list
 * the first time the database is opened. SqliteEventStore holds the clocks and cleanup config and
 * hands out the writable database from that helper. tryWithCursor and CursorMappers then turn
 * query rows into TransportContext objects and close the cursor when they are done.
 */
package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import clocks.TimeSource
import runtime.TransportContext
import timers.UptimeSource

/** Opens the event database [name] at [version], creating its tables through [MIGRATIONS]. */
class SchemaManager(context: Context, name: String, version: Int) : SQLiteOpenHelper(context, name, null, version) {
    /**
     * Runs each migration statement in list order, and only when the database file is first
     * created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        for (statement in MIGRATIONS) {
            db.execSQL(statement)
        }
    }

    /**
     * Does nothing on upgrade, so a database that already exists at an older version keeps its
     * tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        @JvmField
        val MIGRATIONS = listOf(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, extras TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER, timestamp_ms INTEGER)"
        )
    }
}

class StoreConfig(@JvmField val eventCleanUpAge: Long) {
    companion object {
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        @JvmField
        val DEFAULT = StoreConfig(7L * 24 * 60 * 60 * 1000)
    }
}

class SqliteEventStore(
    @JvmField val wallClock: TimeSource,
    @JvmField val uptimeClock: UptimeSource,
    @JvmField val storeConfig: StoreConfig,
    private val schemaManager: SchemaManager
) {
    /**
     * Goes through SQLiteOpenHelper, which opens the database on first use, running onCreate if
     * needed, and returns the same open instance after that.
     */
    fun getDb(): SQLiteDatabase = schemaManager.writableDatabase

    companion object {
        /** Maps [cursor] and closes it, whether the mapping succeeds or not. */
        @JvmStatic
        fun tryWithCursor(cursor: Cursor, mapper: (Cursor) -> Any?): Any? = cursor.use(mapper)
    }
}

object CursorMappers {
    @JvmField
    val TRANSPORT_CONTEXTS: (Cursor) -> Any? = { cursor ->
        val contexts = ArrayList<TransportContext>()
        while (cursor.moveToNext()) {
            // Reads columns by position (1 backend_name, 2 priority, 3 extras), so the query must
            // select every column in table order, with _id at 0.
            contexts.add(TransportContext(cursor.getString(1), cursor.getInt(2), cursor.getString(3)))
        }
        contexts
    }
}
