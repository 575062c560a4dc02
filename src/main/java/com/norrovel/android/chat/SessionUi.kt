package com.norrovel.android.chat

/** How a session opens. AUTO lets the connection decide. */
enum class SessionUi(val wireValue: String) {
    AUTO("auto"),
    CHAT("chat"),
    TERMINAL("terminal");

    companion object {
        /**
         * Null or unknown wire values fall back to AUTO instead of failing.
         */
        fun from(value: String?): SessionUi = entries.firstOrNull { it.wireValue == value } ?: AUTO
    }
}
