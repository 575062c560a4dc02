package com.norrovel.android.watch

import android.os.SystemClock
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Ride totals built from GPS fixes. Distance sums the great-circle legs between consecutive
 * accepted fixes, elevation counts only climbs, and elapsed time leaves out paused stretches.
 */
class RideAccumulator {
    private var running = false
    private var paused = false
    private var runningSince = 0L
    private var elapsedMillis = 0L
    private var previous: RidePoint? = null
    private var distanceMeters = 0.0
    private var elevationGainMeters = 0.0
    private var speedMetersPerSecond = 0f
    private var accuracyMeters = 0f

    fun start() {
        running = true
        paused = false
        runningSince = SystemClock.elapsedRealtime()
        elapsedMillis = 0L
        previous = null
        distanceMeters = 0.0
        elevationGainMeters = 0.0
        speedMetersPerSecond = 0f
        accuracyMeters = 0f
    }

    fun pause() {
        if (!running || paused) return
        elapsedMillis += SystemClock.elapsedRealtime() - runningSince
        paused = true
        speedMetersPerSecond = 0f
        // The first fix after resuming starts a new leg, so ground covered while paused is not
        // counted.
        previous = null
    }

    fun resume() {
        if (!running || !paused) return
        paused = false
        runningSince = SystemClock.elapsedRealtime()
    }

    fun stop() {
        if (!running) return
        if (!paused) elapsedMillis += SystemClock.elapsedRealtime() - runningSince
        running = false
        paused = false
        speedMetersPerSecond = 0f
    }

    /**
     * Returns whether the fix counts toward the ride. Fixes are refused while the ride is not
     * running or is paused, when their accuracy is worse than MAX_ACCURACY_METERS, or when they
     * are not newer than the last accepted fix. The accuracy of every fix offered while running is
     * still reported, so the watch can show the GPS signal while it waits for a usable fix.
     */
    fun add(point: RidePoint): Boolean {
        if (!running || paused) return false
        accuracyMeters = point.accuracyMeters
        if (point.accuracyMeters > MAX_ACCURACY_METERS) return false
        val last = previous
        if (last != null) {
            if (point.timeMillis <= last.timeMillis) return false
            distanceMeters += haversineMeters(last, point)
            val climb = point.altitudeMeters - last.altitudeMeters
            if (climb > 0) elevationGainMeters += climb
        }
        speedMetersPerSecond = point.speedMetersPerSecond
        previous = point
        return true
    }

    /** Speed is in hundredths of a km/h (m/s × 360), elevation gain and accuracy in decimeters. */
    fun snapshot(heartRate: Int, cadence: Int): WatchActivitySnapshot {
        val elapsed = elapsedMillis + if (running && !paused) SystemClock.elapsedRealtime() - runningSince else 0L
        return WatchActivitySnapshot(
            active = running,
            paused = paused,
            elapsedSeconds = elapsed.coerceAtLeast(0L) / 1000L,
            speedCentiKph = (speedMetersPerSecond * 360f).roundToInt().coerceIn(0, 20_000),
            distanceMeters = distanceMeters.toInt(),
            elevationDecimeters = (elevationGainMeters * 10).roundToInt().coerceIn(0, 100_000),
            gpsAccuracyDecimeters = (accuracyMeters * 10f).roundToInt().coerceAtLeast(0),
            // The sensor client can report a raw 16-bit heart rate when a sensor drops, so both
            // readings are kept inside the snapshot's 0..300 range.
            heartRate = heartRate.coerceIn(0, 300),
            cadence = cadence.coerceIn(0, 300),
        )
    }

    private fun haversineMeters(from: RidePoint, to: RidePoint): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    private companion object {
        const val MAX_ACCURACY_METERS = 30f
        const val EARTH_RADIUS_METERS = 6_371_000.0
    }
}
