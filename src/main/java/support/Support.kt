/*
 * Thin wrappers around android.util.Log, and a check that every resolved feature has the use case
 * it needs in the request.
 */
package support

import android.util.Log
import app.camera.bridge.TaggedDelegate
import cameraimpl.CameraInfoSource
import shared.RequestContext
import usecase.ResolvedFeatures

object CameraLog {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String, t: Throwable?) {
        Log.w(tag, message, t)
    }

    @JvmStatic
    fun error(tag: String, message: String, t: Throwable?) {
        Log.e(tag, message, t)
    }
}

object DebugLog {
    @JvmStatic
    fun debug(tag: String, format: String, arg: Any?) {
        // String.format uses the default locale and takes exactly one argument, so a format with a
        // second placeholder throws.
        Log.d(tag, String.format(format, arg))
    }
}

object FeatureGroupCheck {
    /** Throws IllegalArgumentException when a feature lacks the use case that it needs. */
    @JvmStatic
    fun verify(info: CameraInfoSource, request: RequestContext, features: ResolvedFeatures) {
        // Stops at the first conflicting feature in the set's iteration order; the message then
        // reads, for example, "IMAGE_FORMAT(JPEG) needs IMAGE_CAPTURE".
        for (feature in features.features) {
            val conflict = TaggedDelegate.checkFeatureConflict(feature, request.useCases)
            if (conflict != null) {
                throw IllegalArgumentException("$feature needs ${conflict.reason}")
            }
        }
    }
}
