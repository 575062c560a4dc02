/*
 * Builds the remote desktop toolbar as two views the caller places: a top row with a display
 * picker and navigation buttons, and a bottom panel with a hidden text-entry row above the drag,
 * zoom, reconnect, keyboard and overflow buttons. Each user action leaves through the send
 * callback as an action name plus an optional payload, and none of these actions changes the
 * controls directly. The host pushes a JSON state object into update, which refreshes the cached
 * fields and then enables, relabels or hides views to match. The init block ends with update on an
 * empty object, so the controls start in the disconnected defaults.
 */
package com.norrovel.android.desktop

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.norrovel.android.R
import com.norrovel.android.ui.MenuAppearance
import org.json.JSONObject

/**
 * send receives an action name with a null, Int or String payload; top and bottom must be added to
 * a layout by the caller.
 */
class DesktopControls(private val context: Context, private val send: (String, Any?) -> Unit) {
    val top = row()
    val bottom = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The click listener set here replaces the one button() installs, so tapping opens the display
     * list instead of sending "display".
     */
    private val display = button(R.string.desktop_display, "display").apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setIconResource(R.drawable.ic_expand_more)
        iconSize = dp(18)
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_END
        setOnClickListener { showDisplays() }
    }
    private val drag = button(R.string.desktop_drag, "drag")
    /**
     * This placeholder is overwritten by update with the zoom percentage.
     */
    private val fit = button(R.string.desktop_fit, "fit").apply { text = "100%" }
    private val keyboard = button(R.string.desktop_keyboard, "keyboard", R.drawable.ic_desktop_keyboard)
    private val more = button(R.string.desktop_more, "more", R.drawable.ic_more)
    private val reconnect = button(R.string.desktop_reconnect, "reconnect", R.drawable.ic_refresh)
    /**
     * Views that update enables only while connected: the three navigation buttons plus drag, fit
     * and keyboard.
     */
    private val actions = mutableListOf<View>()
    private val typing = row().apply { visibility = View.GONE }
    private val input = EditText(context).apply {
        hint = context.getString(R.string.desktop_type_hint)
        isSingleLine = true
        textSize = 16f
        imeOptions = EditorInfo.IME_ACTION_SEND
        setPadding(dp(12), 0, dp(12), 0)
        // Only the IME send action is consumed; returning false lets other editor actions keep
        // their default handling.
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submit(); true
            } else {
                false
            }
        }
    }
    /**
     * These mirror the last state passed to update; the overflow menu reads them each time it is
     * built, so its checks and enabled flags are current.
     */
    private var connected = false
    private var selectedDisplay = 0
    private var displays = emptyList<Pair<Int, String>>()
    private var scrolling = true
    private var backend = "auto"
    private var fps = 10

    init {
        top.addView(display, LinearLayout.LayoutParams(0, dp(48), 1f))

        for ((label, action, icon) in listOf(
            Triple(R.string.desktop_previous, "previous", R.drawable.ic_arrow_back),
            Triple(R.string.desktop_overview, "overview", R.drawable.ic_desktop),
            Triple(R.string.desktop_next, "next", R.drawable.ic_chevron_right)
        )) {
            button(label, action, icon).also { actions += it }.let {
                top.addView(it, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
        }

        typing.addView(input, LinearLayout.LayoutParams(0, dp(48), 1f))
        button(R.string.desktop_send, "send", R.drawable.ic_send).also {
            it.setOnClickListener { submit() }
            typing.addView(it, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        bottom.addView(typing)
        val commands = row().apply {
            addView(drag, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)))
            addView(fit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)))
            // A zero-width spacer with weight 1 pushes reconnect, keyboard and more to the row's
            // end.
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            for (button in listOf(reconnect, keyboard, more)) {
                addView(button, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
        }
        bottom.addView(commands)
        actions += listOf(drag, fit, keyboard)
        // This replaces the default send("keyboard") listener, so toggling the typing row stays
        // local and sends nothing.
        keyboard.setOnClickListener {
            typing.visibility = if (typing.visibility == View.GONE) View.VISIBLE else View.GONE
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (typing.isVisible) {
                input.requestFocus()
                manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            } else {
                // The window token is read before focus is cleared, while the field is still
                // attached and focused.
                manager.hideSoftInputFromWindow(input.windowToken, 0)
                input.clearFocus()
            }
        }
        more.setOnClickListener {
            val popup = PopupMenu(context, more, Gravity.END, 0, R.style.Widget_Norrovel_DesktopPopupMenu)
            popup.setForceShowIcon(true)
            // The submenu header gets id 0, which the click handler ignores; its items use group 1
            // with exclusive checking, so only one rate shows as checked.
            popup.menu.addSubMenu(R.string.desktop_frame_rate).apply {
                item.setIcon(R.drawable.ic_frame_rate)
                for (value in listOf(10, 20, 30)) {
                    // The item id encodes the rate, for example 20 becomes 220, and the handler
                    // decodes it as 220 - 200 = 20.
                    add(1, 200 + value, value, "$value FPS").apply {
                        isCheckable = true
                        isChecked = value == fps
                    }
                }
                setGroupCheckable(1, true, true)
            }
            for ((value, label) in listOf(100 to R.string.desktop_auto, 101 to R.string.desktop_direct, 102 to R.string.desktop_system)) {
                popup.menu.add(0, value, value, label).apply {
                    setIcon(if (value == 100) R.drawable.ic_settings else R.drawable.ic_desktop)
                    isCheckable = true
                    // Id 100 + index matches the backend's position in the list, for example
                    // "native" is index 1, so 101 is checked; an unknown backend gives -1 and
                    // nothing is checked.
                    isChecked = value - 100 == listOf("auto", "native", "system").indexOf(backend)
                }
            }
            popup.menu.add(0, 103, 103, R.string.desktop_forget_password).setIcon(R.drawable.ic_shield)
            // The label names the mode the toggle switches to; the host flips the mode and reports
            // the result back as "scroll".
            popup.menu.add(0, 1, 0, if (scrolling) R.string.desktop_pan else R.string.desktop_scroll).apply {
                setIcon(if (scrolling) R.drawable.ic_pan else R.drawable.ic_scroll)
                isEnabled = connected
            }
            // Shortcut keys use their key code as the menu item id
            for ((key, label) in listOf(53 to "Esc", 48 to "Tab", 51 to "\u232B", 36 to "Enter")) {
                // Key ids 53, 48, 51 and 36 avoid 0, 1, 100–103 and 210–230, so they reach the
                // else branch as "key".
                popup.menu.add(0, key, key, label).apply {
                    setIcon(R.drawable.ic_desktop_keyboard)
                    isEnabled = connected
                }
            }
            MenuAppearance.apply(context, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    0 -> {}
                    1 -> send("scrollMode", null)
                    in 100..102 -> send("backend", listOf("auto", "native", "system")[item.itemId - 100])
                    103 -> send("forgetCredentials", null)
                    210, 220, 230 -> send("fps", item.itemId - 200)
                    else -> send("key", item.itemId)
                }
                true
            }
            popup.show()
        }
        // With an empty object every optX call falls back to its default: disconnected, 10 FPS,
        // auto backend, 100% zoom.
        update(JSONObject())
    }

    /**
     * The result is truncated, for example 48 at density 2.75 gives 132 pixels.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private fun row() = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), 0, dp(12), 0)
    }

    /**
     * An icon button shows no text but keeps the label as its content description; the tint list
     * uses green when enabled and falls back to muted, because the empty state set matches
     * everything.
     */
    private fun button(label: Int, action: String, icon: Int? = null) = MaterialButton(
        context, null, com.google.android.material.R.attr.materialButtonStyle
    ).apply {
        text = if (icon == null) context.getString(label) else ""
        contentDescription = context.getString(label)
        isAllCaps = false
        textSize = 14f
        backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        val tint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(context.getColor(R.color.green_dark), context.getColor(R.color.ink_muted))
        )
        setTextColor(tint)
        iconTint = tint
        strokeWidth = 0
        minWidth = 0
        setMinimumWidth(0)
        minHeight = dp(48)
        setMinimumHeight(dp(48))
        insetTop = 0
        insetBottom = 0
        setPadding(dp(12), 0, dp(12), 0)
        if (icon != null) {
            setIconResource(icon)
            iconSize = dp(22)
            iconPadding = 0
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        }
        // This is overridden afterwards for the display, send, keyboard and more buttons.
        setOnClickListener { send(action, null) }
    }

    private fun submit() {
        // Empty input and the disconnected state are both ignored; the field is cleared only after
        // a send.
        if (connected && input.text.isNotEmpty()) {
            send("text", input.text.toString())
            input.text.clear()
        }
    }

    private fun showDisplays() {
        // Without known displays no menu opens; update also disables the button in that case.
        if (displays.isEmpty()) return
        val popup = PopupMenu(context, display, Gravity.START, 0, R.style.Widget_Norrovel_DesktopPopupMenu)
        popup.setForceShowIcon(true)
        for ((id, name) in displays) {
            // Display ids double as menu item ids, and the equal order keeps them in list order.
            popup.menu.add(0, id, 0, name).apply {
                setIcon(R.drawable.ic_desktop)
                isCheckable = true
                isChecked = id == selectedDisplay
            }
        }
        MenuAppearance.apply(context, popup.menu)
        popup.setOnMenuItemClickListener {
            send("display", it.itemId)
            true
        }
        popup.show()
    }

    /**
     * Missing keys fall back to defaults: connected, drag and retry become false, displayId
     * becomes 0, scroll becomes true.
     */
    fun update(state: JSONObject) {
        fps = state.optInt("fps", 10)
        backend = state.optString("backend", "auto")
        connected = state.optBoolean("connected")
        scrolling = state.optBoolean("scroll", true)
        selectedDisplay = state.optInt("displayId")
        val items = state.optJSONArray("displays")
        displays = if (items == null) {
            emptyList()
        } else {
            (0 until items.length()).map {
                val item = items.getJSONObject(it)
                // Every entry must carry an "id", or getInt throws JSONException; only the name
                // falls back to the generic label.
                item.getInt("id") to item.optString("name", context.getString(R.string.desktop_display))
            }
        }
        val selected = displays.firstOrNull { it.first == selectedDisplay }
        // When displayId is not in the list, the button shows the generic "display" label.
        display.text = selected?.second ?: context.getString(R.string.desktop_display)
        display.isEnabled = connected && displays.isNotEmpty()
        actions.forEach { it.isEnabled = connected }
        fit.text = "${state.optInt("zoom", 100)}%"
        val active = state.optBoolean("drag")
        drag.isSelected = active
        // The drag button shows its active state through the background tint as well as
        // isSelected.
        drag.backgroundTintList = ColorStateList.valueOf(if (active) context.getColor(R.color.working_tint) else Color.TRANSPARENT)
        reconnect.isVisible = state.optBoolean("retry")
        // On disconnect an open typing row is closed, unsent text is discarded and the soft
        // keyboard is hidden.
        if (!connected && typing.isVisible) {
            typing.visibility = View.GONE
            input.text.clear()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(input.windowToken, 0)
        }
    }
}
