/*
 * Holds an Android context together with a wall-clock source and an uptime source, all as public
 * fields.
 */
package backends

import android.content.Context
import clocks.TimeSource
import timers.UptimeSource

class BackendContextFactory(
    @JvmField val context: Context,
    @JvmField val wallClock: TimeSource,
    @JvmField val uptimeClock: UptimeSource
)
