package core

import android.util.Size
import usecase.UseCaseType

/** One camera, named by the first of its [ids]. */
data class CameraEntry(val ids: List<String>, val extra: Any?) {
    /**
     * An entry whose [ids] is empty throws here.
     */
    fun getId(): String = ids[0]
}

fun interface ImageInfo {
    fun getTimestamp(): Long
}

interface ImageFrame {
    fun getWidth(): Int
    fun getHeight(): Int
    fun getImageInfo(): ImageInfo
    fun close()
}

/** Reports the given [size] and [info] for [frame], and closes [frame] when it is closed. */
class SettableImageFrame(
    private val frame: ImageFrame,
    private val size: Size,
    private val info: ImageInfo
) : ImageFrame {
    /**
     * Reports [size], which may differ from the wrapped frame's own size.
     */
    override fun getWidth(): Int = size.width

    override fun getHeight(): Int = size.height

    override fun getImageInfo(): ImageInfo = info

    override fun close() {
        frame.close()
    }
}

/**
 * [type] alone decides checks such as isVideoCapture.
 */
open class CameraUseCase(@JvmField val type: UseCaseType)

class PreviewUseCase : CameraUseCase(UseCaseType.PREVIEW)

class StillCaptureUseCase : CameraUseCase(UseCaseType.IMAGE_CAPTURE)
