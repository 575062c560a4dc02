/*
 * Each function takes a ConnectionProfileState and returns a new one. The keyed edits (select,
 * setConnectionEnabled, rename, setNetworkPolicy, remove) return the input unchanged when no
 * profile has the given key. upsert is the core: it chooses which existing entry a candidate
 * replaces, keeps the old name and alias when the new ones are blank, removes duplicate keys and
 * settles the active key. mergeDiscoveredHosts folds upsert over a host list, so each host sees
 * the state left by the ones before it.
 */
package com.norrovel.android.data

import com.norrovel.android.protocol.HostNetworkPolicy

/** Pure profile mutations. */
object ConnectionProfiles {
    fun upsert(
        state: ConnectionProfileState,
        candidate: ConnectionSettings,
        select: Boolean = true,
    ): ConnectionProfileState {
        val normalizedCandidate = candidate.normalized()
        val profiles = state.profiles.toMutableList()
        // A blank host id gives -1, so blank-id candidates never match by host.
        val sameHostIndex = normalizedCandidate.hostId.takeIf { it.isNotBlank() }
            ?.let { hostId -> profiles.indexOfFirst { it.hostId == hostId } }
            ?: -1
        val currentKeyIndex = profiles.indexOfFirst { it.profileKey == normalizedCandidate.profileKey }
        val previousActiveIndex = profiles.indexOfFirst { it.profileKey == state.activeKey }
        val previousActive = profiles.getOrNull(previousActiveIndex)
        // The active profile has no host id yet but pairs with the same endpoint: the candidate replaces it.
        val firstManualHostId = select &&
            normalizedCandidate.hostId.isNotBlank() &&
            (previousActive?.hostId.isNullOrBlank() && previousActive?.samePairingEndpoint(normalizedCandidate) == true)
        // A host id match beats a key match. Example: host "h1" is at index 0 and the candidate's
        // key is at index 2, so index 0 is overwritten, and distinctBy below then drops the entry
        // at 2.
        val targetIndex = when {
            sameHostIndex >= 0 -> sameHostIndex
            currentKeyIndex >= 0 -> currentKeyIndex
            firstManualHostId -> previousActiveIndex
            else -> -1
        }
        val previous = profiles.getOrNull(targetIndex)
        // Blank names fall back to the replaced entry. When appending there is no previous entry,
        // so they stay empty.
        val persisted = normalizedCandidate.copy(
            hostName = normalizedCandidate.hostName.ifBlank { previous?.hostName.orEmpty() },
            profileAlias = normalizedCandidate.profileAlias.ifBlank { previous?.profileAlias.orEmpty() },
        )
        if (targetIndex >= 0) {
            profiles[targetIndex] = persisted
        } else {
            profiles += persisted
        }
        // This runs after the write, and the index check keeps the entry just written. It drops
        // the old active profile only when a host or key match replaced some other entry.
        if (firstManualHostId && previousActiveIndex >= 0 && previousActiveIndex != targetIndex) {
            profiles.removeAt(previousActiveIndex)
        }
        // distinctBy keeps the first occurrence of each key, so the freshly written entry wins
        // over later duplicates.
        val unique = profiles.distinctBy { it.profileKey }
        return ConnectionProfileState(
            profiles = unique,
            activeKey = when {
                // Without select, the old active key is kept even when no remaining profile has
                // it. Otherwise the first profile becomes active, or null when the list is empty.
                select -> normalizedCandidate.profileKey
                state.activeKey != null -> state.activeKey
                else -> unique.firstOrNull()?.profileKey
            },
        )
    }

    /**
     * Applies discovered hosts as profile updates. Hosts missing from the
     * list are preserved.
     */
    fun mergeDiscoveredHosts(
        state: ConnectionProfileState,
        base: ConnectionSettings,
        hosts: List<Pair<String, String>>,
        selectedHostId: String,
    ): ConnectionProfileState {
        // Each host becomes base with that id and name. The alias is cleared so upsert keeps any
        // stored alias. The policy is reused from an existing entry with the same host id,
        // otherwise SYSTEM. Only hosts equal to selectedHostId select, and if several do, the last
        // one ends active.
        var next = state
        hosts.forEach { (hostId, hostName) ->
            val existingPolicy = next.profiles.firstOrNull { it.hostId == hostId }?.networkPolicy
                ?: HostNetworkPolicy.SYSTEM
            next = upsert(
                state = next,
                candidate = base.copy(
                    hostId = hostId,
                    hostName = hostName,
                    profileAlias = "",
                    networkPolicy = existingPolicy,
                ),
                select = hostId == selectedHostId,
            )
        }
        return next
    }

    /**
     * Unknown keys leave the active profile as it was.
     */
    fun select(state: ConnectionProfileState, profileKey: String): ConnectionProfileState =
        if (state.profiles.any { it.profileKey == profileKey }) {
            state.copy(activeKey = profileKey)
        } else {
            state
        }

    /** Enables or disables one profile without touching its other settings. */
    fun setConnectionEnabled(
        state: ConnectionProfileState,
        profileKey: String,
        enabled: Boolean,
    ): ConnectionProfileState {
        if (state.profiles.none { it.profileKey == profileKey }) return state
        return state.copy(
            profiles = state.profiles.map { profile ->
                if (profile.profileKey == profileKey) profile.copy(connectionEnabled = enabled)
                else profile
            },
        )
    }

    /** Sets a trimmed local alias of at most 64 characters. */
    fun rename(
        state: ConnectionProfileState,
        profileKey: String,
        alias: String,
    ): ConnectionProfileState {
        if (state.profiles.none { it.profileKey == profileKey }) return state
        // Trimming comes before truncation. An alias that is empty after trimming is stored empty,
        // and a later upsert may then fill it from its candidate.
        val normalized = alias.trim().take(MAX_PROFILE_ALIAS_LENGTH)
        return state.copy(
            profiles = state.profiles.map { profile ->
                if (profile.profileKey == profileKey) profile.copy(profileAlias = normalized)
                else profile
            },
        )
    }

    /** Sets just the network policy of one profile. */
    fun setNetworkPolicy(
        state: ConnectionProfileState,
        profileKey: String,
        policy: HostNetworkPolicy,
    ): ConnectionProfileState {
        if (state.profiles.none { it.profileKey == profileKey }) return state
        return state.copy(
            profiles = state.profiles.map { profile ->
                if (profile.profileKey == profileKey) profile.copy(networkPolicy = policy)
                else profile
            },
        )
    }

    fun remove(state: ConnectionProfileState, profileKey: String): ConnectionProfileState {
        val removedIndex = state.profiles.indexOfFirst { it.profileKey == profileKey }
        if (removedIndex < 0) return state
        val remaining = state.profiles.filterNot { it.profileKey == profileKey }
        val nextActive = if (state.activeKey == profileKey) {
            // The neighbour at the same position becomes active. Removing active B from [A,B,C]
            // gives C. Removing active C gives B, because index 2 is clamped to 1. An empty
            // remainder gives a null active key.
            remaining.getOrNull(removedIndex.coerceAtMost(remaining.lastIndex))?.profileKey
                ?: remaining.lastOrNull()?.profileKey
        } else {
            state.activeKey
        }
        return ConnectionProfileState(remaining, nextActive)
    }

    /**
     * The relay URL is compared trimmed, the secret exactly, and fingerprints in normalized form.
     */
    private fun ConnectionSettings.samePairingEndpoint(other: ConnectionSettings): Boolean =
        relayUrl.trim() == other.relayUrl.trim() &&
            secret == other.secret &&
            normalizedFingerprint == other.normalizedFingerprint
}
