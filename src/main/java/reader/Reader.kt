package reader

import android.media.Image
import android.media.ImageReader
import android.view.Surface
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderHandle
import core.ImageFrame
import core.ImageInfo
import java.util.concurrent.Executor

/** An [ImageReaderHandle] over an Android [ImageReader]; its frames wrap the reader's images. */
class SourceImageReader(private val reader: ImageReader) : ImageReaderHandle {
    /**
     * Null when no image is waiting; the returned frame owns the image until it is closed.
     */
    override fun acquireNextImage(): ImageFrame? = reader.acquireNextImage()?.let { ReaderFrame(it) }

    /**
     * Older queued images are dropped and only the newest is handed back.
     */
    override fun acquireLatestImage(): ImageFrame? = reader.acquireLatestImage()?.let { ReaderFrame(it) }

    override fun getImageFormat(): Int = reader.imageFormat

    override fun getMaxImages(): Int = reader.maxImages

    override fun getWidth(): Int = reader.width

    override fun getHeight(): Int = reader.height

    override fun getSurface(): Surface? = reader.surface

    override fun close() {
        reader.close()
    }

    override fun stop() {
        // Clears the listener only; the reader stays open until close().
        reader.setOnImageAvailableListener(null, null)
    }

    override fun setOnImageAvailableListener(listener: ImageAvailableListener, executor: Executor) {
        // A null handler calls back on the setting thread's Looper, which must exist; the listener
        // itself runs on [executor].
        reader.setOnImageAvailableListener({ executor.execute { listener.onImageAvailable(this) } }, null)
    }
}

/** A frame over one [Image]; closing it releases the image back to its reader. */
class ReaderFrame(private val image: Image) : ImageFrame {
    override fun getWidth(): Int = image.width

    override fun getHeight(): Int = image.height

    /**
     * Reads the timestamp at each call, so it throws once the image is closed.
     */
    override fun getImageInfo(): ImageInfo = ImageInfo { image.timestamp }

    override fun close() {
        image.close()
    }
}

/** Hands [handle], the wrapper that the caller knows, to [listener] instead of the inner reader. */
class ListenerRelay(
    private val handle: ImageReaderHandle,
    private val listener: ImageAvailableListener,
    @JvmField val kind: Int
) : ImageAvailableListener {
    override fun onImageAvailable(handle: ImageReaderHandle) {
        // The inner reader's handle is ignored in favour of the wrapper.
        listener.onImageAvailable(this.handle)
    }
}
