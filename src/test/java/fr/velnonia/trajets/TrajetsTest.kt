/*
 * Tests the app's work away from the screen under Robolectric, against the shared server from
 * Essai. It covers GPS tracking through SuiviService and CalculTrajet, sync through Synchro,
 * corrections, settings, the daily report and the boot receiver. Most tests sign in an account
 * with Essai.inscrire and add finished trips with Essai.trajet. They then read the outcome from
 * appli.base, Etat and the trip list the server keeps. Offline cases point trajets.serveur at
 * localhost port 1 so that calls fail.
 */
package fr.velnonia.trajets

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.location.Location
import android.os.Looper
import java.time.Duration
import fr.velnonia.trajets.Essai.appli
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Les travaux de l'application hors écran : suivi GPS, synchronisation, corrections, rapport. */
@RunWith(RobolectricTestRunner::class)
class TrajetsTest {

    /**
     * Longitude stays fixed, so distances come from latitude alone, at about 111 m per 0.001°.
     */
    private fun position(ts: Long, lat: Double, precision: Float = 5f) = Location("gps").apply {
        time = ts; latitude = lat; longitude = 2.35; accuracy = precision; speed = 10f
    }

    /**
     * Returns null when the server did not store the trip, which is how refused trips are
     * detected.
     */
    private fun surServeur(uuid: String): JSONObject? {
        val liste = Api.appel("GET", "/api/deplacements").getJSONArray("deplacements")
        return (0 until liste.length()).map { liste.getJSONObject(it) }.firstOrNull { it.getString("uuid") == uuid }
    }

    @Test fun refusDeConnexionEtDeCompte() {
        Essai.adresse()
        // An unknown user is refused with 401, and Api.message gives the server's text.
        val e = runCatching { Api.connecter(appli, "inconnu", "motdepasse") }.exceptionOrNull() as Exception
        assertEquals("Identifiant ou mot de passe incorrect", Api.message(e))
        // An empty name is allowed; the bad code is what leads to 403.
        val code = runCatching { Api.creerCompte(appli, "autre", "", "motdepasse", "FAUX") }.exceptionOrNull()
        assertEquals(403, (code as ErreurApi).code)
        assertNull(appli.jeton)
    }

    @Test fun enregistrementDunDeplacement() {
        Essai.inscrire()
        shadowOf(appli).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        SuiviService.demarrer(appli, "Client Dupont")
        val controleur = Robolectric.buildService(SuiviService::class.java).create().startCommand(0, 1)
        val service = controleur.get()
        // No fix has arrived yet, so the wait is counted from the departure, which is only now.
        assertFalse(Etat.suivi!!.signalPerdu) // pas encore de position, départ à l'instant
        val t = System.currentTimeMillis() - 196_000
        service.onLocationChanged(position(t, 48.850))
        service.onLocationChanged(position(t + 60_000, 48.855))
        // A 0.1° jump, about 11 km in 1 s, is rejected.
        service.onLocationChanged(position(t + 61_000, 48.955)) // saut GPS écarté
        service.onLocationChanged(position(t + 120_000, 48.860, 80f)) // imprécis, gardé en secours
        // This fix is 16 s old, still short of the 20 s loss the test's own comments state.
        service.onLocationChanged(position(t + 180_000, 48.860)) // il y a 16 s
        assertFalse(Etat.suivi!!.signalPerdu)
        // The real clock must move past 20 s since the last fix; idleFor then runs the main looper
        // for 5 s, so the republier runnable publishes the loss.
        Thread.sleep(5_000) // plus de 20 s sans position : l'état republié le dit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(Etat.suivi!!.signalPerdu)
        service.onLocationChanged(position(System.currentTimeMillis(), 48.86001))
        assertFalse(Etat.suivi!!.signalPerdu)
        // Three fixes are stored, at 48.850, 48.855 and 48.860; the last one moves only about 1 m
        // and adds nothing. 0.010° gives about 1112 m.
        assertEquals(1112.0, Etat.suivi!!.distanceM, 5.0)

        SuiviService.arreter(appli)
        // arreter has ended the trip, and destroy plays the system stopping the service.
        controleur.destroy()
        val d = appli.base.dernierTermine()!!
        assertEquals("Client Dupont", d.motif)
        assertEquals(3, appli.base.points(d.uuid).size)
        // The arrival is taken from the last stored fix, not from the imprecise one kept as
        // backup.
        assertEquals(48.860, d.arriveeLat!!, 1e-9)
        assertNull(Etat.suivi)

        assertTrue(Synchro.executer(appli))
        // After sync, the address comes from the server and is written as the departure
        // coordinates to 5 decimals.
        assertEquals("48.85000, 2.35000", appli.base.un(d.uuid)!!.departAdresse)
        assertEquals(3, surServeur(d.uuid)!!.getJSONArray("trace").length())
    }

    @Test fun reglesDuCalcul() {
        val c = CalculTrajet()
        assertTrue(c.recevoir(Position(0, 48.85, 2.35, 5f, 10f)) != null)
        // A move of 0.00005°, about 5.6 m, is under the 12 m minimum.
        assertNull(c.recevoir(Position(5_000, 48.85005, 2.35, 5f, 10f))) // moins de 12 m
        // At 0.2 m/s the fix counts as stopped, and 0.0003°, about 33 m, is under the 40 m needed
        // then.
        assertNull(c.recevoir(Position(10_000, 48.8503, 2.35, 5f, 0.2f))) // à l'arrêt, moins de 40 m
        assertTrue(c.recevoir(Position(40_000, 48.852, 2.35, 5f, null)) != null) // 30 s sans signal
        assertEquals(1, c.pertes)
        // The gap runs from the last fix received at 10 s, not the last accepted one at 0 s: 40
        // 000 − 10 000 gives 30 s and one loss.
        assertEquals(30, c.perteSecondes)
        // Only accepted fixes count: 48.850 to 48.852 is 0.002°, about 222 m.
        assertEquals(222.0, c.distance, 1.0)
        // A final fix about 1 m from the last accepted one gives back that last fix.
        assertEquals(c.dernier, c.terminer(Position(41_000, 48.85201, 2.35, 5f)))
    }

    @Test fun correctionAvecRaison() {
        Essai.inscrire()
        // 12.3456 km gives 12 345.6 m.
        val uuid = Essai.trajet("Client Dupont", System.currentTimeMillis() - 7_200_000, 12.3456)
        Synchro.executer(appli)
        val d = appli.base.un(uuid)!!
        // With the same motif, a change of 0.3 m makes corriger return false.
        assertFalse(appli.base.corriger(d, d.motif, 12_345.9, d.departTs, d.arriveeTs, false, "Arrondi"))
        assertTrue(appli.base.corriger(d, "Client Durand", 15_000.0, d.departTs, d.arriveeTs, false, "Oubli"))
        // One record per changed field.
        assertEquals(setOf("motif", "distance_m"), appli.base.modifications(uuid).map { it.champ }.toSet())
        assertEquals(1, appli.base.nombreAEnvoyer())

        assertTrue(Synchro.executer(appli))
        val serveur = surServeur(uuid)!!
        assertEquals("Client Durand", serveur.getString("motif"))
        // The server keeps the list of modifications, and its second entry carries this
        // correction's reason.
        assertEquals("Oubli", serveur.getJSONArray("modifications").getJSONObject(1).getString("raison"))
        // distanceGpsM keeps the GPS value after the distance is corrected to 15 000 m.
        assertEquals(12_345.6, appli.base.un(uuid)!!.distanceGpsM!!, 0.01)
    }

    @Test fun reglagesEnvoyesEtRetrouves() {
        val identifiant = Essai.inscrire()
        // Names are trimmed, and duplicates and blanks are dropped.
        appli.changerMotifs(listOf(" Client A", "Client A", "", "Dépôt"))
        appli.changerHeureRapport("07:30")
        assertEquals(listOf("Client A", "Dépôt"), appli.motifs)
        assertTrue(Synchro.executer(appli))

        // A profile with reglages_maj 1 is older than the local change, so the local report time
        // is kept.
        Synchro.enregistrerProfil(appli, JSONObject().put("heure_rapport", "09:00").put("reglages_maj", 1))
        assertEquals("07:30", appli.heureRapport)
        appli.deconnecter()
        // After signing in again, the settings come back from the profile the server stored at
        // sync.
        Api.connecter(appli, identifiant, "motdepasse")
        assertEquals(listOf("Client A", "Dépôt"), appli.motifs)
        assertEquals("07:30", appli.heureRapport)
    }

    @Test fun synchronisationEnvoisRefusEtSessionExpiree() {
        Essai.inscrire()
        val bon = Essai.trajet("Client Dupont", System.currentTimeMillis() - 7_200_000, 5.0)
        val faux = Essai.trajet("Client Martin", System.currentTimeMillis() - 3_600_000, 5.0)
        val f = appli.base.un(faux)!!
        // The arrival is set one minute before the departure, so the server refuses this trip.
        appli.base.corriger(f, f.motif, f.distanceM, f.departTs, f.departTs - 60_000, false, "Erreur")
        assertTrue(Synchro.executer(appli))
        assertEquals(0, appli.base.nombreAEnvoyer())
        // After sync nothing is left to send, yet only the valid trip is on the server.
        assertTrue(surServeur(bon) != null && surServeur(faux) == null)

        Essai.trajet("Client Leroy", System.currentTimeMillis() - 1_800_000, 5.0)
        System.setProperty("trajets.serveur", "http://localhost:1")
        assertFalse(Synchro.executer(appli))
        assertEquals("Hors connexion : les déplacements seront envoyés plus tard.", Etat.messageSynchro)

        Essai.adresse()
        appli.jeton = "perime"
        // An expired session still makes executer return true, but clears the token and leaves the
        // new trip waiting.
        assertTrue(Synchro.executer(appli))
        assertNull(appli.jeton)
        assertFalse(Etat.connecte)
        assertEquals("Session expirée : reconnectez-vous.", Etat.messageSynchro)
        assertEquals(1, appli.base.nombreAEnvoyer())
    }

    @Test fun rapportDuJour() {
        Essai.inscrire()
        Essai.trajet("Client Dupont", System.currentTimeMillis() - 60_000, 5.0)
        val supprime = appli.base.un(Essai.trajet("Client Martin", System.currentTimeMillis() - 60_000, 5.0))!!
        // A trip marked as deleted is left out of the report, which counts one trip.
        appli.base.corriger(supprime, supprime.motif, supprime.distanceM, supprime.departTs, supprime.arriveeTs, true, "Doublon")
        assertEquals("Rapport du jour envoyé (1 déplacement).", runBlocking { rapportDuJour(appli) })
        System.setProperty("trajets.serveur", "http://localhost:1")
        Essai.trajet("Client Leroy", System.currentTimeMillis() - 60_000, 5.0)
        // Offline, the report fails with its own message.
        assertEquals("Envoi impossible hors connexion.", runBlocking { rapportDuJour(appli) })
    }

    @Test fun redemarrageDuTelephone() {
        // No account is signed in here, and the last trip is left unfinished.
        Essai.trajet("Client Dupont", System.currentTimeMillis() - 7_200_000, 5.0)
        appli.base.demarrer("en-cours", "Client Martin", System.currentTimeMillis())
        val notifications = shadowOf(appli.getSystemService(NotificationManager::class.java))
        val taches = appli.getSystemService(JobScheduler::class.java)
        DemarrageRecepteur().onReceive(appli, Intent(Intent.ACTION_SCREEN_ON))
        // Any intent other than boot completion must post nothing and schedule nothing.
        assertTrue(notifications.allNotifications.isEmpty() && taches.allPendingJobs.isEmpty())

        DemarrageRecepteur().onReceive(appli, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alerte = notifications.allNotifications.single()
        assertEquals(Appli.CANAL_ALERTE, alerte.channelId)
        assertTrue(shadowOf(alerte).contentText.contains("Client Martin"))
        // After a boot, one alert on the alert channel names the unfinished trip's motif, and one
        // job is scheduled.
        assertEquals(1, taches.allPendingJobs.size)
    }
}
