/*
 * Settings screen that links to the connection, voice, tool-permission and watch screens, lists
 * saved connection profiles and runs an app-update flow. Connection screens are opened for a
 * result; an OK result is passed back to this screen's caller and the profile list is rebuilt.
 * Update buttons call into AppUpdateModel, and the observed update state decides which buttons,
 * progress and status text are shown. onResume refreshes the installer state and re-renders the
 * profiles each time the screen returns to the foreground.
 */
package com.norrovel.android

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.norrovel.android.brain.VoiceProfileActivity
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityGlobalSettingsBinding
import com.norrovel.android.peer.PhoneActionPolicyActivity
import com.norrovel.android.ui.applyWindowInsets
import com.norrovel.android.update.AppUpdateModel
import com.norrovel.android.update.UpdatePhase
import com.norrovel.android.watch.WatchSettingsActivity

class GlobalSettingsActivity : AppCompatActivity() {
  private lateinit var binding: ActivityGlobalSettingsBinding
  private lateinit var updates: AppUpdateModel
  /**
   * Shared by the edit, add and per-profile buttons; an OK result is forwarded with setResult so
   * whoever opened this screen also learns that connections changed.
   */
  private val connection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    if (it.resultCode == RESULT_OK) {
      setResult(RESULT_OK)
      renderProfiles()
    }
  }
  /**
   * Returning from the system permission page does not start the install; it only shows a message,
   * and the next tap on the button checks the permission again.
   */
  private val installPermission = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult(),
  ) { binding.updateStatus.setText(R.string.app_update_permission_return) }

  override fun onCreate(savedInstanceState: Bundle?) {
  // Applied before super.onCreate so the theme is in place before any view is inflated.
  setTheme(R.style.Theme_Norrovel_Connections)
    super.onCreate(savedInstanceState)
    binding = ActivityGlobalSettingsBinding.inflate(layoutInflater)
    setContentView(binding.root)
    applyWindowInsets(binding.root)
    updates = ViewModelProvider(this)[AppUpdateModel::class.java]
    binding.toolbar.setNavigationOnClickListener { finish() }
    binding.connectionSettings.setOnClickListener {
      connection.launch(Intent(this, ConnectionSettingsActivity::class.java))
    }
    binding.addConnection.setOnClickListener {
      connection.launch(Intent(this, ConnectionSettingsActivity::class.java).putExtra("new_connection", true))
    }
    binding.voiceSettings.setOnClickListener {
      // Inside apply, intent resolves to this activity's launch intent, so the extras this screen
      // was started with are copied onto the voice screen's intent.
      startActivity(VoiceProfileActivity.intent(this).apply { intent.extras?.let { putExtras(it) } })
    }
    binding.toolPermissions.setOnClickListener {
      startActivity(Intent(this, PhoneActionPolicyActivity::class.java))
    }
    binding.watchSettings.setOnClickListener {
      startActivity(Intent(this, WatchSettingsActivity::class.java))
    }
    binding.currentVersion.text = getString(R.string.app_update_current, updates.currentVersion)
    binding.checkUpdate.setOnClickListener { updates.check() }
    binding.cancelUpdate.setOnClickListener { updates.cancel() }
    binding.downloadUpdate.setOnClickListener {
      // One button both downloads and installs: in READY it installs, and in any other phase it
      // downloads. On Android O and later without install permission it opens the per-app
      // unknown-sources page instead, and if that launch throws, the same return message is shown.
      if (updates.state.value?.phase == UpdatePhase.READY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
          runCatching {
            installPermission.launch(
              Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
            )
          }.onFailure { binding.updateStatus.setText(R.string.app_update_permission_return) }
        } else updates.install()
      } else updates.download()
    }
    updates.state.observe(this) { state ->
      val busy = state.phase in setOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING, UpdatePhase.INSTALLING)
      binding.checkUpdate.isEnabled = !busy
      binding.cancelUpdate.isVisible = state.phase == UpdatePhase.CHECKING || state.phase == UpdatePhase.DOWNLOADING
      binding.downloadUpdate.isVisible = state.phase == UpdatePhase.AVAILABLE || state.phase == UpdatePhase.READY
      binding.downloadUpdate.setText(if (state.phase == UpdatePhase.READY) R.string.app_update_install else R.string.app_update_download)
      binding.updateProgress.isVisible = busy
      // The bar shows real progress only while downloading and spins in every other busy phase.
      binding.updateProgress.isIndeterminate = state.phase != UpdatePhase.DOWNLOADING
      binding.updateProgress.progress = state.progress
      binding.updateStatus.text = when (state.phase) {
        UpdatePhase.IDLE -> getString(R.string.app_update_hint)
        UpdatePhase.CHECKING -> getString(R.string.app_update_checking)
        UpdatePhase.CURRENT -> getString(R.string.app_update_latest)
        UpdatePhase.AVAILABLE -> {
          // checkNotNull throws if the model reports AVAILABLE without a release.
          val release = checkNotNull(state.release)
          // The size is divided by 1024 twice, so 5242880 becomes 5.0.
          getString(R.string.app_update_available, release.version, release.versionCode, release.size / 1024.0 / 1024.0)
        }
        UpdatePhase.UNSUPPORTED -> getString(R.string.app_update_unsupported, checkNotNull(state.release).minSdk)
        UpdatePhase.DOWNLOADING -> getString(R.string.app_update_progress, state.progress)
        UpdatePhase.READY -> getString(R.string.app_update_ready)
        UpdatePhase.INSTALLING -> getString(R.string.app_update_installing)
        // A null error becomes an empty string.
        UpdatePhase.ERROR -> getString(R.string.app_update_error, state.error.orEmpty())
      }
    }
  }

  private fun renderProfiles() {
    // Clearing first keeps repeated renders from stacking duplicate buttons.
    binding.connectionProfiles.removeAllViews()
    val active = SettingsStore.load(this).profileKey
    SettingsStore.profiles(this).forEach { settings ->
      binding.connectionProfiles.addView(MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = buildString {
          // The profile whose key matches the stored active key gets a check mark.
          if (settings.profileKey == active) append("✓  ")
          append(settings.displayName)
          append('\n')
          append(settings.relayUrl)
        }
        isAllCaps = false
        gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
        setOnClickListener {
          // Opens the same connection screen for this profile's key, and its result goes through
          // the shared launcher.
          connection.launch(Intent(this@GlobalSettingsActivity, ConnectionSettingsActivity::class.java).putExtra("profile_key", settings.profileKey))
        }
      })
    }
  }

  override fun onResume() {
    super.onResume()
    // The guard skips the refresh if onCreate never got far enough to create the model.
    if (::updates.isInitialized) updates.refreshInstaller()
    renderProfiles()
  }
}
