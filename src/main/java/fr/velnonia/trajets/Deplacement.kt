/*
 * Holds one recorded trip: its endpoints, times, distances, GPS loss counts and sync state, with
 * the duration derived from the timestamps.
 */
package fr.velnonia.trajets

data class Deplacement(
    val uuid: String,
    val motif: String,
    val departTs: Long,
    val arriveeTs: Long,
    val departLat: Double?,
    val departLon: Double?,
    val arriveeLat: Double?,
    val arriveeLon: Double?,
    val departAdresse: String?,
    val arriveeAdresse: String?,
    val distanceM: Double,
    val distanceGpsM: Double?,
    val pertesGps: Int,
    val perteGpsS: Long,
    val enCours: Boolean,
    val supprime: Boolean,
    val majTs: Long,
    val synchronise: Boolean
) {
    /**
     * Duration in seconds, truncated and floored at zero, so an arrival before departure gives 0.
     */
    val dureeS: Long
        get() = ((arriveeTs - departTs) / 1000).coerceAtLeast(0)
}
