/*
 * Runs once per process to set up the shared state the rest of the app reads through
 * Appli.instance. onCreate publishes the instance, opens Base and the "reglages" preferences,
 * derives Etat.connecte from the stored token, and registers two notification channels. Every
 * getter reads the preferences again on each access, and setters write with apply, which makes the
 * new value visible in memory at once. Changing motifs or the report hour stamps a "_maj" time,
 * notifies Etat and starts Synchro, while deconnecter wipes both preferences and the database.
 * Because base and prefs are lateinit, any accessor called before onCreate throws.
 */
package fr.velnonia.trajets

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Le code qui ne doit s'exécuter qu'une seule fois : préparer la base, créer les canaux de
 * notification, et donner un point d'accès aux réglages et à l'état de connexion.
 */
class Appli : Application() {
    lateinit var base: Base
    lateinit var prefs: SharedPreferences

    /** Le jeton de session ; l'écrire met à jour l'état de connexion d'un coup. */
    var jeton: String?
        get() = prefs.getString("jeton", null)
        set(v) {
            prefs.edit().putString("jeton", v).apply()
            // For SharedPreferences, putString with null removes the key, so a null token reads
            // back as null and Etat.connecte becomes false.
            Etat.connecte = v != null
        }

    val identifiant get() = prefs.getString("identifiant", "") ?: ""
    val nom get() = prefs.getString("nom", "") ?: ""
    val heureRapport get() = prefs.getString("heure_rapport", "20:00") ?: "20:00"

    /** Les destinataires du rapport, séparés par des virgules dans les réglages. */
    val destinataires: List<String>
        get() = (prefs.getString("destinataires", "") ?: "")
            .split(',').filter { it.isNotBlank() }

    /** Le motif du dernier déplacement. */
    var dernierMotif: String
        get() = prefs.getString("dernier_motif", "") ?: ""
        set(v) { prefs.edit().putString("dernier_motif", v).apply() }

    /** Horodatage (ms) de la dernière synchronisation. */
    var derniereSynchro: Long
        get() = prefs.getLong("derniere_synchro", 0L)
        set(v) { prefs.edit().putLong("derniere_synchro", v).apply() }

    /** Version la plus récente disponible (0 si rien). */
    val versionDisponible: Int get() = prefs.getInt("version_disponible", 0)

    /** Les motifs enregistrés ; liste vide s'ils sont illisibles. */
    val motifs: List<String>
        get() = try {
            // If the stored text cannot be parsed as a JSON array of strings, the catch returns an
            // empty list instead of failing.
            val tableau = JSONArray(prefs.getString("motifs", "[]"))
            (0 until tableau.length()).map { tableau.getString(it) }
        } catch (_: Exception) { emptyList() }

    /** Modification locale des motifs : affichage immédiat puis envoi au serveur. */
    fun changerMotifs(liste: List<String>) {
        // Each entry is trimmed, empty entries are dropped, and duplicates are removed while
        // keeping the first occurrence. For example, [" A", "A", ""] is stored as ["A"].
        prefs.edit()
            .putString("motifs", JSONArray(liste.map { it.trim() }.filter { it.isNotEmpty() }.distinct()).toString())
            .putLong("motifs_maj", System.currentTimeMillis())
            .apply()
        // Etat is notified before the sync starts so the screen shows the new list at once.
        // Synchro then sees the new values because apply has already updated memory.
        Etat.change()
        Synchro.lancer(this)
    }

    /** Idem pour l'heure d'envoi du rapport. */
    fun changerHeureRapport(heure: String) {
        prefs.edit().putString("heure_rapport", heure).putLong("reglages_maj", System.currentTimeMillis()).apply()
        Etat.change()
        Synchro.lancer(this)
    }

    /** Déconnexion : l'appli se remet à zéro. */
    fun deconnecter() {
        // clear also removes the token. Since the jeton setter is bypassed here, Etat.connecte has
        // to be reset by hand just below.
        prefs.edit().clear().apply()
        base.toutEffacer()
        Etat.connecte = false
        Etat.change()
    }

    override fun onCreate() {
        super.onCreate()
        // instance is assigned first, so anything reached during the following steps can already
        // use Appli.instance.
        instance = this
        base = Base(this)
        prefs = getSharedPreferences("reglages", MODE_PRIVATE)
        // This must come after prefs is assigned, because the jeton getter reads prefs.
        Etat.connecte = jeton != null

        // Les canaux de notification.
        val gestionnaire = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not reset an importance the user may have
        // changed, so repeating this on every start is harmless.
        gestionnaire.createNotificationChannel(
            NotificationChannel(CANAL_SUIVI, "Déplacement en cours", NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "Affichée pendant l'enregistrement d'un déplacement"
                    setShowBadge(false)
                },
        )
        gestionnaire.createNotificationChannel(
            NotificationChannel(CANAL_ALERTE, "Rappels", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Déplacement interrompu ou oublié" },
        )
    }

    companion object {
        const val CANAL_SUIVI = "suivi"
        const val CANAL_ALERTE = "alerte"

        /** Le motif réservé du retour au dépôt. */
        const val MOTIF_RETOUR = "Retour au dépôt"

        /** L'accès à l'application depuis le reste du code. */
        lateinit var instance: Appli
            /**
             * Only onCreate assigns instance.
             */
            private set
    }
}
