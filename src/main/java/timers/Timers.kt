package timers

import android.os.SystemClock

/** Milliseconds since boot, not counting deep sleep. */
class UptimeSource(@JvmField val kind: Int) {
    /**
     * Unaffected by changes to the clock, so it suits measuring intervals.
     */
    fun getTime(): Long = SystemClock.uptimeMillis()
}
