/*
 * Two connection modes, each paired with a lowercase string value.
 */
package com.norrovel.android.data

enum class ConnectionMode(val value: String) {
    RELAY("relay"),
    DIRECT("direct")
}
