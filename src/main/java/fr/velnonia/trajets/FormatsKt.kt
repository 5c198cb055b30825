/*
 * Sums the deplacements not flagged supprime: their count, total distance, total duration and
 * number of distinct local departure days.
 */
@file:JvmName("FormatsKt")

package fr.velnonia.trajets

/** Résumé chiffré d'une liste de déplacements. */
fun List<Deplacement>.totaux(): Totaux {
    val visibles = filter { !it.supprime }
    return Totaux(
        visibles.size,
        visibles.sumOf { it.distanceM },
        visibles.sumOf { it.dureeS },
        visibles.map { Formats.date(it.departTs) }.distinct().size,
    )
}
