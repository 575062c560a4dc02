/*
 * Records a GPS ride on the watch. start() starts the accumulator, opens a GPX journal in app
 * storage and subscribes to GPS fixes. Each fix becomes a RidePoint for the accumulator, and only
 * accepted points are appended to the journal as trkpt elements and flushed immediately. Every
 * state change, fix and sensor update pushes a fresh snapshot, with the latest heart rate and
 * cadence, through onSnapshot. stop() closes the GPX document and drops its .part suffix, or
 * deletes the file when discarding, and repairIncompleteJournals finishes journals still carrying
 * the suffix.
 */
package com.norrovel.android.watch

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class WatchRideTracker(
    private val context: Context,
    private val onSnapshot: (WatchActivitySnapshot) -> Unit,
) : LocationListener {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val accumulator = RideAccumulator()
    /**
     * Set by openJournal and reset to null by closeJournal, so a fix handled after stop() is not
     * written.
     */
    private var journal: BufferedWriter? = null
    /**
     * Kept after closing so stop(discard = true) can delete the file; after a successful rename it
     * holds the final path.
     */
    private var journalFile: File? = null
    /**
     * Latest values from updateFitnessSensors, 0 until the first update, and copied into every
     * snapshot.
     */
    private var heartRate: Int = 0
    private var cadence: Int = 0

    @SuppressLint("MissingPermission")
    fun start() {
        accumulator.start()
        openJournal()
        // Fixes arrive at most once per 1,000 ms and only after at least 2 m of movement,
        // delivered to onLocationChanged.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1_000L,
            2f,
            this,
        )
        onSnapshot(accumulator.snapshot(heartRate, cadence))
    }

    fun pause() {
        accumulator.pause()
        onSnapshot(accumulator.snapshot(heartRate, cadence))
    }

    fun resume() {
        accumulator.resume()
        onSnapshot(accumulator.snapshot(heartRate, cadence))
    }

    fun stop(discard: Boolean = false) {
        // Updates are removed before the journal closes so no fix is written to a finished
        // document.
        locationManager.removeUpdates(this)
        accumulator.stop()
        // When discarding, the closing tags are still attempted but the .part name is kept, and
        // the next line deletes that file.
        closeJournal(success = !discard)
        if (discard) journalFile?.delete()
        onSnapshot(accumulator.snapshot(heartRate, cadence))
    }

    fun snapshot(): WatchActivitySnapshot = accumulator.snapshot(heartRate, cadence)

    fun updateFitnessSensors(heartRate: Int, cadence: Int) {
        this.heartRate = heartRate
        this.cadence = cadence
        onSnapshot(accumulator.snapshot(heartRate, cadence))
    }

    override fun onLocationChanged(location: Location) {
        val point = RidePoint(
            latitude = location.latitude,
            longitude = location.longitude,
            altitudeMeters = location.altitude,
            accuracyMeters = location.accuracy,
            speedMetersPerSecond = location.speed.coerceAtLeast(0f),
            timeMillis = location.time,
        )
        val accepted = accumulator.add(point)
        val current = journal
        // Rejected points still refresh the snapshot but never reach the GPX file.
        if (accepted && current != null) {
            current.append(
                """<trkpt lat="${point.latitude}" lon="${point.longitude}">""" +
                    "<ele>${point.altitudeMeters}</ele>" +
                    "<time>${gpxTime(point.timeMillis)}</time></trkpt>\n",
            )
            // Flushing after every point keeps the file complete up to the last accepted fix if
            // the process ends.
            current.flush()
        }
        onSnapshot(accumulator.snapshot(heartRate, cadence))
    }

    @Deprecated("Deprecated Android provider callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    private fun openJournal() {
        val directory = File(context.filesDir, "rides").also { it.mkdirs() }
        // The .part suffix marks a ride still in progress, and the millisecond timestamp keeps
        // successive rides apart.
        val file = File(directory, "ride-${System.currentTimeMillis()}.gpx.part")
        journalFile = file
        // Opening with append = false truncates any existing file of the same name.
        journal = BufferedWriter(FileWriter(file, false)).apply {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append(
                "<gpx version=\"1.1\" creator=\"NorroVel\" xmlns=\"http://www.topografix.com/GPX/1/1\">" +
                    "<trk><name>NorroVel Ride</name><trkseg>\n",
            )
            flush()
        }
    }

    private fun closeJournal(success: Boolean) {
        // Each step is wrapped separately so a failed write still lets close and the null reset
        // run.
        runCatching {
            journal?.append("</trkseg></trk></gpx>\n")?.flush()
        }
        runCatching { journal?.close() }
        journal = null
        if (success) {
            journalFile?.let { partial ->
                val complete = File(partial.parentFile, partial.name.removeSuffix(".part"))
                // If the rename fails, journalFile keeps the .part path, which
                // repairIncompleteJournals will later pick up.
                if (partial.renameTo(complete)) journalFile = complete
            }
        }
    }

    /**
     * A new UTC formatter per call gives millisecond precision with a literal Z suffix.
     */
    private fun gpxTime(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timestamp))

    companion object {
        /** Closes and renames ride journals that were left unfinished. */
        fun repairIncompleteJournals(context: Context) {
            val directory = File(context.filesDir, "rides")
            directory.listFiles { file -> file.name.endsWith(".gpx.part") }
                .orEmpty()
                .forEach { partial ->
                    runCatching {
                        // Only the last GPX_TAIL_BYTES are read: a 1,000-byte file skips 872
                        // bytes, and one shorter than 128 bytes is read whole.
                        val tail = partial.inputStream().buffered().use { input ->
                            val skip = (partial.length() - GPX_TAIL_BYTES).coerceAtLeast(0)
                            input.skip(skip)
                            input.readBytes().decodeToString()
                        }
                        // Files already containing </gpx> in their tail are renamed without
                        // changes.
                        if (!tail.contains("</gpx>")) {
                            FileWriter(partial, true).use { writer ->
                                writer.append("</trkseg></trk></gpx>\n")
                            }
                        }
                        // The rename result is not checked, and any exception is caught per file,
                        // so one bad journal does not stop the others.
                        partial.renameTo(File(directory, partial.name.removeSuffix(".part")))
                    }
                }
        }

        private const val GPX_TAIL_BYTES = 128L
    }
}
