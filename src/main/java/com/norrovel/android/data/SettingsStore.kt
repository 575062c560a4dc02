/*
 * Persists a list of connection profiles plus the key of the active one in a private
 * shared-preferences file, with the list encoded as a JSON array. Each mutating call reads the
 * current state and passes it to a ConnectionProfiles function that returns a new state. It then
 * writes that whole state back through store. store also copies the active profile into flat keys.
 * state falls back to those flat keys when no JSON list exists, so an install that only has the
 * flat keys still loads one profile.
 */
package com.norrovel.android.data

import android.content.Context
import android.content.Intent
import com.norrovel.android.BuildConfig
import com.norrovel.android.protocol.HostNetworkPolicy
import org.json.JSONArray
import org.json.JSONObject

object SettingsStore {
  private const val PREFERENCES = "connection"
  private const val PROFILES = "profiles_v2"
  private const val ACTIVE_PROFILE = "active_profile_v2"
  private const val RELAY_URL = "relay_url"
  private const val HOST_ID = "host_id"
  private const val SECRET = "secret"
  private const val TLS_FINGERPRINT = "tls_fingerprint"
  private const val HOST_NAME = "host_name"
  const val DEBUG_RELAY_URL = "tb_relay_url"
  const val DEBUG_HOST_ID = "tb_host_id"
  const val DEBUG_SECRET = "tb_secret"
  const val DEBUG_TLS_FINGERPRINT = "tb_tls_fingerprint"

  fun isConfigured(context: Context): Boolean = profiles(context).isNotEmpty()

  fun load(context: Context): ConnectionSettings {
    val state = state(context)
    // Falls back from the stored active key to the first profile, then to built-in defaults, so
    // load returns a value even when nothing is stored; isConfigured is how callers tell these
    // cases apart.
    return state.profiles.firstOrNull { it.profileKey == state.activeKey }
      ?: state.profiles.firstOrNull()
      ?: defaults()
  }

  fun profiles(context: Context): List<ConnectionSettings> = state(context).profiles

  fun save(context: Context, settings: ConnectionSettings) =
    store(context, ConnectionProfiles.upsert(state(context), settings))

  fun mergeDiscoveredHosts(
    context: Context,
    base: ConnectionSettings,
    hosts: List<Pair<String, String>>,
    selectedHostId: String,
  ) =
    store(
        context,
        ConnectionProfiles.mergeDiscoveredHosts(state(context), base, hosts, selectedHostId),
      )

  fun select(context: Context, profileKey: String): Boolean {
    val current = state(context)
    val next = ConnectionProfiles.select(current, profileKey)
    // When the active key is unchanged nothing is written; the result is true only if the key
    // names an existing profile, so reselecting the current profile reports success while an
    // unknown key reports false.
    if (next.activeKey == current.activeKey) return next.profiles.any { it.profileKey == profileKey }
    store(context, next)
    return true
  }

  fun setConnectionEnabled(
    context: Context,
    profileKey: String,
    enabled: Boolean,
  ): ConnectionSettings? {
    val next = ConnectionProfiles.setConnectionEnabled(state(context), profileKey, enabled)
    store(context, next)
    // Returns the profile as stored after the change, or null if no profile has that key; the
    // state is written in both cases.
    return next.profiles.firstOrNull { it.profileKey == profileKey }
  }

  fun rename(context: Context, profileKey: String, alias: String): ConnectionSettings? {
    val next = ConnectionProfiles.rename(state(context), profileKey, alias)
    store(context, next)
    return next.profiles.firstOrNull { it.profileKey == profileKey }
  }

  fun setNetworkPolicy(
    context: Context,
    profileKey: String,
    policy: HostNetworkPolicy,
  ): ConnectionSettings? {
    val next = ConnectionProfiles.setNetworkPolicy(state(context), profileKey, policy)
    store(context, next)
    return next.profiles.firstOrNull { it.profileKey == profileKey }
  }

  fun remove(context: Context, profileKey: String): ConnectionSettings? {
    val next = ConnectionProfiles.remove(state(context), profileKey)
    store(context, next)
    // Returns whichever profile the new active key points to, not the removed one; null when
    // nothing matches, including when the list is now empty.
    return next.profiles.firstOrNull { it.profileKey == next.activeKey }
  }

  private fun state(context: Context): ConnectionProfileState {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    val encoded = preferences.getString(PROFILES, null)
    if (encoded != null) {
      // A corrupt JSON string yields an empty list instead of throwing, and mapNotNull skips
      // entries that are not objects or that toSettings rejects.
      val profiles =
        runCatching {
            val array = JSONArray(encoded)
            (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.toSettings() }
          }
          .getOrDefault(emptyList())
      // Once the JSON key exists the flat keys are ignored, even if parsing produced no profiles.
      return ConnectionProfileState(profiles, preferences.getString(ACTIVE_PROFILE, null))
    }
    if (!preferences.contains(RELAY_URL)) return ConnectionProfileState(emptyList(), null)
    // Older installs kept a single connection in flat keys; read it as the only profile.
    val legacy =
      ConnectionSettings(
        preferences.getString(RELAY_URL, "ws://10.0.2.2:7400") ?: "",
        preferences.getString(HOST_ID, "") ?: "",
        preferences.getString(SECRET, "") ?: "",
        preferences.getString(TLS_FINGERPRINT, "") ?: "",
        preferences.getString(HOST_NAME, "") ?: "",
      )
    return ConnectionProfileState(listOf(legacy), legacy.profileKey)
  }

  private fun store(context: Context, state: ConnectionProfileState) {
    val array = JSONArray().apply { state.profiles.forEach { put(it.toJson()) } }
    val active =
      state.profiles.firstOrNull { it.profileKey == state.activeKey } ?: state.profiles.firstOrNull()
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().apply {
      putString(PROFILES, array.toString())
      // With no profiles, the active key and every flat key are removed, leaving only an empty
      // JSON array under the profiles key.
      if (active == null) {
        remove(ACTIVE_PROFILE)
        remove(RELAY_URL)
        remove(HOST_ID)
        remove(SECRET)
        remove(TLS_FINGERPRINT)
        remove(HOST_NAME)
      } else {
        putString(ACTIVE_PROFILE, active.profileKey)
        putString(RELAY_URL, active.relayUrl)
        putString(HOST_ID, active.hostId)
        putString(SECRET, active.secret)
        putString(TLS_FINGERPRINT, active.normalizedFingerprint)
        putString(HOST_NAME, active.hostName)
      }
      // SharedPreferences.apply updates the in-memory values at once and writes to disk
      // asynchronously, so a following state call already sees this edit.
      apply()
    }
  }

  fun applyDebugIntent(context: Context, intent: Intent?): Boolean {
    // Only debug builds act, and only when the relay-URL extra is present; the other extras are
    // optional, and each missing one keeps the active profile's current value.
    if (
      !BuildConfig.DEBUG ||
        intent == null ||
        !intent.hasExtra(DEBUG_RELAY_URL)
    ) return false
    val current = load(context)
    val candidate =
      ConnectionSettings(
        intent.getStringExtra(DEBUG_RELAY_URL) ?: current.relayUrl,
        intent.getStringExtra(DEBUG_HOST_ID) ?: current.hostId,
        intent.getStringExtra(DEBUG_SECRET) ?: current.secret,
        intent.getStringExtra(DEBUG_TLS_FINGERPRINT) ?: current.tlsFingerprint,
      )
    // An invalid combination is dropped without saving, and the extras stay on the intent.
    if (candidate.validationError() != null) return false
    save(context, candidate)
    // Removing the extras after a successful save makes a second pass over the same intent return
    // false instead of saving again.
    intent.removeExtra(DEBUG_RELAY_URL)
    intent.removeExtra(DEBUG_HOST_ID)
    intent.removeExtra(DEBUG_SECRET)
    intent.removeExtra(DEBUG_TLS_FINGERPRINT)
    return true
  }

  private fun defaults(): ConnectionSettings =
    ConnectionSettings("ws://10.0.2.2:7400", "", "", "")

  private fun ConnectionSettings.toJson(): JSONObject =
    JSONObject()
      .put("relayUrl", relayUrl)
      .put("hostId", hostId)
      .put("secret", secret)
      .put("tlsFingerprint", normalizedFingerprint)
      .put("hostName", hostName)
      .put("connectionEnabled", connectionEnabled)
      .put("profileAlias", profileAlias)
      .put("networkPolicy", networkPolicy.wireName)

  private fun JSONObject.toSettings(): ConnectionSettings? {
    // A missing or blank relayUrl rejects the entry; optString gives an empty string for other
    // missing keys, and connectionEnabled defaults to true when absent.
    val relayUrl = optString("relayUrl").takeIf { it.isNotBlank() } ?: return null
    return ConnectionSettings(
        relayUrl = relayUrl,
        hostId = optString("hostId"),
        secret = optString("secret"),
        tlsFingerprint = optString("tlsFingerprint"),
        hostName = optString("hostName"),
        connectionEnabled = optBoolean("connectionEnabled", true),
        profileAlias = optString("profileAlias"),
        networkPolicy = HostNetworkPolicy.fromWire(optString("networkPolicy")),
      )
      .normalized()
  }
}
