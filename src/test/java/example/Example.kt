/*
 * Calls three TaggedDelegate jobs the way a caller would and prints what they return. The jobs are
 * the batch count for 7 items in batches of 5, the usage that the built audio attributes carry
 * after setUsage(16), and the feature conflict check for JPEG with only a preview use case.
 * Nothing is asserted, so the test fails only if a call throws.
 */
package example

import app.camera.bridge.TaggedDelegate
import core.PreviewUseCase
import featuregroup.GroupableFeature
import featuretype.FeatureType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Creates TaggedDelegates as a caller would and prints what a few jobs return. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        println("batches of 5 for 7 items: " + TaggedDelegate.countBatches(7, 5))
        println("usage 16 becomes: " + TaggedDelegate(0).setUsage(16).build().getAudioAttributes().usage)
        val jpeg = GroupableFeature(FeatureType.IMAGE_FORMAT, "JPEG")
        println("JPEG with preview only: " + TaggedDelegate.checkFeatureConflict(jpeg, listOf(PreviewUseCase())))
    }
}
