/*
 * Turns distances, durations, timestamps and dates into French display strings, and reads typed
 * times and kilometre values back into values. Timestamps are epoch milliseconds read in the
 * device's default zone, which is looked up again on every call, so date, heure and debutJour
 * follow zone changes. The formatters are built once and shared by every call. The field-label and
 * field-value helpers turn tracked-change records into readable text, reusing km and heure.
 */
package fr.velnonia.trajets

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Fonctions de mise en forme et de lecture : nombres, durées et dates. */
object Formats {
    private val fr = Locale.FRANCE
    private val fHeure = DateTimeFormatter.ofPattern("HH:mm", fr)
    private val fJourLong = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", fr)
    private val fJourCourt = DateTimeFormatter.ofPattern("dd/MM/yyyy", fr)
    private val fMois = DateTimeFormatter.ofPattern("MMMM yyyy", fr)
    private val fIso = DateTimeFormatter.ISO_LOCAL_DATE

    val zone: ZoneId get() = ZoneId.systemDefault()

    fun km(metres: Double): String {
        // Rounds to the nearest 100 m before dividing: 1234 m gives round(12.34) = 12, so 1.2,
        // shown as "1,2" with the French decimal comma.
        val km = Math.round(metres / 100.0) / 10.0
        return "%.1f".format(fr, km)
    }

    fun duree(secondes: Long): String {
        // Rounds to whole minutes first, so 3570 s gives 59.5, which rounds to 60 and shows "1 h
        // 00"; 29 s shows "0 min".
        val minutes = Math.round(secondes / 60.0)
        val h = minutes / 60
        val m = minutes % 60
        return if (h > 0) "$h h ${m.toString().padStart(2, '0')}" else "$m min"
    }

    fun chrono(secondes: Long): String {
        // A negative input shows as 00:00:00, and hours are not capped at 24: 90061 s gives
        // "25:01:01".
        val s = secondes.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val se = s % 60
        return "%02d:%02d:%02d".format(fr, h, m, se)
    }

    fun date(ts: Long): LocalDate =
        Instant.ofEpochMilli(ts).atZone(zone).toLocalDate()

    fun heure(ts: Long): String =
        Instant.ofEpochMilli(ts).atZone(zone).format(fHeure)

    fun jourLong(d: LocalDate): String =
        d.format(fJourLong).replaceFirstChar { it.uppercase(fr) }

    fun jourCourt(d: LocalDate): String = d.format(fJourCourt)

    fun iso(d: LocalDate): String = d.format(fIso)

    fun mois(m: YearMonth): String =
        m.format(fMois).replaceFirstChar { it.uppercase(fr) }

    fun dateHeure(ts: Long): String = "${jourCourt(date(ts))} à ${heure(ts)}"

    fun coordonnees(lat: Double?, lon: Double?): String? =
        if (lat != null && lon != null) "%.5f, %.5f".format(Locale.US, lat, lon) else null

    fun debutJour(d: LocalDate): Long =
        d.atStartOfDay(zone).toInstant().toEpochMilli()

    /** Lit une heure « 7h30 », « 7:30 », « 0730 ». Retourne null si invalide. */
    fun lireHeure(texte: String): LocalTime? {
        // Takes one or two hour digits, an optional separator and exactly two minute digits, so
        // "0730" and "7h30" both give 07:30.
        val regex = Regex("""^\s*(\d{1,2})\s*[:hH.]?\s*(\d{2})\s*$""")
        val m = regex.find(texte) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        // The regex alone accepts values such as 99, so the range is checked here.
        if (h !in 0..23 || min !in 0..59) return null
        return LocalTime.of(h, min)
    }

    fun lireKm(texte: String): Double? {
        val v = texte.trim().replace(',', '.').toDoubleOrNull() ?: return null
        // Accepts 0 up to but not including 5000; "12,5" gives 12.5, while negative or larger
        // values give null.
        return if (v >= 0.0 && v < 5000.0) v else null
    }

    /** Le nombre suivi du mot, au pluriel si le nombre dépasse 1. */
    fun pluriel(n: Int, mot: String): String = "$n $mot" + if (n > 1) "s" else ""

    /** Libellé lisible d'un champ modifiable du suivi. */
    fun libelleChamp(champ: String): String = when (champ) {
        "motif" -> "Motif"
        "distance_m" -> "Distance"
        "depart_ts" -> "Heure de départ"
        "arrivee_ts" -> "Heure d'arrivée"
        "supprime" -> "Suppression"
        "reprise" -> "Reprise du déplacement"
        else -> champ
    }

    /** Valeur d'un champ mise en forme pour un affichage lisible. */
    fun valeurChamp(champ: String, v: String?): String {
        // Null and empty values both show as a dash.
        if (v.isNullOrEmpty()) return "—"
        return when (champ) {
            "distance_m" -> "${km(v.toDoubleOrNull() ?: 0.0)} km"
            "depart_ts", "arrivee_ts" -> v.toLongOrNull()?.let { heure(it) } ?: v
            "supprime" -> if (v == "1") "supprimé" else "rétabli"
            else -> v
        }
    }
}

/*
 * Sums the deplacements not flagged supprime: their count, total distance, total duration and
 * number of distinct local departure days.
 */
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
