/*
 * An interface for reporting install results, and the request a feature group is resolved against:
 * the features it requires plus its use cases.
 */
package shared

import core.CameraUseCase
import featuregroup.GroupableFeature

interface InstallReporter {
    fun logCompressedProfile()
    fun reportInstallResult(resultCode: Int, data: Any?)
}

class RequestContext(
    @JvmField val requiredFeatures: Set<GroupableFeature>,
    @JvmField val useCases: List<CameraUseCase>
)
