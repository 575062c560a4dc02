/*
 * Makes menu icons visible and tints them with the theme's on-surface color, dimmed when disabled,
 * and repeats this for every submenu.
 */
package com.norrovel.android.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Menu
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.graphics.ColorUtils
import androidx.core.view.MenuItemCompat
import com.google.android.material.R
import com.google.android.material.color.MaterialColors

internal object MenuAppearance {
    fun apply(context: Context, menu: Menu) {
        (menu as? MenuBuilder)?.setOptionalIconsVisible(true)
        val color = MaterialColors.getColor(context, R.attr.colorOnSurface, "MenuAppearance")
        // ColorStateList uses the first matching state set, so the disabled entry must come before
        // the empty catch-all; a disabled icon gets alpha 96 of 255, about 38%.
        val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
        val colors = intArrayOf(ColorUtils.setAlphaComponent(color, 96), color)
        val tint = ColorStateList(states, colors)
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            item.icon?.let { MenuItemCompat.setIconTintList(item, tint) }
            item.subMenu?.let { apply(context, it) }
        }
    }
}
