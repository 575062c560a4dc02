/*
 * Publishes one immutable snapshot of voice call UI state to listeners. Every setter copies the
 * snapshot and passes it through update, which notifies only on change. Surface visibility is
 * aggregated over owners and stays true while any owner reports visible.
 */
package com.norrovel.android.brain

import java.util.concurrent.CopyOnWriteArraySet

object VoiceCallUiState {
    data class Snapshot(
        val active: Boolean = false,
        val level: Float = 0f,
        val mode: VoiceLevelView.Mode = VoiceLevelView.Mode.CONNECTING,
        val attachmentCount: Int = 0,
        val surfaceVisible: Boolean = false,
        val overlayVisible: Boolean = false
    )

    private val listeners = CopyOnWriteArraySet<(Snapshot) -> Unit>()
    private val visibleSurfaces = mutableSetOf<Any>()

    @Volatile
    private var snapshot = Snapshot()

    fun current(): Snapshot = snapshot

    fun addListener(listener: (Snapshot) -> Unit) {
        listeners.add(listener)
        // A new listener is called at once with the current snapshot, so it need not read
        // current() separately.
        listener(snapshot)
    }

    fun removeListener(listener: (Snapshot) -> Unit) = listeners.remove(listener).let { Unit }

    fun setActive(active: Boolean) =
        update(snapshot.copy(active = active, level = if (active) snapshot.level else 0f))

    fun setLevel(level: Float) =
        update(snapshot.copy(level = level.coerceIn(0f, 1f)))

    fun setMode(mode: VoiceLevelView.Mode) =
        update(snapshot.copy(mode = mode))

    fun setAttachmentCount(count: Int) =
        update(snapshot.copy(attachmentCount = count.coerceIn(0, 20)))

    fun setSurfaceVisible(owner: Any, visible: Boolean) {
        if (visible) {
            visibleSurfaces += owner
        } else {
            visibleSurfaces -= owner
        }
        update(snapshot.copy(surfaceVisible = visibleSurfaces.isNotEmpty()))
    }

    fun setOverlayVisible(visible: Boolean) =
        update(snapshot.copy(overlayVisible = visible))

    fun clearActivitySurfaces() {
        visibleSurfaces.clear()
        update(snapshot.copy(surfaceVisible = false))
    }

    private fun update(next: Snapshot) {
        // Data class equality means repeating an identical setting produces no callbacks.
        if (next == snapshot) return
        snapshot = next
        listeners.forEach { it(next) }
    }
}
