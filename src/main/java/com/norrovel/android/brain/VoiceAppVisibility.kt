package com.norrovel.android.brain

import java.util.concurrent.CopyOnWriteArraySet

/** Tracks whether the app is in the foreground and notifies listeners of changes. */
object VoiceAppVisibility {
	@Volatile
	private var foreground = false
	private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()

	val isForeground: Boolean
		get() = foreground

	fun addListener(listener: (Boolean) -> Unit) {
		listeners.add(listener)
		// A new listener gets the current state at once.
		listener(foreground)
	}

	fun removeListener(listener: (Boolean) -> Unit) {
		listeners.remove(listener)
	}

	fun setForeground(value: Boolean) {
		// Activity surfaces are cleared on every background report, even if the state is unchanged.
		if (!value) VoiceCallUiState.clearActivitySurfaces()
		// Listeners are only notified on an actual change.
		if (foreground == value) return
		foreground = value
		listeners.forEach { it(value) }
	}
}
