package com.norrovel.android

/** Submits the composer when the keyboard's action is the expected one (e.g. IME_ACTION_SEND). */
class ComposerEditorActionHandler(private val submit: () -> Unit) {
    fun onEditorAction(actionId: Int, expected: Int): Boolean {
        if (actionId != expected) return false
        submit()
        return true
    }
}
