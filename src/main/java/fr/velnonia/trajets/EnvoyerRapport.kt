/*
 * Builds the daily report on the IO dispatcher, then publishes the result message and clears the
 * sending flag.
 */
package fr.velnonia.trajets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun envoyerRapport(
    appli: Appli,
    message: MutableState<String>,
    envoi: MutableState<Boolean>
) {
    val retour = withContext(Dispatchers.IO) { rapportDuJour(appli) }
    message.value = retour
    envoi.value = false
}
