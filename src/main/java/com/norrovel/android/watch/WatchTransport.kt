package com.norrovel.android.watch

/** Stored watch transport, identified by its wire name. */
enum class WatchTransport(val wireName: String) {
    AUTO("auto"),
    BLUETOOTH("bluetooth"),
    WIFI("wifi");

    companion object {
        /**
         * A null or unknown name maps to AUTO, so bad stored values never throw.
         */
        fun fromWireName(value: String?): WatchTransport =
            entries.firstOrNull { it.wireName == value } ?: AUTO
    }
}
