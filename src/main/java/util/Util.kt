/*
 * A state check that throws IllegalStateException with its message when the condition is false,
 * and a value-consumer callback.
 */
package util

object Checks {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}

/** The caller's: takes each value. */
fun interface ValueConsumer {
    fun accept(value: Any?)
}
