/*
 * Workflow modes, each paired with the string that represents it on the wire.
 */
package com.norrovel.android.protocol

enum class BrainWorkflow(val wireValue: String) {
    STANDARD("standard"),
    SILENT("silent"),
}
