/*
 * Turns successive GPS fixes into a filtered trip distance. recevoir keeps a fallback fix in
 * secours. It drops imprecise, older, too-fast, too-short or stationary moves, and adds accepted
 * legs to distance while moving dernier forward. terminer applies similar checks to one final fix.
 */
package fr.velnonia.trajets

/** Calcul de trajet pur, sans Android. */
class CalculTrajet(
    var distance: Double = 0.0,
    var dernier: Position? = null,
    var pertes: Int = 0,
    var perteSecondes: Long = 0,
    var dernierSignal: Long = 0
) {
    var secours: Position? = null
        private set

    fun recevoir(p: Position): Position? {
        if (p.precision > PRECISION_MAX) {
            val meilleure = secours
            // Au-delà de 35 m et jusqu'à 150 m, la position reste un repli de secours.
            if (p.precision <= 150f &&
                (meilleure == null || p.ts - meilleure.ts > 10_000 || p.precision < meilleure.precision)
            ) secours = p
            return null
        }
        secours = p

        val une = dernier
        if (une == null) {
            dernier = p
            dernierSignal = p.ts
            return p
        }
        if (p.ts <= une.ts) return null

        val depuis = if (dernierSignal > 0) dernierSignal else une.ts
        val ecart = p.ts - depuis
        // The signal time is updated before the speed and step filters, so a fix rejected below
        // still ends a GPS gap.
        dernierSignal = p.ts
        // Example: 25 s since the last signal exceeds 20 s, which adds one loss and 25 seconds.
        if (ecart > PERTE_MS) {
            pertes++
            perteSecondes += ecart / 1000
        }

        val d = distanceMetres(une.lat, une.lon, p.lat, p.lon)
        val delaiSec = ((p.ts - une.ts) / 1000.0).coerceAtLeast(1.0)
        if (d / delaiSec > VITESSE_MAX) return null
        // The minimum step is 12 m or the fix's accuracy, whichever is larger, so a fix accurate
        // to 20 m must move at least 20 m.
        if (d < PAS_MIN.coerceAtLeast(p.precision.toDouble())) return null
        // A fix without a speed counts as moving, while a slower one must cover 40 m.
        if ((p.vitesse ?: 99f) < VITESSE_ARRET && d < 40.0) return null

        distance += d
        dernier = p
        return p
    }

    fun terminer(finale: Position?): Position? {
        val une = dernier ?: return finale
        if (finale == null || finale.ts <= une.ts || finale.precision > PRECISION_MAX) return une
        val d = distanceMetres(une.lat, une.lon, finale.lat, finale.lon)
        if (d < 3.0 || d < finale.precision / 2) return une
        val delaiSec = ((finale.ts - une.ts) / 1000.0).coerceAtLeast(1.0)
        if (d / delaiSec > VITESSE_MAX) return une
        distance += d
        dernier = finale
        return finale
    }

    companion object {
        const val PRECISION_MAX = 35f
        const val PAS_MIN = 12.0
        const val VITESSE_ARRET = 0.7f
        /** Au-delà de cette vitesse (m/s), la position est un saut GPS. 56 m/s ≈ 200 km/h. */
        const val VITESSE_MAX = 56.0
        /** Au-delà de cet écart sans signal, une perte GPS est comptée. */
        const val PERTE_MS = 20_000L
    }
}
