/*
 * When the phone finishes booting, alerts the user if a trip was still in progress and schedules a
 * sync if records are waiting to be sent.
 */
package fr.velnonia.trajets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Après redémarrage du téléphone : signale le déplacement interrompu, relance la sync. */
class DemarrageRecepteur : BroadcastReceiver() {
    override fun onReceive(contexte: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // The cast assumes the application class is Appli and throws otherwise.
        val appli = contexte.applicationContext as Appli
        val enCours = appli.base.enCours()
        if (enCours != null) {
            SuiviService.alerte(
                contexte, "Déplacement interrompu",
                "Le téléphone a redémarré pendant « ${enCours.motif} ». Touchez pour reprendre ou arrêter."
            )
        }
        if (appli.base.nombreAEnvoyer() > 0) Synchro.planifier(contexte)
    }
}
