/*
 * Installs an uploaded APK through the platform package installer and posts the notifications that
 * lead the user through it. On Android 8 and later, install first checks that this app may install
 * unknown apps. If it may not, install records permission_required, sends the user toward the
 * settings screen and returns without touching the file. Otherwise it streams the file into a
 * PackageInstaller session, records submitted with the package name and session id, and commits
 * with a broadcast to PeerApkInstallReceiver that carries the artifact id. Every notification and
 * pending intent uses artifactId.hashCode() as its id, so each later notice for an artifact
 * replaces the earlier one.
 */
package com.norrovel.android.peer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.norrovel.android.R
import java.io.File

object PeerApkInstaller {
    /**
     * Extra key that carries the artifact id on the status callback intent built in install.
     */
    const val EXTRA_ARTIFACT_ID = "norrovel_artifact_id"
    /**
     * One channel serves the permission, confirmation and result notifications alike.
     */
    private const val CHANNEL_ID = "peer_installs"

    /**
     * The missing-permission case returns a status map instead of throwing. A file Android cannot
     * parse, or one with no package name, throws IllegalStateException before any session is
     * created.
     */
    fun install(context: Context, artifactId: String, apk: File): Map<String, Any?> {
        // canRequestPackageInstalls exists only from Android 8; on older versions this check is
        // skipped and installation goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            PeerInstallState.save(
                context,
                artifactId,
                "permission_required",
                message = "Allow NorroVel to install unknown apps",
            )
            requestInstallPermission(context, artifactId)
            // The call ends here with the file untouched, so a granted permission takes effect
            // only on the next call.
            return mapOf(
                "status" to "permission_required",
                "requiresUserAction" to true,
                "message" to
                    "Open the NorroVel notification and allow installs from this app, then rerun the command",
            )
        }

        // Parsing the archive up front yields the package name the session is tied to and rejects
        // files that are not APKs.
        val info = archiveInfo(context.packageManager, apk)
            ?: throw IllegalStateException("Android rejected the uploaded file as an APK")
        val packageName = info.packageName ?: throw IllegalStateException("APK has no package name")
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        // The declared size is the file length, matching the byte count written below.
        params.setSize(apk.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this forces the system confirmation prompt instead of
            // allowing a silent update.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(params)
        // use closes the session after commit. fsync runs before commit so the installer reads the
        // fully written file.
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("norrovel.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            // The receiver gets the installer's status callback for this artifact.
            val callback = Intent(context, PeerApkInstallReceiver::class.java)
                .putExtra(EXTRA_ARTIFACT_ID, artifactId)
            // Request code artifactId.hashCode() with FLAG_UPDATE_CURRENT makes a repeated install
            // of the same artifact reuse one PendingIntent and refresh its extras. FLAG_MUTABLE
            // lets the installer fill in its status extras.
            val pending = PendingIntent.getBroadcast(
                context,
                artifactId.hashCode(),
                callback,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // Recorded before commit, so the stored state already holds this session id when the
            // installer starts reporting back.
            PeerInstallState.save(
                context,
                artifactId,
                "submitted",
                packageName = packageName,
                sessionId = sessionId,
            )
            session.commit(pending.intentSender)
            // requiresUserAction stays true because the installer prompt still has to be approved.
            return mapOf(
                "status" to "submitted",
                "artifactId" to artifactId,
                "packageName" to packageName,
                "sessionId" to sessionId,
                "requiresUserAction" to true,
                "message" to "Approve the Android package installer prompt on the phone",
            )
        }
    }

    /**
     * Wraps the installer's confirmation intent in a high-priority notification; tapping it opens
     * that intent in a new task.
     */
    fun showConfirmationNotification(context: Context, artifactId: String, intent: Intent) {
        ensureChannel(context)
        val pending = PendingIntent.getActivity(
            context,
            artifactId.hashCode(),
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Approve APK installation")
            .setContentText("NorroVel received a verified APK. Tap to review the system installer.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(artifactId.hashCode(), notification)
    }

    /**
     * Posts the notification first, then tries to open the prompt directly. If startActivity
     * throws, runCatching discards the error and the notification remains the way to reach the
     * prompt.
     */
    fun requestConfirmation(context: Context, artifactId: String, intent: Intent) {
        showConfirmationNotification(context, artifactId, intent)
        runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Reuses the artifact's notification id, which replaces any earlier confirmation notice. A
     * null message falls back to a default text chosen by success.
     */
    fun showResultNotification(context: Context, artifactId: String, success: Boolean, message: String?) {
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (success) "APK installed" else "APK installation failed")
            .setContentText(message ?: if (success) "Installation completed" else "Open NorroVel for details")
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(artifactId.hashCode(), notification)
    }

    /**
     * Points at the system screen that grants this app the install-unknown-apps permission, both
     * as a notification and as a direct launch whose failure is ignored.
     */
    private fun requestInstallPermission(context: Context, artifactId: String) {
        ensureChannel(context)
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        // FLAG_IMMUTABLE here, since nothing needs to add extras to the settings intent.
        val pending = PendingIntent.getActivity(
            context,
            artifactId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Allow NorroVel APK installs")
            .setContentText("Tap to allow installs from NorroVel, then retry the command")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(artifactId.hashCode(), notification)
        // Runs after notify, so the notification exists even when the direct launch is refused.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * Called before every notify. Below Android 8 there are no channels, and recreating an
     * existing channel id does not add a second one.
     */
    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Remote APK installs",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /**
     * Returns null when the file cannot be parsed as an APK. Android 13 added the PackageInfoFlags
     * overload; older versions use the int-flag one.
     */
    private fun archiveInfo(packageManager: PackageManager, apk: File) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageArchiveInfo(
            apk.path,
            PackageManager.PackageInfoFlags.of(0),
        )
    } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageArchiveInfo(apk.path, 0)
    }
}
