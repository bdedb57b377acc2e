/*
 * Checks feature-group logic through TaggedDelegate. It tests which use case each feature type
 * needs, and how preferred and required features resolve against a camera that lists its supported
 * values per feature type. Support is decided by GroupableFeature.isSupported, which looks up the
 * feature's value in that map.
 */
package app.camera.bridge

import cameraimpl.CameraInfoSource
import core.CameraUseCase
import core.PreviewUseCase
import core.StillCaptureUseCase
import featuregroup.GroupableFeature
import featuretype.FeatureType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resolution.Resolved
import resolution.Unsupported
import resolution.UseCaseConflict
import shared.RequestContext
import usecase.ResolvedFeatures
import usecase.UseCaseType

@RunWith(RobolectricTestRunner::class)
class FeatureGroupTest {
    private val jpeg = GroupableFeature(FeatureType.IMAGE_FORMAT, "JPEG")
    private val fps30 = GroupableFeature(FeatureType.FPS_RANGE, 30)
    private val fps60 = GroupableFeature(FeatureType.FPS_RANGE, 60)
    /**
     * This camera supports only JPEG as image format and only 30 as FPS range, so fps60 is never
     * supported.
     */
    private val camera = TaggedDelegate(CameraInfoSource(mapOf(FeatureType.IMAGE_FORMAT to setOf("JPEG"), FeatureType.FPS_RANGE to setOf(30))), 0)

    @Test
    fun conflictNamesTheUseCaseThatIsMissing() {
        // Image format needs IMAGE_CAPTURE and FPS range needs PREVIEW or VIDEO_CAPTURE; null
        // means the use-case list already has one of them.
        assertEquals(UseCaseConflict("IMAGE_CAPTURE", jpeg), TaggedDelegate.checkFeatureConflict(jpeg, listOf(PreviewUseCase())))
        assertEquals(null, TaggedDelegate.checkFeatureConflict(jpeg, listOf(StillCaptureUseCase())))
        assertEquals(UseCaseConflict("PREVIEW or VIDEO_CAPTURE", fps30), TaggedDelegate.checkFeatureConflict(fps30, listOf(StillCaptureUseCase())))
        assertEquals(null, TaggedDelegate.checkFeatureConflict(fps30, listOf(CameraUseCase(UseCaseType.VIDEO_CAPTURE))))
    }

    /**
     * Preferred features are passed as a fresh mutable list.
     */
    private fun resolve(required: Set<GroupableFeature>, preferred: List<GroupableFeature>, vararg useCases: CameraUseCase) =
        camera.resolveFeatureGroup(RequestContext(required, useCases.toList()), ArrayList(preferred), 0, emptyList())

    @Test
    fun resolvesTheFirstSupportedSubsetInPriorityOrder() {
        // With still and preview use cases, fps60 is unsupported, so jpeg alone is resolved.
        assertEquals(Resolved(ResolvedFeatures(setOf(jpeg))), resolve(emptySet(), listOf(jpeg, fps60), StillCaptureUseCase(), PreviewUseCase()))
        // With preview only, jpeg lacks the IMAGE_CAPTURE it needs, and the result holds fps30
        // alone.
        assertEquals(Resolved(ResolvedFeatures(setOf(fps30))), resolve(emptySet(), listOf(jpeg, fps30), PreviewUseCase()))
        // A required fps60 that the camera can't supply makes the whole request Unsupported,
        // checked by identity with the single instance.
        assertSame(Unsupported.INSTANCE, resolve(setOf(fps60), listOf(jpeg), StillCaptureUseCase(), PreviewUseCase()))
    }
}
