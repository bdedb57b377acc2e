/*
 * Tests TaggedDelegate over futures: setResult attaches a completer only once and returns a
 * description, and apply wraps a plain transform's output in an already completed future.
 */
package app.camera.bridge

import arch.Transform
import concurrent.ResultCompleter
import futures.FutureChain
import futures.ListFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FuturesTest {
    @Test
    fun setResultAttachesTheCompleterOnce() {
        val chain = FutureChain()
        val completer = ResultCompleter(chain)
        // The returned text names the future's type, with the future's own string in brackets.
        assertEquals("FutureChain[$chain]", TaggedDelegate(chain, 11).setResult(completer))
        val list = ListFuture()
        assertEquals("ListFuture[$list]", TaggedDelegate(list, 0).setResult(ResultCompleter(list)))
        for (delegate in listOf(TaggedDelegate(chain, 11), TaggedDelegate(list, 0))) {
            // A second attach fails for either future type, whichever completer is passed.
            val e = assertThrows(IllegalStateException::class.java) { delegate.setResult(ResultCompleter(chain)) }
            assertEquals("The result can only set once!", e.message)
        }
        assertSame(completer, chain.completer)
        // Completing through the attached completer finishes the chain, so get returns without
        // blocking.
        chain.completer!!.set("done")
        assertEquals("done", chain.get())
    }

    @Test
    fun applyGivesACompletedFutureOfTheTransform() {
        // The transform runs at once, and its result comes back in a future that is already done.
        val future = TaggedDelegate(Transform { "<$it>" }, 0).apply(3)!!
        assertTrue(future.isDone)
        assertEquals("<3>", future.get())
    }
}
