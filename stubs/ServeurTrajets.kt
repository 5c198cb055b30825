/*
 * Stand-in for the app's server, which cannot be had here: a small working HTTP server in memory
 * for the endpoints that Api and its callers use (account, sign-in, sign-out, sync, restore,
 * daily report, export). It keeps what it receives and computes every answer from it. Having no
 * geocoder, it gives a trip's coordinates as its addresses. The tests and the start command run
 * it on this machine and point the app at it with the trajets.serveur system property.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject

/** Le serveur de remplacement ; codes : les codes d'activation acceptés, chacun une fois. */
class ServeurTrajets(codes: Set<String>) {

    private class Compte(val motDePasse: String, val profil: JSONObject) {
        val deplacements = LinkedHashMap<String, JSONObject>()
    }

    private class Refus(val code: Int, message: String) : Exception(message)

    private val codesLibres = codes.toMutableSet()
    private val comptes = HashMap<String, Compte>()
    private val sessions = HashMap<String, String>()
    private val zone = ZoneId.systemDefault()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/") { echange -> synchronized(this@ServeurTrajets) { traiter(echange) } }
        start()
    }

    val adresse = "http://localhost:${http.address.port}"

    fun arreter() = http.stop(0)

    private fun traiter(e: HttpExchange) {
        val reponse = try {
            val corps = e.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
            val chemin = e.requestURI.path
            when (e.requestMethod + " " + chemin) {
                "POST /api/compte" -> creerCompte(JSONObject(corps))
                "POST /api/connexion" -> connecter(JSONObject(corps))
                else -> {
                    val jeton = e.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    val identifiant = sessions[jeton] ?: throw Refus(401, "Session inconnue")
                    val compte = comptes.getValue(identifiant)
                    when (e.requestMethod + " " + chemin) {
                        "POST /api/deconnexion" -> { sessions.remove(jeton); JSONObject() }
                        "POST /api/synchro" -> synchroniser(identifiant, compte, JSONObject(corps))
                        "GET /api/deplacements" -> JSONObject().put("deplacements", JSONArray(compte.deplacements.values))
                        "POST /api/rapport" -> rapport(compte, JSONObject(corps))
                        "GET /api/export" -> return exporter(e, compte)
                        else -> throw Refus(404, "Adresse inconnue")
                    }
                }
            }
        } catch (r: Refus) {
            return envoyer(e, r.code, "application/json", JSONObject().put("erreur", r.message).toString().toByteArray())
        } catch (_: Exception) {
            return envoyer(e, 400, "application/json", JSONObject().put("erreur", "Requête invalide").toString().toByteArray())
        }
        envoyer(e, 200, "application/json; charset=utf-8", reponse.toString().toByteArray())
    }

    private fun envoyer(e: HttpExchange, code: Int, type: String, octets: ByteArray) {
        e.responseHeaders.set("Content-Type", type)
        e.sendResponseHeaders(code, octets.size.toLong())
        e.responseBody.use { it.write(octets) }
    }

    private fun creerCompte(j: JSONObject): JSONObject {
        val identifiant = j.optString("identifiant")
        if (identifiant.isBlank() || j.optString("mot_de_passe").isBlank()) {
            throw Refus(400, "Identifiant et mot de passe obligatoires")
        }
        if (identifiant in comptes) throw Refus(409, "Cet identifiant est déjà pris")
        if (!codesLibres.remove(j.optString("code"))) throw Refus(403, "Code d'activation invalide")
        val profil = JSONObject().put("identifiant", identifiant).put("nom", j.optString("nom"))
            .put("heure_rapport", "20:00").put("reglages_maj", 0L).put("motifs", JSONArray()).put("motifs_maj", 0L)
        comptes[identifiant] = Compte(j.getString("mot_de_passe"), profil)
        return JSONObject()
    }

    private fun connecter(j: JSONObject): JSONObject {
        val compte = comptes[j.optString("identifiant")]
        if (compte == null || compte.motDePasse != j.optString("mot_de_passe")) {
            throw Refus(401, "Identifiant ou mot de passe incorrect")
        }
        val jeton = UUID.randomUUID().toString()
        sessions[jeton] = j.getString("identifiant")
        return JSONObject().put("jeton", jeton).put("profil", compte.profil)
    }

    private fun synchroniser(identifiant: String, compte: Compte, j: JSONObject): JSONObject {
        val profil = compte.profil
        j.optJSONObject("reglages")?.let {
            if (it.optLong("maj") > profil.optLong("reglages_maj")) {
                profil.put("heure_rapport", it.getString("heure_rapport")).put("reglages_maj", it.getLong("maj"))
            }
        }
        j.optJSONObject("motifs")?.let {
            if (it.optLong("maj") > profil.optLong("motifs_maj")) {
                profil.put("motifs", it.getJSONArray("liste")).put("motifs_maj", it.getLong("maj"))
            }
        }
        val recus = JSONArray()
        val refuses = JSONArray()
        val liste = j.optJSONArray("deplacements") ?: JSONArray()
        for (i in 0 until liste.length()) {
            val d = liste.getJSONObject(i)
            val raison = when {
                d.optString("motif").isBlank() -> "Motif manquant"
                d.getLong("arrivee_ts") < d.getLong("depart_ts") -> "Arrivée avant le départ"
                d.getDouble("distance_m") < 0 -> "Distance négative"
                else -> null
            }
            if (raison != null) {
                refuses.put(JSONObject().put("uuid", d.getString("uuid")).put("raison", raison))
                continue
            }
            d.put("supprime", if (d.optBoolean("supprime")) 1 else 0)
            d.put("depart_adresse", adresse(d, "depart") ?: JSONObject.NULL)
            d.put("arrivee_adresse", adresse(d, "arrivee") ?: JSONObject.NULL)
            compte.deplacements[d.getString("uuid")] = d
            recus.put(d.getString("uuid"))
        }
        // Les adresses des déplacements reçus et de ceux que le téléphone signale sans adresse.
        val adresses = JSONArray()
        val sansAdresse = j.optJSONArray("sans_adresse") ?: JSONArray()
        val uuids = (0 until recus.length()).map { recus.getString(it) } + (0 until sansAdresse.length()).map { sansAdresse.getString(it) }
        for (uuid in uuids.distinct()) {
            val d = compte.deplacements[uuid] ?: continue
            adresses.put(JSONObject().put("uuid", d.getString("uuid"))
                .put("depart_adresse", d.get("depart_adresse")).put("arrivee_adresse", d.get("arrivee_adresse")))
        }
        return JSONObject().put("recus", recus).put("refuses", refuses).put("adresses", adresses)
            .put("profil", profil.put("identifiant", identifiant))
    }

    private fun adresse(d: JSONObject, cote: String): String? =
        if (d.isNull("${cote}_lat") || d.isNull("${cote}_lon")) null
        else "%.5f, %.5f".format(Locale.US, d.getDouble("${cote}_lat"), d.getDouble("${cote}_lon"))

    private fun jour(ts: Long): LocalDate = Instant.ofEpochMilli(ts).atZone(zone).toLocalDate()

    private fun rapport(compte: Compte, j: JSONObject): JSONObject {
        if (j.optString("type") != "jour") throw Refus(400, "Type de rapport inconnu")
        val periode = LocalDate.parse(j.getString("periode"))
        val n = compte.deplacements.values.count { it.getInt("supprime") == 0 && jour(it.getLong("depart_ts")) == periode }
        return JSONObject().put("deplacements", n)
    }

    private fun exporter(e: HttpExchange, compte: Compte) {
        val parametres = (e.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val debut = LocalDate.parse(parametres["debut"])
        val fin = LocalDate.parse(parametres["fin"])
        if (fin < debut) throw Refus(400, "Période invalide")
        val lignes = compte.deplacements.values
            .filter { it.getInt("supprime") == 0 && jour(it.getLong("depart_ts")) in debut..fin }
            .sortedBy { it.getLong("depart_ts") }
            .map { d ->
                val depart = Instant.ofEpochMilli(d.getLong("depart_ts")).atZone(zone)
                val arrivee = Instant.ofEpochMilli(d.getLong("arrivee_ts")).atZone(zone)
                listOf(depart.toLocalDate().toString(), "%tR".format(depart), "%tR".format(arrivee), d.getString("motif"),
                    d.optString("depart_adresse"), d.optString("arrivee_adresse"),
                    "%.1f".format(Locale.FRANCE, d.getDouble("distance_m") / 1000))
            }
        val entete = listOf("Date", "Départ", "Arrivée", "Motif", "Adresse de départ", "Adresse d'arrivée", "Km")
        when (parametres["format"]) {
            "csv" -> envoyer(e, 200, "text/csv; charset=utf-8",
                (listOf(entete) + lignes).joinToString("\n", postfix = "\n") { it.joinToString(";") }.toByteArray())
            "pdf" -> envoyer(e, 200, "application/pdf", pdf(listOf(entete) + lignes))
            else -> throw Refus(400, "Format inconnu")
        }
    }

    private fun pdf(lignes: List<List<String>>): ByteArray = PDDocument().use { doc ->
        val police = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        for (page in lignes.chunked(50)) {
            val feuille = PDPage()
            doc.addPage(feuille)
            PDPageContentStream(doc, feuille).use { s ->
                s.beginText()
                s.setFont(police, 8f)
                s.setLeading(14f)
                s.newLineAtOffset(30f, 760f)
                page.forEach { s.showText(it.joinToString("  |  ")); s.newLine() }
                s.endText()
            }
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }
}
