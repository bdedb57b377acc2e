/*
 * Pairs a camera2 CaptureResult, which may be null, with its tag set and a timestamp.
 */
package capture

import android.hardware.camera2.CaptureResult
import cameraimpl.TagSet

class TaggedCaptureResult(
    @JvmField val captureResult: CaptureResult?,
    @JvmField val tags: TagSet,
    @JvmField val timestamp: Long
)
