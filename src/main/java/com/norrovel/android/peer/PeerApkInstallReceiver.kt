/*
 * Turns the package installer's status broadcast into either a request for the user's confirmation
 * or a stored final state with a result notification, both keyed by the artifact id the broadcast
 * carries.
 */
package com.norrovel.android.peer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat

/**
 * Receives the package installer's status for a session committed by PeerApkInstaller.
 */
class PeerApkInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without an artifact id there is nothing to record the outcome against, so the broadcast
        // is dropped.
        val artifactId = intent.getStringExtra(PeerApkInstaller.EXTRA_ARTIFACT_ID) ?: return
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // A missing status extra defaults to STATUS_FAILURE, so it reaches the else branch and is
        // saved as "failed".
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // When the confirmation intent is absent, nothing is saved or shown, and the
                // stored state stays as it was.
                val confirmation = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?: return
                PeerApkInstaller.requestConfirmation(context, artifactId, confirmation)
            }
            PackageInstaller.STATUS_SUCCESS -> {
                PeerInstallState.save(
                    context,
                    artifactId,
                    "installed",
                    packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
                    message = message,
                )
                PeerApkInstaller.showResultNotification(context, artifactId, true, message)
            }
            else -> {
                // Any status other than pending and success, such as aborted or conflict, is
                // recorded as failed with the installer's message.
                PeerInstallState.save(context, artifactId, "failed", message = message)
                PeerApkInstaller.showResultNotification(context, artifactId, false, message)
            }
        }
    }
}
