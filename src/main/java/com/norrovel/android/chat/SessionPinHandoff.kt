package com.norrovel.android.chat

import com.norrovel.android.data.ConnectionSettings

/** Passes a session pin through intent extras; forwarded values are kept as given, others are pinned anew. */
object SessionPinHandoff {
    /**
     * A null pin yields two null extras.
     */
    fun extras(pin: SessionPin?): Pair<String?, String?> = pin?.let { it.hostId to it.endpointKey }
        ?: (null to null)

    /**
     * Forwarded values are trimmed but not resolved; they may form an empty pin, which resolve
     * maps to no profile.
     */
    fun receive(
        forwarded: Boolean,
        hostId: String?,
        endpointKey: String?,
        current: ConnectionSettings?,
        profiles: List<ConnectionSettings>,
    ): SessionPin? = if (forwarded) SessionPin(hostId.orEmpty().trim(), endpointKey.orEmpty().trim())
        else SessionHostPin.pin(hostId, current, profiles)
}
