/*
 * A unit of work whose execute may return any value, null included.
 */
package synchronization

interface GuardedWork {
    fun execute(): Any?
}
