/*
 * Sends a logout request with the token, swallowing any failure so the caller never sees an error.
 */
package fr.velnonia.trajets

import org.json.JSONObject

/** Ferme la session sur le serveur. Essai simple. */
suspend fun deconnexion(jeton: String) {
    try {
        Api.appel("POST", "/api/deconnexion", JSONObject(), jeton)
    } catch (e: Exception) {
        // ignore
    }
}
