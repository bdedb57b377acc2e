/*
 * The use-case kinds, and the set of features that a group resolved to.
 */
package usecase

import featuregroup.GroupableFeature

enum class UseCaseType { IMAGE_CAPTURE, PREVIEW, VIDEO_CAPTURE }

data class ResolvedFeatures(val features: Set<GroupableFeature>)
