/*
 * Sends HTTP requests to one server base address (trajets.serveur can set it) and turns the replies into JSON objects,
 * downloaded files or user-facing messages. ouvrir only configures a connection with timeouts, a
 * JSON Accept header and an optional bearer token. appel and telecharger then send the request,
 * check the status and read or copy the body, and disconnect in finally whether or not they
 * succeed. Any non-2xx status becomes an ErreurApi built by erreur. The default token comes from
 * Appli.instance, so Appli.onCreate must already have run.
 */
package fr.velnonia.trajets

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Les appels vers le serveur, avec le jeton de session placé automatiquement. */
object Api {

    /** Adresse du serveur ; la propriété système trajets.serveur la remplace (essais, tests). */
    private val serveur get() = System.getProperty("trajets.serveur") ?: "https://api.example"

    /**
     * Nothing goes over the network here; the request is sent only when the caller reads the
     * response code or a stream. A null token leaves out the Authorization header.
     */
    private fun ouvrir(methode: String, chemin: String, jeton: String?): HttpURLConnection {
        val connexion = URL(serveur + chemin).openConnection() as HttpURLConnection
        connexion.requestMethod = methode
        connexion.connectTimeout = 15_000
        connexion.readTimeout = 60_000
        connexion.setRequestProperty("Accept", "application/json")
        jeton?.let { connexion.setRequestProperty("Authorization", "Bearer $it") }
        return connexion
    }

    /**
     * When the error body is missing, unreadable, not JSON or has no non-blank "erreur" field, the
     * message falls back to the status code. For example, a 503 returning an HTML page gives
     * "Erreur du serveur (503)".
     */
    private fun erreur(c: HttpURLConnection): ErreurApi {
        val corps = try {
            c.errorStream?.bufferedReader()?.readText()
        } catch (_: IOException) { null }
        val message = try {
            JSONObject(corps ?: "").optString("erreur")
        } catch (_: Exception) { "" }
        return ErreurApi(c.responseCode, message.ifBlank { "Erreur du serveur (${c.responseCode})" })
    }

    /** Appel JSON. Lève ErreurApi si le serveur refuse. */
    fun appel(
        methode: String,
        chemin: String,
        corps: JSONObject? = null,
        jeton: String? = Appli.instance.jeton,
    ): JSONObject {
        val c = ouvrir(methode, chemin, jeton)
        try {
            if (corps != null) {
                // doOutput and the Content-Type header must be set before the output stream opens.
                // The body must also be written before responseCode is read, because reading the
                // code sends the request.
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(corps.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            if (code !in 200..299) throw erreur(c)
            // A 2xx reply whose body is not a JSON object makes JSONObject throw, and message then
            // reports it as "Erreur : …".
            val texte = c.inputStream.bufferedReader().readText()
            return JSONObject(texte)
        } finally {
            c.disconnect()
        }
    }

    /** Connexion : retourne le jeton de session et enregistre le profil reçu. */
    fun connecter(appli: Appli, identifiant: String, motDePasse: String): String {
        val r = appel("POST", "/api/connexion",
            JSONObject().put("identifiant", identifiant.trim()).put("mot_de_passe", motDePasse), null)
        r.optJSONObject("profil")?.let { Synchro.enregistrerProfil(appli, it) }
        return r.getString("jeton")
    }

    /** Création du compte, rattaché par le code d'activation. */
    fun creerCompte(appli: Appli, identifiant: String, nom: String, motDePasse: String, code: String) {
        appel("POST", "/api/compte", JSONObject().put("identifiant", identifiant.trim()).put("nom", nom.trim())
            .put("mot_de_passe", motDePasse).put("code", code.trim()), null)
    }

    /** Téléchargement d'un fichier, avec le jeton de session. */
    fun telecharger(chemin: String, vers: File) {
        val c = ouvrir("GET", chemin, Appli.instance.jeton)
        try {
            val code = c.responseCode
            if (code !in 200..299) throw erreur(c)
            // FileOutputStream truncates any existing file at vers before the copy starts.
            c.inputStream.use { entree ->
                FileOutputStream(vers).use { sortie -> entree.copyTo(sortie) }
            }
        } finally {
            c.disconnect()
        }
    }

    /** Traduit une exception en message affichable à l'utilisateur. */
    fun message(e: Exception): String = when (e) {
        is ErreurApi -> e.message ?: "Erreur du serveur"
        is IOException -> "Pas de connexion au serveur. Réessayez quand le réseau sera revenu."
        else -> "Erreur : ${e.message}"
    }
}
