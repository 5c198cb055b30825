/*
 * Drives MainActivity through Compose UI tests under Robolectric: sign-in and account creation,
 * the return-to-depot trip with its stop and resume, history search with CSV export, and sign-out
 * followed by a new sign-in. Each test first prepares the app through Essai, which sets the server
 * address, signs in an account and adds finished trips. It then clicks on-screen texts and checks
 * the result in appli's base, its token and the Robolectric shadows. When the screen asks the
 * system to start or stop SuiviService, the test plays the system's part itself.
 */
package fr.velnonia.trajets

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import fr.velnonia.trajets.Essai.appli
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Les parcours à l'écran, depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class EcransTest {
    // Comme sur le téléphone, les coroutines de l'écran reprennent sur le fil principal, et non sur
    // le fil d'E/S qui les réveille, où elles modifieraient l'écran pendant que le test le lit.
    @get:Rule val regle = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * onNodeWithText needs exactly one node with this exact text and fails on zero or several, so
     * a text shown twice must be picked another way, as at sign-out.
     */
    private fun clic(texte: String) = regle.onNodeWithText(texte).performClick()
    private fun saisir(champ: String, texte: String) = regle.onNodeWithText(champ).performTextInput(texte)
    /**
     * Polls until the condition holds and fails after 10 000 ms; needed wherever the result comes
     * from work the screen runs off the main thread.
     */
    private fun attendre(condition: () -> Boolean) = regle.waitUntil(10_000) { condition() }

    @Test fun connexionEtCreationDeCompte() {
        // Only points the app at the server and signs nobody in, so an empty sign-in form must be
        // refused on screen.
        Essai.adresse()
        clic("SE CONNECTER")
        regle.onNodeWithText("Renseignez l'identifiant et le mot de passe.").assertExists()

        clic("Première utilisation : créer mon compte")
        saisir("Nom ou adresse mail", "nouvel.agent")
        saisir("Mot de passe", "secret123")
        saisir("Confirmer le mot de passe", "secret123")
        // The shared server accepts CODE-1 to CODE-40 once each, and Essai.inscrire uses them from
        // CODE-1 upward, so this test takes the highest one.
        saisir("Code d'activation", "CODE-40")
        clic("CRÉER MON COMPTE")
        attendre { appli.jeton != null }
        regle.onNodeWithText("Accueil").assertExists()
        // A sign-in is followed by a first sync, which sets derniereSynchro.
        attendre { appli.derniereSynchro > 0 } // première synchronisation après connexion
        assertEquals("nouvel.agent", appli.identifiant)
    }

    @Test fun retourAuDepotArretEtReprise() {
        Essai.inscrire()
        shadowOf(appli).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val localisation = shadowOf(appli.getSystemService(LocationManager::class.java))
        // The permission is granted but location is off, so the screen must show an alert and
        // start no trip.
        localisation.setLocationEnabled(false)
        clic("RETOUR AU DÉPÔT")
        regle.onNodeWithText("Localisation désactivée").assertExists()
        assertNull(appli.base.enCours())
        clic("Annuler")

        localisation.setLocationEnabled(true)
        clic("RETOUR AU DÉPÔT")
        // The trip exists in the base as soon as the button is clicked, before any service runs.
        val uuid = appli.base.enCours()!!.uuid
        assertEquals(Appli.MOTIF_RETOUR, appli.base.enCours()!!.motif)
        // Le système lance le service demandé par l'écran.
        val service = Robolectric.buildService(SuiviService::class.java, shadowOf(appli).nextStartedService).create().startCommand(0, 1)
        assertTrue(SuiviService.actif)

        clic("ARRÊTER LE DÉPLACEMENT")
        service.destroy() // le système arrête le service que l'écran a arrêté
        // The stop ends the trip in the base, and dernierTermine gives back the same uuid.
        assertNull(appli.base.enCours())
        assertEquals(uuid, appli.base.dernierTermine()!!.uuid)

        shadowOf(appli).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        clic("Arrêté par erreur ? Reprendre ce déplacement")
        // With the permission denied, the resume click must leave the base without a trip in
        // progress.
        assertNull(appli.base.enCours()) // sans localisation, l'autorisation est demandée d'abord
        shadowOf(appli).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        clic("Arrêté par erreur ? Reprendre ce déplacement")
        assertEquals(uuid, appli.base.enCours()!!.uuid)
        // The resumed trip keeps its uuid and records one modification whose champ is "reprise".
        assertEquals("reprise", appli.base.modifications(uuid).single().champ)
    }

    @Test fun historiqueRechercheEtExport() {
        Essai.inscrire()
        Essai.trajet("Client Dupont", System.currentTimeMillis() - 3_600_000, 12.0)
        // One trip is an hour old and one is 70 days old, and the default history view must show
        // only the recent one.
        Essai.trajet("Fournisseur Martin", System.currentTimeMillis() - 70L * 86_400_000, 30.0)
        clic("Historique")
        regle.onNodeWithText("Client Dupont").assertExists()
        regle.onNodeWithText("Fournisseur Martin").assertDoesNotExist()

        clic("Exporter en CSV")
        attendre { regle.onAllNodesWithText("Préparation…").fetchSemanticsNodes().isEmpty() }
        // The export ends by opening a chooser, once the "Préparation…" text has gone.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(appli).nextStartedActivity?.action)
        // single() requires exactly one file in cache/exports, so this test must be the only
        // export made in this cache.
        val csv = File(appli.cacheDir, "exports").listFiles()!!.single().readText()
        assertTrue(csv.startsWith("Date;Départ;Arrivée;Motif"))
        // The older trip is left out of the CSV as well as the list.
        assertTrue("Client Dupont" in csv && "Martin" !in csv)

        // A lowercase search finds the older trip, so the search ignores case and reaches trips
        // outside the default view.
        saisir("Motif, date, adresse…", "martin")
        regle.onNodeWithText("Fournisseur Martin").assertExists()
        regle.onNodeWithText("Client Dupont").assertDoesNotExist()
    }

    @Test fun deconnexionPuisRetourDesDeplacements() {
        val identifiant = Essai.inscrire()
        Essai.trajet("Client Dupont", System.currentTimeMillis() - 3_600_000, 12.0)
        // Sends the trip to the server, so that it can come back after the local data is wiped.
        assertTrue(Synchro.executer(appli))
        val jeton = appli.jeton
        clic("Réglages")
        regle.onNodeWithText("Se déconnecter").performScrollTo().performClick()
        // The first click opens a confirmation that shows the same text again, and the last of the
        // two nodes is its button.
        regle.onAllNodesWithText("Se déconnecter").onLast().performClick()
        assertNull(appli.jeton)
        // Signing out empties the local base.
        assertTrue(appli.base.entre(0, Long.MAX_VALUE).isEmpty())
        // The old token stops working on the server only once the background sign-out call has
        // run, hence the wait.
        attendre { runCatching { Api.appel("GET", "/api/deplacements", jeton = jeton) }.isFailure }

        saisir("Nom ou adresse mail", identifiant)
        saisir("Mot de passe", "motdepasse")
        clic("SE CONNECTER")
        // Signing in again restores the synced trip from the server.
        attendre { appli.base.entre(0, Long.MAX_VALUE).isNotEmpty() }
        assertEquals("Client Dupont", appli.base.entre(0, Long.MAX_VALUE).single().motif)
    }
}
