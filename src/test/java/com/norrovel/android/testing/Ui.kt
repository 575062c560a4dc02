package com.norrovel.android.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The text of every shown TextView under view, in layout order. */
fun visibleText(view: View): List<String> = when {
  !view.isShown -> emptyList()
  view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
  view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
  else -> emptyList()
}

/** The first view of type T under this one (itself included), depth first. */
inline fun <reified T : View> View.firstOfType(): T? = firstOfType(T::class.java)

fun <T : View> View.firstOfType(type: Class<T>): T? = when {
  type.isInstance(this) -> type.cast(this)
  this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).firstOfType(type) }
  else -> null
}

/** The titles of the last popup menu shown (androidx PopupMenu, a list in a PopupWindow). */
fun popupItems(): List<String> {
  val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findListView()
  return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
}

/** Taps the item titled title in the last popup menu shown. */
fun tapPopupItem(title: String) {
  val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findListView()
  val position = popupItems().indexOf(title)
  check(position >= 0) { "No popup item $title in ${popupItems()}" }
  list.performItemClick(null, position, list.adapter.getItemId(position))
}

/** The last dialog shown, as the MaterialAlertDialogBuilder makes it. */
fun latestAlertDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps a button (DialogInterface.BUTTON_POSITIVE ...) of the last dialog; its handler runs on the main looper. */
fun tapDialogButton(which: Int) {
  latestAlertDialog().getButton(which).performClick()
  shadowOf(Looper.getMainLooper()).idle()
}

/** Taps the item titled title in the last dialog's item list. */
fun tapDialogItem(title: String) {
  val list = latestAlertDialog().listView
  val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
  list.performItemClick(null, position, list.adapter.getItemId(position))
}

private fun View.findListView(): ListView = when (this) {
  is ListView -> this
  is ViewGroup -> (0 until childCount).firstNotNullOf { runCatching { getChildAt(it).findListView() }.getOrNull() }
  else -> error("no list in the popup")
}
