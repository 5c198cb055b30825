/*
 * Hosts the Compose UI. Each time the activity returns to the foreground with a token present, it
 * restarts an interrupted tracking service if fine location is granted, then starts a sync.
 */
package fr.velnonia.trajets

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Draws a transparent status bar with light icons over the content.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        setContent {
            TrajetsTheme { Racine() }
        }
    }

    /** Au retour au premier plan : reprendre un suivi interrompu et synchroniser. */
    override fun onResume() {
        super.onResume()
        val appli = application as Appli
        // With no token, neither the service restart nor the sync happens.
        if (appli.jeton == null) return

        // Si un suivi était en cours mais que le service s'est arrêté, le relancer.
        if (appli.base.enCours() != null && !SuiviService.actif) {
            val localisation = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Without fine location permission the service is not restarted, but the sync below
            // still runs.
            if (localisation) {
                // Any exception from starting the service is swallowed, so the sync still runs.
                try {
                    SuiviService.continuer(this)
                } catch (_: Exception) {
                    // Échec du lancement : ignoré.
                }
            }
        }
        Synchro.lancer(this)
    }
}
