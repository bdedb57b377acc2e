/*
 * A CompletableFuture of any value, left open so that other future types can extend it.
 */
package listenable

import java.util.concurrent.CompletableFuture

open class PendingFuture : CompletableFuture<Any?>()
