/*
 * Stores one background-saver flag in its own preferences file and runs every registered callback
 * after setEnabled writes it.
 */
package com.norrovel.android.data

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

object TrafficSettings {
  private val listeners = CopyOnWriteArraySet<() -> Unit>()

  fun enabled(context: Context): Boolean =
    context
      .getSharedPreferences("traffic", Context.MODE_PRIVATE)
      .getBoolean("background_saver", false)

  fun setEnabled(context: Context, enabled: Boolean) {
    context
      .getSharedPreferences("traffic", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("background_saver", enabled)
      .apply()
    // Callbacks run on the caller's thread, and the copy-on-write set lets them add or remove
    // listeners while iteration is underway.
    listeners.forEach { it() }
  }

  fun addListener(listener: () -> Unit) {
    listeners.add(listener)
  }

  fun removeListener(listener: () -> Unit) {
    listeners.remove(listener)
  }
}
