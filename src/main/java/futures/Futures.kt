package futures

import concurrent.ResultCompleter
import listenable.PendingFuture

interface AsyncTransform {
    fun apply(input: Any?): PendingFuture?
}

object FutureUtil {
    @JvmStatic
    fun immediate(value: Any?): PendingFuture = PendingFuture().apply { complete(value) }
}

/** A future completed through the [completer] attached to it. */
class FutureChain : PendingFuture() {
    /**
     * Null until a completer is attached.
     */
    @JvmField
    var completer: ResultCompleter? = null
}

/** A future completed through the [completer] attached to it. */
class ListFuture : PendingFuture() {
    @JvmField
    var completer: ResultCompleter? = null
}
