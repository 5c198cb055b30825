/*
 * Builds the daily report on the IO dispatcher, then publishes the result message and clears the
 * sending flag.
 */
package fr.velnonia.trajets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun envoyerRapport(
    appli: Appli,
    envoi: (Boolean) -> Unit,
    message: (String) -> Unit
) {
    val retour = withContext(Dispatchers.IO) { rapportDuJour(appli) }
    message(retour)
    envoi(false)
}
