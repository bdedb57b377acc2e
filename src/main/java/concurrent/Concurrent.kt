/*
 * A completer passes a value on to its pending future, and a resolver is handed such a completer.
 */
package concurrent

import listenable.PendingFuture

interface CompleterResolver {
    fun setResult(completer: ResultCompleter): Any
}

/** Completes [future]. */
class ResultCompleter(private val future: PendingFuture) {
    /**
     * Returns false when the future was already completed, as CompletableFuture.complete does.
     */
    fun set(value: Any?): Boolean = future.complete(value)
}
