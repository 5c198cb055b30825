package fr.velnonia.trajets

/** Totaux de déplacements : nombre, distance, durée et nombre de jours. */
data class Totaux(val nombre: Int, val distanceM: Double, val dureeS: Long, val jours: Int)
