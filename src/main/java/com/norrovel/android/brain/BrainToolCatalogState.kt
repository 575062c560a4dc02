/*
 * Holds one volatile tool list; update and snapshot copy it, so later changes to callers' lists
 * don't reach it.
 */
package com.norrovel.android.brain

import com.norrovel.android.protocol.BrainToolDescriptorInfo

internal object BrainToolCatalogState {
    @Volatile
    private var tools: List<BrainToolDescriptorInfo> = emptyList()

    fun update(next: List<BrainToolDescriptorInfo>) {
        tools = next.toList()
    }

    fun snapshot(): List<BrainToolDescriptorInfo> = tools.toList()
}
