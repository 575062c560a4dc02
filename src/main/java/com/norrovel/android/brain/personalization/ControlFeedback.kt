/*
 * One labelled feedback row that ControlModel.train fits to a named head.
 */
package com.norrovel.android.brain.personalization

data class ControlFeedback(
    val id: String,
    val group: String,
    val at: Long,
    val features: List<Double>,
    val head: String,
    val label: Int
)
