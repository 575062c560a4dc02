/*
 * Runs the in-app update flow as a view model: check for a release, download it, validate it and
 * hand it to the peer installer, then follow the install result. Each step runs on one background
 * thread through perform, which sets a starting state at once and posts later states back to the
 * main thread. A generation counter shared by perform, cancel and onCleared drops updates from
 * superseded work. Install results arrive through a PeerInstallState observer that calls
 * refreshInstaller on the main thread.
 */
package com.norrovel.android.update

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.norrovel.android.peer.PeerApkInstaller
import com.norrovel.android.peer.PeerInstallState
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class AppUpdateModel(app: Application) : AndroidViewModel(app) {
    internal val state = MutableLiveData(UpdateState())
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0)
    val currentVersion = "${installed.versionName} (${PackageInfoCompat.getLongVersionCode(installed)})"
    private val repository = UpdateRepository(app)
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val stopObservingInstaller = PeerInstallState.observe(app) {
        main.post { refreshInstaller() }
    }
    /**
     * Bumped by each perform, cancel and onCleared; publish only applies a state whose captured
     * value still matches.
     */
    private var generation = 0
    private var job: Future<*>? = null
    private var downloaded: File? = null
    private var artifactId: String? = null

    fun check() = perform(UpdateState(UpdatePhase.CHECKING)) { publish ->
        val release = repository.check()
        val phase = when {
            // A release that needs a higher SDK than this device runs is reported as UNSUPPORTED
            // before newerThan is consulted.
            release.minSdk > Build.VERSION.SDK_INT -> UpdatePhase.UNSUPPORTED
            release.newerThan(PackageInfoCompat.getLongVersionCode(installed), Build.VERSION.SDK_INT) ->
                UpdatePhase.AVAILABLE
            else -> UpdatePhase.CURRENT
        }
        publish(UpdateState(phase, release))
    }

    fun download() {
        // Without a release from an earlier check, download does nothing.
        val release = state.value?.release ?: return
        perform(UpdateState(UpdatePhase.DOWNLOADING, release)) { publish ->
            downloaded = repository.download(release) {
                publish(UpdateState(UpdatePhase.DOWNLOADING, release, it))
            }
            publish(UpdateState(UpdatePhase.READY, release, 100))
        }
    }

    fun install() {
        val release = state.value?.release ?: return
        // Install needs a file from a download that finished in this model instance.
        val file = downloaded ?: return
        perform(UpdateState(UpdatePhase.INSTALLING, release)) { publish ->
            repository.validatePackage(file, release)
            // The first 24 characters of the hash name the artifact, so refreshInstaller can read
            // its status later.
            val id = "update-${release.sha256.take(24)}"
            artifactId = id
            val result = PeerApkInstaller.install(getApplication(), id, file)
            if (result["status"] != "submitted") throw IllegalStateException("Install permission required")
            publish(UpdateState(UpdatePhase.INSTALLING, release))
        }
    }

    fun refreshInstaller() {
        // Acts only while installing; any status other than failed or installed leaves the state
        // unchanged.
        if (state.value?.phase != UpdatePhase.INSTALLING) return
        val id = artifactId ?: return
        val result = PeerInstallState.read(getApplication(), id)
        when (result["status"]) {
            "failed" -> state.value = UpdateState(
                UpdatePhase.ERROR, state.value?.release, 0, result["message"]?.toString()?.take(160)
            )
            "installed" -> state.value = UpdateState(UpdatePhase.CURRENT, state.value?.release)
        }
    }

    fun cancel() {
        generation += 1
        repository.cancel()
        job?.cancel(true)
        state.value = state.value?.release?.let { UpdateState(UpdatePhase.AVAILABLE, it) }
            ?: UpdateState()
    }

    private fun perform(initial: UpdateState, action: ((UpdateState) -> Unit) -> Unit) {
        // A request made while a job is still running is ignored, not queued.
        if (job?.isDone == false) return
        val current = ++generation
        state.value = initial
        // Updates from a superseded or cancelled job are dropped.
        val publish: (UpdateState) -> Unit = { next ->
            main.post { if (generation == current) state.value = next }
        }
        job = executor.submit {
            try {
                action(publish)
            } catch (error: Exception) {
                // Any exception becomes an ERROR state with its message cut to 160 characters.
                publish(UpdateState(UpdatePhase.ERROR, initial.release, 0, error.message?.take(160)))
            }
        }
    }

    override fun onCleared() {
        // Stopping the observer and bumping generation first keeps late installer or job posts
        // from touching state; removeCallbacksAndMessages then clears posts already queued.
        stopObservingInstaller()
        generation += 1
        repository.cancel()
        job?.cancel(true)
        executor.shutdownNow()
        main.removeCallbacksAndMessages(null)
    }
}
