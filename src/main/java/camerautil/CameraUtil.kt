/*
 * Small camera helpers: an exception for camera info that can't be had, an ImageInfo over a tagged
 * capture result, and a check for video-capture use cases.
 */
package camerautil

import capture.TaggedCaptureResult
import core.CameraUseCase
import core.ImageInfo
import usecase.UseCaseType

class CameraInfoUnavailableException(message: String) : Exception(message)

class CaptureImageInfo(private val result: TaggedCaptureResult) : ImageInfo {
    /**
     * Reports the timestamp stored on the tagged result, not one read from its CaptureResult.
     */
    override fun getTimestamp(): Long = result.timestamp
}

object UseCaseChecks {
    @JvmStatic
    fun isVideoCapture(useCase: CameraUseCase): Boolean = useCase.type == UseCaseType.VIDEO_CAPTURE
}
