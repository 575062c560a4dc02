package com.norrovel.android.watch

/** One GPS fix of a ride. */
data class RidePoint(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val accuracyMeters: Float,
    val speedMetersPerSecond: Float,
    val timeMillis: Long,
)
