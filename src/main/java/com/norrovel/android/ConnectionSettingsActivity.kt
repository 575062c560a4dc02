package com.norrovel.android

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.PairingCode
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityConnectionSettingsBinding
import com.norrovel.android.ui.applyWindowInsets
import com.norrovel.android.watch.WatchSettingsActivity

/**
 * Edits one connection profile: the active one, the one named by the "profile_key" extra, or a
 * blank one with "new_connection". Saving stores it as the active, enabled profile and finishes
 * with RESULT_OK. A pairing link (norrovel://pair?...) fills the fields, pasted in the pairing
 * dialog or handed over as the intent's data.
 */
class ConnectionSettingsActivity : AppCompatActivity() {
  private lateinit var binding: ActivityConnectionSettingsBinding
  /** The profile being edited; the form's four fields replace its own on save. */
  private lateinit var base: ConnectionSettings

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityConnectionSettingsBinding.inflate(layoutInflater)
    setContentView(binding.root)
    applyWindowInsets(binding.root, true)
    val profileKey = intent.getStringExtra(EXTRA_PROFILE_KEY)
    base = when {
      intent.getBooleanExtra(EXTRA_NEW_CONNECTION, false) -> ConnectionSettings("", "", "", "")
      profileKey != null -> SettingsStore.profiles(this).firstOrNull { it.profileKey == profileKey }
        ?: SettingsStore.load(this)
      else -> SettingsStore.load(this)
    }
    // On recreation the fields restore their own text.
    if (savedInstanceState == null) fill(base)
    binding.toolbar.setNavigationOnClickListener { finish() }
    binding.save.setOnClickListener { save() }
    binding.form.scanPairing.setOnClickListener { showPairingDialog() }
    binding.form.backgroundAccess.setOnClickListener { openBackgroundAccess() }
    binding.form.watchSettings.setOnClickListener {
      startActivity(Intent(this, WatchSettingsActivity::class.java))
    }
    if (savedInstanceState == null) intent.data?.let { applyPairing(it.toString()) }
  }

  override fun onResume() {
    super.onResume()
    // Re-read on every resume, since the user may come back from the system's battery settings.
    renderBackgroundAccess()
  }

  private fun fill(settings: ConnectionSettings) {
    binding.form.relayUrl.setText(settings.relayUrl)
    binding.form.hostId.setText(settings.hostId)
    binding.form.sharedSecret.setText(settings.secret)
    binding.form.tlsFingerprint.setText(settings.tlsFingerprint)
  }

  private fun save() {
    val relayUrl = binding.form.relayUrl.text?.toString().orEmpty().trim()
    val hostId = binding.form.hostId.text?.toString().orEmpty().trim()
    // Base's names and network policy go only to base's own host, not to another one typed over it.
    val sameHost = relayUrl == base.relayUrl.trim() && hostId == base.hostId.trim()
    val candidate = (if (sameHost) base else ConnectionSettings("", "", "", "")).copy(
      relayUrl = relayUrl,
      hostId = hostId,
      secret = binding.form.sharedSecret.text?.toString().orEmpty(),
      tlsFingerprint = binding.form.tlsFingerprint.text?.toString().orEmpty().trim(),
      connectionEnabled = true,
    )
    val error = candidate.validationError()
    // Checked without the fingerprint to tell which field the error belongs to.
    val relayError = candidate.copy(tlsFingerprint = "").validationError()
    binding.form.relayLayout.error = relayError
    binding.form.tlsFingerprint.error = if (relayError == null) error else null
    if (error != null) return
    SettingsStore.save(this, candidate)
    setResult(RESULT_OK)
    finish()
  }

  private fun showPairingDialog() {
    val input = TextInputEditText(this).apply {
      isSingleLine = true
      // Offers a pairing link already on the clipboard.
      val clip = getSystemService(ClipboardManager::class.java).primaryClip
      val copied = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString().orEmpty().trim()
      if (copied.startsWith("norrovel://")) setText(copied)
    }
    val padding = (20 * resources.displayMetrics.density).toInt()
    val container = FrameLayout(this).apply {
      setPadding(padding, 0, padding, 0)
      addView(input)
    }
    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.scan_pairing_qr)
      .setMessage(R.string.scan_pairing_prompt)
      .setView(container)
      .setNegativeButton(R.string.cancel, null)
      .setPositiveButton(android.R.string.ok) { _, _ -> applyPairing(input.text?.toString().orEmpty()) }
      .show()
  }

  private fun applyPairing(code: String) {
    val paired = try {
      PairingCode.parse(code)
    } catch (error: Exception) {
      Toast.makeText(this, error.message ?: getString(R.string.pairing_invalid), Toast.LENGTH_LONG).show()
      return
    }
    // The host name comes from the pairing; the local alias and network policy stay.
    base = paired.copy(profileAlias = base.profileAlias, networkPolicy = base.networkPolicy)
    fill(paired)
    binding.form.relayLayout.error = null
    binding.form.tlsFingerprint.error = null
    Toast.makeText(this, R.string.pairing_scanned, Toast.LENGTH_SHORT).show()
  }

  private fun backgroundAllowed(): Boolean =
    getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)

  private fun renderBackgroundAccess() {
    val allowed = backgroundAllowed()
    binding.form.backgroundAccessStatus.setText(
      if (allowed) R.string.background_access_allowed else R.string.background_access_restricted,
    )
    binding.form.backgroundAccess.setText(
      if (allowed) R.string.background_access_manage else R.string.background_access_allow,
    )
  }

  /**
   * Asks to exempt the app from battery optimisation, so the agent monitor keeps its connection;
   * once exempt, opens the system list where it can be changed back.
   */
  private fun openBackgroundAccess() {
    val request = if (backgroundAllowed()) {
      Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    } else {
      Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
    }
    runCatching { startActivity(request) }
      .onFailure { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
  }

  private companion object {
    const val EXTRA_NEW_CONNECTION = "new_connection"
    const val EXTRA_PROFILE_KEY = "profile_key"
  }
}
