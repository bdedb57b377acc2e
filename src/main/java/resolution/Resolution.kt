/*
 * The three outcomes of resolving a feature group: the resolved features, no support at all, or a
 * feature whose use case is missing.
 */
package resolution

import featuregroup.GroupableFeature
import usecase.ResolvedFeatures

sealed class ResolveResult

data class Resolved(val features: ResolvedFeatures) : ResolveResult()

/**
 * The private constructor leaves INSTANCE as the only Unsupported, so callers can compare it by
 * identity.
 */
class Unsupported private constructor() : ResolveResult() {
    companion object {
        @JvmField
        val INSTANCE = Unsupported()
    }
}

data class UseCaseConflict(val reason: String, val feature: GroupableFeature) : ResolveResult()
