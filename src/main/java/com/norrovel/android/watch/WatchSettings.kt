package com.norrovel.android.watch

/** Watch pairing and the data last reported by the watch. */
data class WatchSettings(
    val deviceAddress: String = "",
    val deviceName: String = "",
    val transport: WatchTransport = WatchTransport.AUTO,
    val batteryLevel: Int? = null,
    val lastReportedAt: Long = 0L,
    val connected: Boolean = false,
) {
    /**
     * The watch counts as paired only when the address is non-blank; a name alone does not pair
     * it.
     */
    val paired: Boolean get() = deviceAddress.isNotBlank()
}
