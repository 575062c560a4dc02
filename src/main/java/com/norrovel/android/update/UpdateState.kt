/*
 * Holds one snapshot of the update flow, starting idle with no release.
 */
package com.norrovel.android.update

internal data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: UpdateArtifact? = null,
    val progress: Int = 0,
    val error: String? = null,
)
