/*
 * Sends unsent trips and their history to the server in batches and applies what the server
 * returns, and can also pull every trip back from the server into the local base. lancer schedules
 * a persisted network job and also starts executer at once on a thread, so the job, that thread
 * and the delayed address retry can overlap; executer is synchronized, so these runs happen one
 * after another. Each pass posts settings, reasons and a batch of trips, then marks received or
 * refused uuids as sent, stores resolved addresses and the profile. Etat holds the shared
 * in-progress flag and user message and is notified when a pass ends.
 */
package fr.velnonia.trajets

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Synchronisation avec le serveur. */
object Synchro {

    /**
     * Job id for the scheduler: scheduling again with the same id replaces the pending job instead
     * of adding a second one.
     */
    private const val JOB = 1001

    /**
     * Identity and name are always overwritten, but recipients only change when the array is
     * present, and are stored joined with commas.
     */
    fun enregistrerProfil(a: Appli, p: JSONObject) {
        val ed = a.prefs.edit()
        ed.putString("identifiant", p.optString("identifiant"))
            .putString("nom", p.optString("nom"))
        p.optJSONArray("destinataires")?.let { arr ->
            ed.putString("destinataires",
                (0 until arr.length()).map { arr.getString(it) }.joinToString(","))
        }
        // Server values win on equal or newer timestamps: with local reglages_maj 500, a server
        // value of 500 overwrites it and 400 is ignored; a missing key reads as 0 and only wins
        // while the local value is also 0.
        if (p.optLong("reglages_maj") >= a.prefs.getLong("reglages_maj", 0)) {
            ed.putString("heure_rapport", p.optString("heure_rapport", "20:00"))
                .putLong("reglages_maj", p.optLong("reglages_maj"))
        }
        if (p.optLong("motifs_maj") >= a.prefs.getLong("motifs_maj", 0)) {
            ed.putString("motifs", (p.optJSONArray("motifs") ?: JSONArray()).toString())
                .putLong("motifs_maj", p.optLong("motifs_maj"))
        }
        // All edits are committed together and written in the background.
        ed.apply()
    }

    /**
     * Builds the payload for one trip; absent coordinates become JSON null so every key is still
     * sent, and the edit list is always present, even when empty.
     */
    private fun versJson(a: Appli, d: Deplacement) = JSONObject().apply {
        put("uuid", d.uuid); put("motif", d.motif)
        put("depart_ts", d.departTs); put("arrivee_ts", d.arriveeTs)
        put("depart_lat", d.departLat ?: JSONObject.NULL)
        put("depart_lon", d.departLon ?: JSONObject.NULL)
        put("arrivee_lat", d.arriveeLat ?: JSONObject.NULL)
        put("arrivee_lon", d.arriveeLon ?: JSONObject.NULL)
        put("distance_m", d.distanceM)
        put("distance_gps_m", d.distanceGpsM ?: JSONObject.NULL)
        put("pertes_gps", d.pertesGps); put("perte_gps_s", d.perteGpsS)
        put("supprime", d.supprime); put("maj_ts", d.majTs)
        // Each point becomes an array [ts, lat, lon, precision], with precision cut to an integer;
        // the key is left out when there are no points.
        val traceJson = a.base.points(d.uuid).map { p ->
            JSONArray(listOf(p.ts, p.lat, p.lon, p.precision.toInt()))
        }
        if (traceJson.isNotEmpty()) put("trace", JSONArray(traceJson))
        put("modifications", JSONArray(a.base.modifications(d.uuid).map { m ->
            JSONObject().put("ts", m.ts).put("champ", m.champ)
                .put("ancien", m.ancien ?: JSONObject.NULL)
                .put("nouveau", m.nouveau ?: JSONObject.NULL)
                .put("raison", m.raison ?: JSONObject.NULL)
        }))
    }

    // instant de la dernière relance différée pour les adresses manquantes
    @Volatile private var derniereRelance = 0L

    /** Rapatriement complet des déplacements depuis le serveur. */
    fun restaurer(a: Appli) {
        val r = Api.appel("GET", "/api/deplacements")
        // Returns without notifying Etat when the response has no trip list.
        val liste = r.optJSONArray("deplacements") ?: return
        for (i in 0 until liste.length()) {
            val j = liste.getJSONObject(i)
            val mods = j.optJSONArray("modifications") ?: JSONArray()
            val d = Deplacement(
                j.getString("uuid"), j.getString("motif"),
                j.getLong("depart_ts"), j.getLong("arrivee_ts"),
                j.restaurerReel("depart_lat"), j.restaurerReel("depart_lon"),
                j.restaurerReel("arrivee_lat"), j.restaurerReel("arrivee_lon"),
                j.restaurerTxt("depart_adresse"), j.restaurerTxt("arrivee_adresse"),
                j.getDouble("distance_m"), j.restaurerReel("distance_gps_m"),
                j.optInt("pertes_gps"), j.optLong("perte_gps_s"),
                false, j.optInt("supprime") != 0, j.optLong("maj_ts"),
                true)
            // Each trip is stored together with the edits rebuilt from its own modifications
            // array.
            a.base.restaurer(d, (0 until mods.length()).map { k ->
                val m = mods.getJSONObject(k)
                Modification(m.getLong("ts"), m.getString("champ"),
                    m.restaurerTxt("ancien"), m.restaurerTxt("nouveau"), m.restaurerTxt("raison"))
            })
        }
        Etat.change()
    }

    /**
     * Gives null both for a missing key and for an explicit JSON null, because isNull is true in
     * both cases.
     */
    private fun JSONObject.restaurerReel(c: String) =
        if (isNull(c)) null else getDouble(c)

    private fun JSONObject.restaurerTxt(c: String) =
        if (isNull(c)) null else getString(c)

    /** Planifie la synchronisation (réseau requis, tâche persistante). */
    fun planifier(contexte: Context) {
        // Runs only with a network, retries with exponential backoff starting at 60 s, and stays
        // scheduled across reboots.
        val job = JobInfo.Builder(
            JOB, ComponentName(contexte, SynchroJob::class.java)
        ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .setPersisted(true) // survit au redémarrage de l'appareil
        // Size hints for download and upload are only passed on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            job.setEstimatedNetworkBytes(200_000L, 2_000L)
        }
        contexte.getSystemService(JobScheduler::class.java).schedule(job.build())
    }

    fun lancer(contexte: Context) {
        val a = contexte.applicationContext as Appli
        // Without a token nothing is scheduled or run.
        if (a.jeton == null) return // pas inscrit : rien à envoyer

        planifier(a) // la tâche reprendra même si l'application est tuée

        thread(name = "synchro") { executer(a) }
    }

    /**
     * Synchronise par lots jusqu'à tout envoyer (max 20 lots par passage).
     * false si des données attendent.
     */
    @Synchronized
    fun executer(a: Appli): Boolean {
        // A missing token returns true, so the job is reported as having nothing pending.
        if (a.jeton == null) return true
        Etat.synchroEnCours = true
        return try {
            // At most 20 request rounds per call, even if trips remain queued.
            var lotsRestants = 20
            do {
                val envoyes = a.base.aEnvoyer()
                val corps = JSONObject()
                corps.put("reglages", JSONObject()
                    .put("heure_rapport", a.heureRapport)
                    .put("maj", a.prefs.getLong("reglages_maj", 0)))
                corps.put("motifs", JSONObject()
                    .put("liste", JSONArray(a.motifs))
                    .put("maj", a.prefs.getLong("motifs_maj", 0)))
                corps.put("deplacements", JSONArray(envoyes.map { versJson(a, it) }))
                // Uuids of trips still without addresses, so the server can resolve them.
                corps.put("sans_adresse", JSONArray(a.base.sansAdresse()))

                val r = Api.appel("POST", "/api/synchro", corps)
                // uuid connus du serveur : envoi effectif
                val recus = r.optJSONArray("recus") ?: JSONArray()
                // Only uuids found in this batch are marked, using the majTs the trip had when it
                // was sent.
                for (i in 0 until recus.length()) {
                    val u = recus.getString(i)
                    envoyes.firstOrNull { it.uuid == u }
                        ?.let { a.base.marquerEnvoye(it.uuid, it.majTs) }
                }
                // refusés définitivement : jamais réessayés
                val refuses = r.optJSONArray("refuses") ?: JSONArray()
                // Refused trips are marked sent like received ones, so they leave the queue for
                // good.
                for (i in 0 until refuses.length()) {
                    envoyes.firstOrNull {
                        it.uuid == refuses.getJSONObject(i).optString("uuid")
                    }?.let { a.base.marquerEnvoye(it.uuid, it.majTs) }
                }
                // adresses résolues côté serveur
                val adr = r.optJSONArray("adresses") ?: JSONArray()
                for (i in 0 until adr.length()) {
                    val d = adr.getJSONObject(i)
                    a.base.adresses(
                        d.getString("uuid"),
                        d.optString("depart_adresse").let { if (it.isBlank() || it == "null") null else it },
                        d.optString("arrivee_adresse").let { if (it.isBlank() || it == "null") null else it })
                }
                r.optJSONObject("profil")?.let { enregistrerProfil(a, it) }
                r.optJSONObject("version")?.let {
                    // A response version without a code stores 0.
                    a.prefs.edit().putInt("version_disponible", it.optInt("code")).apply()
                }
                lotsRestants--
            } while (a.base.nombreAEnvoyer() > 0 && envoyes.isNotEmpty() && lotsRestants > 0)
            a.derniereSynchro = System.currentTimeMillis()
            // adresses encore absentes : une relance différée
            if (a.base.sansAdresse().isNotEmpty() &&
                System.currentTimeMillis() - derniereRelance > 60_000) {
                derniereRelance = System.currentTimeMillis()
                thread(name = "synchro-adresses") {
                    // The second pass waits 8 s and then blocks on the lock until the current run
                    // has returned.
                    Thread.sleep(8_000); executer(a)
                }
            }
            a.base.allegerTraces()
            Etat.messageSynchro = null
            // true only when the queue is empty; false makes the job retry later.
            a.base.nombreAEnvoyer() == 0
        } catch (e: ErreurApi) {
            // 401 : session expirée, on réinitialise le jeton pour reconnecter
            if (e.code == 401) a.jeton = null
            Etat.messageSynchro = if (e.code == 401)
                "Session expirée : reconnectez-vous." else e.message
            // After a 401 the token is cleared and true is returned, so the job does not retry
            // without a login.
            e.code == 401
        } catch (e: Exception) {
            Etat.messageSynchro = "Hors connexion : les déplacements seront envoyés plus tard."
            // Any other failure, network errors included, reports pending data so the job is
            // retried.
            false
        } finally {
            Etat.synchroEnCours = false
            Etat.change()
        }
    }
}
