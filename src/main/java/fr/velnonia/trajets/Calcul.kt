/*
 * Computes the great-circle distance in metres between two latitude/longitude points using the
 * haversine formula.
 */
package fr.velnonia.trajets

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Distance grand cercle, en mètres. */
fun distanceMetres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    // Clamping a to the range 0 to 1 stops rounding error from making sqrt or asin return NaN.
    return 2 * 6_371_008.8 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}
