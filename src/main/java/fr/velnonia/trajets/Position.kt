package fr.velnonia.trajets

/** Une position GPS enregistrée le long d'un trajet. */
data class Position(
    val ts: Long,
    val lat: Double,
    val lon: Double,
    val precision: Float,
    val vitesse: Float? = null
)
