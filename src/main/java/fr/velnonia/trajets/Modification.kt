package fr.velnonia.trajets

/** Une entrée du journal des modifications d'un trajet. */
data class Modification(
    val ts: Long,
    val champ: String,
    val ancien: String?,
    val nouveau: String?,
    val raison: String?
)
