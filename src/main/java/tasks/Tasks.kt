package tasks

import listenable.PendingFuture

/** Completes [task] with a result or a failure. */
class TaskSource {
    @JvmField
    val task = PendingFuture()

    fun setResult(result: Any?) {
        // A second completion, result or failure, is ignored; the first one wins.
        task.complete(result)
    }

    fun setException(e: Exception) {
        task.completeExceptionally(e)
    }
}
