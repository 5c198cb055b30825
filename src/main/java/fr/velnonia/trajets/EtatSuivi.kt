/*
 * An immutable record with value-based equality and copy, as a data class.
 */
package fr.velnonia.trajets

data class EtatSuivi(
    val uuid: String,
    val motif: String,
    val departTs: Long,
    val distanceM: Double,
    val precision: Float?,
    val dernierSignal: Long,
    val signalPerdu: Boolean
)
