/*
 * Syncs pending data first, then asks the server for today's report and turns the reply's trip
 * count, or any exception, into a user-facing message.
 */
package fr.velnonia.trajets

import java.time.LocalDate
import org.json.JSONObject

/** Genere et envoie le rapport de la journee. */
suspend fun rapportDuJour(appli: Appli): String {
    return try {
        // When the sync returns false, nothing is posted and the offline message is returned.
        if (!Synchro.executer(appli)) return "Envoi impossible hors connexion."
        val rep =
            Api.appel(
                "POST",
                "/api/rapport",
                JSONObject().put("type", "jour").put("periode", Formats.iso(LocalDate.now()))
            )
        "Rapport du jour envoyé (${Formats.pluriel(rep.optInt("deplacements"), "déplacement")})."
    } catch (e: Exception) {
        Api.message(e)
    }
}
