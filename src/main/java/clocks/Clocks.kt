package clocks

/** The wall clock, in milliseconds. */
class TimeSource(@JvmField val kind: Int) {
    /**
     * Follows the device clock, so it can jump backwards when that is set.
     */
    fun getTime(): Long = System.currentTimeMillis()
}
