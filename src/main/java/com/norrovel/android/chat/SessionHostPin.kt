package com.norrovel.android.chat

import com.norrovel.android.data.ConnectionSettings

object SessionHostPin {
    /**
     * Prefer the requested host ID, but carry the profile endpoint too. Host IDs may be
     * shared by several profiles; either identity alone is insufficient.
     * When called without an ID, pin the concrete current/unambiguous host.
     */
    fun pin(
        requestedHost: String?,
        current: ConnectionSettings?,
        profiles: List<ConnectionSettings> = emptyList(),
    ): SessionPin? {
        val id = requestedHost?.trim().orEmpty()
        val origin = when {
            id.isEmpty() -> current
            // An explicit ID that matches current keeps current's endpoint, even when other
            // profiles share that ID.
            current?.hostId?.trim() == id -> current
            else -> profiles.singleOrNull { it.hostId.trim() == id }
        }
        // An ambiguous requested ID leaves origin null, giving a pin with the ID but an empty
        // endpoint key.
        val key = id.ifEmpty { origin?.hostId?.trim().orEmpty() }
        val endpointKey = origin?.endpointKey.orEmpty()
        // Returns null rather than an empty pin that would act as a wildcard.
        return SessionPin(key, endpointKey).takeUnless(SessionPin::isEmpty)
    }

    /** Recreate a pin after process death without fabricating a wildcard. */
    fun restore(hostId: String?, endpointKey: String?): SessionPin? {
        return SessionPin(hostId.orEmpty(), endpointKey.orEmpty()).takeUnless(SessionPin::isEmpty)
    }

    /**
     * Adopt the resolved profile's host ID when it is set and differs from the pin's.
     * The pin's endpoint key is kept unchanged.
     */
    fun negotiated(pin: SessionPin?, settings: ConnectionSettings): SessionPin? = when {
        pin == null -> null
        // The pin's ID is compared untrimmed, so whitespace differences alone cause a copy.
        settings.hostId.trim().let { it.isNotEmpty() && pin.hostId != it } ->
            pin.copy(hostId = settings.hostId.trim())
        else -> pin
    }

    /**
     * Resolve a host pin back to a concrete profile. When an endpoint key is pinned it decides
     * the match, and a non-empty host ID must agree with it. Without an endpoint key, the current
     * profile or the single profile with the pinned host ID is used.
     */
    fun resolve(
        pin: SessionPin?,
        current: ConnectionSettings?,
        profiles: List<ConnectionSettings>,
    ): ConnectionSettings? {
        if (pin == null) return current
        val id = pin.hostId.trim()
        // distinctBy keeps the first occurrence, so a listed profile wins over current when both
        // have the same profile key.
        val candidates = (profiles + listOfNotNull(current)).distinctBy { it.profileKey }
        return if (pin.endpointKey.isNotEmpty()) {
            candidates.firstOrNull {
                // When several candidates share the endpoint and ID, list order decides.
                it.endpointKey == pin.endpointKey && (id.isEmpty() || it.hostId.trim() == id)
            }
        } else {
            // An empty pin matches nothing and yields null, not current.
            if (id.isEmpty()) return null
            // Current wins even when several listed profiles share the ID.
            current?.takeIf { it.hostId.trim() == id }
                ?: candidates.singleOrNull { it.hostId.trim() == id }
        }
    }

    /**
     * A null profile means the pinned host is unavailable. A profile key to select is given
     * only when the target differs from the current profile.
     */
    fun navigate(
        pin: SessionPin?,
        current: ConnectionSettings?,
        profiles: List<ConnectionSettings>,
    ): SessionNavigation {
        val target = resolve(pin, current, profiles) ?: return SessionNavigation(null, null)
        return SessionNavigation(
            profile = target,
            selectProfileKey = target.profileKey.takeIf { it != current?.profileKey },
        )
    }
}
