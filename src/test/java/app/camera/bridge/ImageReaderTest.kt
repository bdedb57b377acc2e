/*
 * Drives a real ImageReader under Robolectric through a TaggedDelegate that wraps a
 * SourceImageReader. Frames are produced by posting a canvas to the reader's surface and idling
 * the main looper. The test checks the wrapper's size, format and surface, and that acquired
 * frames are SettableImageFrames with consecutive timestamps. It also checks that the listener is
 * told about the wrapper through the given executor, and that stop silences the listener.
 */
package app.camera.bridge

import android.graphics.ImageFormat
import android.media.ImageReader
import android.os.Looper
import cameraimpl.ImageReaderHandle
import core.SettableImageFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import reader.SourceImageReader

@RunWith(RobolectricTestRunner::class)
class ImageReaderTest {
    @Test
    fun wrapsFramesAndTellsTheListenerOfTheWrapper() {
        val reader = ImageReader.newInstance(64, 48, ImageFormat.YUV_420_888, 2)
        val handle = TaggedDelegate(SourceImageReader(reader), 0)
        assertEquals(listOf(64, 48, ImageFormat.YUV_420_888, 2), listOf(handle.getWidth(), handle.getHeight(), handle.getImageFormat(), handle.getMaxImages()))
        assertSame(reader.surface, handle.getSurface())
        post(handle)
        // Takes the first image's timestamp as a baseline and closes that image, so both of the
        // reader's two slots are free.
        val timestamp = reader.acquireLatestImage().use { it.timestamp }
        val told = ArrayList<ImageReaderHandle>()
        val executed = ArrayList<Runnable>()
        handle.setOnImageAvailableListener({ told.add(it) }) { executed.add(it); it.run() }
        // Nothing has been posted since the baseline image, so there is no next image to acquire.
        assertNull(handle.acquireNextImage())
        assertNull(TaggedDelegate.wrapImageProxy(null))
        val stamps = ArrayList<Long>()
        for (i in 0 until 3) {
            post(handle)
            // The first pass uses acquireNextImage and the later passes use acquireLatestImage, so
            // both paths get wrapped.
            val frame = (if (i == 0) handle.acquireNextImage() else handle.acquireLatestImage())!!
            assertTrue(frame is SettableImageFrame)
            assertEquals(listOf(64, 48), listOf(frame.getWidth(), frame.getHeight()))
            stamps.add(frame.getImageInfo().getTimestamp())
            // Each frame is closed to give its slot back, because the reader holds at most two
            // images at a time.
            frame.close()
        }
        // Each posted frame's timestamp is one more than the previous one, counting from the
        // baseline plus 1.
        assertEquals(List(3) { timestamp + it + 1 }, stamps)
        // Every callback receives the TaggedDelegate handle itself, not the inner reader.
        assertEquals(List(3) { handle }, told)
        assertEquals(3, executed.size)
        handle.stop()
        post(handle)
        // After stop, a posted frame no longer reaches the listener, so the count stays at 3.
        assertEquals(3, told.size)
        handle.close()
    }

    private fun post(handle: TaggedDelegate) {
        val surface = handle.getSurface()!!
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        // Idling the main looper delivers any pending image-available callback before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
