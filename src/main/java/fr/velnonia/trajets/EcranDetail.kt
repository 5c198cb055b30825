/*
 * Shows one trip, loaded by uuid from appli.base together with its correction history, and lets
 * the user correct, delete or restore it once it is finished. EcranDetail reads the record and
 * draws a summary card, two Lieu cards, a reliability card and the history. Two local flags open
 * DialogueCorrection or DialogueRaison. Both dialogs end in the same appli.base.corriger call,
 * which always receives the full set of values; deleting or restoring only flips supprime. On a
 * true result Etat.change() and Synchro.lancer run, and the flag is cleared whatever the result.
 */
package fr.velnonia.trajets

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Détail d'un déplacement : lieux (GPS + adresse), fiabilité de la mesure
 * (pertes GPS), historique des corrections. Les déplacements supprimés
 * restent consultables ici, marqués, sans être comptés dans les totaux
 * ni les rapports. Correction / suppression possibles une fois le trajet
 * terminé.
 */
@Composable
fun EcranDetail(uuid: String, retour: () -> Unit) {
    val contexte = LocalContext.current
    val appli = contexte.applicationContext as Appli
    val revision = Etat.revision
    // Both reads are keyed on Etat.revision and uuid, so they run again only when one of those
    // values changes, not on every recomposition.
    val deplacement = remember(revision, uuid) { appli.base.un(uuid) }
    val modifications = remember(revision, uuid) { appli.base.modifications(uuid) }
    // Each flag shows its dialog while true, and every dialog path sets it back to false.
    var corriger by remember { mutableStateOf(false) }
    var supprimer by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Fond)
            .navigationBarsPadding()
    ) {
        Bandeau("Détail du déplacement") {
            IconButton(onClick = retour) { Text("←") }
        }
        // Copied into a local val so the null check below smart-casts it for the rest of the
        // screen.
        val d = deplacement
        if (d == null) {
            Text("Déplacement introuvable.", modifier = Modifier.padding(20.dp))
            // Leaves the whole outer Column, so an unknown uuid also skips the buttons and both
            // dialogs below.
            return@Column
        }
        // Calendar day of departure, shown in the header and used by DialogueCorrection as the
        // base day for retyped hours.
        val jour = Formats.date(d.departTs)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Carte(couleurBord = Sable) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        d.motif,
                        color = Nuit,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(Formats.jourLong(jour), fontSize = 15.sp)
                    Text(
                        "${Formats.km(d.distanceM)} km",
                        color = Nuit,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Durée : ${Formats.duree(d.dureeS)}",
                        fontSize = 15.sp,
                    )
                    if (d.supprime) {
                        Text(
                            "Déplacement supprimé : il n'est plus compté dans les totaux ni dans les rapports.",
                            color = Rouge,
                            fontSize = 14.sp,
                        )
                    }
                }
            }

            Carte {
                Lieu(
                    titre = "Départ",
                    ts = d.departTs,
                    adresse = d.departAdresse,
                    lat = d.departLat,
                    lon = d.departLon,
                )
            }
            Carte {
                Lieu(
                    titre = "Arrivée",
                    ts = d.arriveeTs,
                    adresse = d.arriveeAdresse,
                    lat = d.arriveeLat,
                    lon = d.arriveeLon,
                )
            }

            Carte {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Fiabilité de la mesure",
                        color = Nuit,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Écart entre la distance retenue et celle mesurée par le GPS.
                    val gps = d.distanceGpsM
                    // Compared after rounding to whole units, so tiny fractional gaps are not
                    // reported: 14200.4 against 14200.0 hides the line, while 15000 against 14200
                    // shows it.
                    if (gps != null && Math.round(gps) != Math.round(d.distanceM)) {
                        Text(
                            "Distance mesurée par le GPS : ${Formats.km(gps)} km " +
                                "(corrigée ensuite à la main)",
                            fontSize = 14.sp,
                        )
                    }
                    // Zero losses get a fixed sentence; otherwise the count goes through
                    // Formats.pluriel and the total lost time is shown too.
                    Text(
                        if (d.pertesGps == 0) {
                            "Aucune perte du signal GPS pendant le trajet."
                        } else {
                            "${Formats.pluriel(d.pertesGps, "perte")} du signal GPS " +
                                "(${Formats.duree(d.perteGpsS)} au total) : la " +
                                "distance correspondante est estimée en ligne droite."
                        },
                        fontSize = 14.sp,
                    )
                    val etat = if (d.synchronise) {
                        "✓ Sauvegardé sur le serveur"
                    } else {
                        "En attente d'envoi au serveur"
                    }
                    Text(
                        etat,
                        color = if (d.synchronise) Vert else Or,
                        fontSize = 14.sp,
                    )
                }
            }

            // The history card appears only when at least one correction exists.
            if (modifications.isNotEmpty()) {
                Carte {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "Historique des corrections",
                            color = Nuit,
                            fontWeight = FontWeight.SemiBold,
                        )
                        modifications.forEach { m ->
                            Column {
                                // A "reprise" entry carries no field change to show, so it gets a
                                // fixed label; every other entry is shown as field name, old value
                                // → new value.
                                val libelle = if (m.champ == "reprise") {
                                    "Déplacement repris après un arrêt"
                                } else {
                                    "${Formats.libelleChamp(m.champ)} : " +
                                        "${Formats.valeurChamp(m.champ, m.ancien)} → " +
                                        Formats.valeurChamp(m.champ, m.nouveau)
                                }
                                Text(libelle, fontSize = 14.sp)
                                // La raison est optionnelle : jamais de « null » à l'écran.
                                val raison = m.raison
                                    ?.takeIf { it.isNotBlank() && m.champ != "reprise" }
                                    ?.let { " — $it" }
                                    ?: ""
                                Text(
                                    "Le ${Formats.dateHeure(m.ts)}$raison",
                                    color = Gris,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }

            // Actions are offered only when enCours is false, so a trip still being recorded
            // cannot be edited.
            if (!d.enCours) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A deleted trip cannot be corrected; it must be restored first.
                    Button(
                        onClick = { corriger = true },
                        modifier = Modifier.weight(1f),
                        enabled = !d.supprime,
                    ) { Text("Corriger") }
                    // One button toggles: on a deleted trip it reads Rétablir and uses the neutral
                    // colour instead of red.
                    OutlinedButton(
                        onClick = { supprimer = true },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = if (d.supprime) Nuit else Rouge
                        ),
                    ) { Text(if (d.supprime) "Rétablir" else "Supprimer") }
                }
            }

            Text(
                "Toute correction est conservée dans l'historique ci-dessus et " +
                    "signalée dans les rapports.",
                color = Gris,
                fontSize = 12.sp,
            )
        }

        if (corriger) {
            // The dialog returns kilometres, converted back to metres here; supprime is passed
            // unchanged, so a correction never deletes or restores.
            DialogueCorrection(
                deplacement = d,
                jour = jour,
                fermer = { corriger = false },
                valider = { motif, km, depart, arrivee, raison ->
                    if (appli.base.corriger(
                            deplacement = d,
                            motif = motif,
                            distanceM = km * 1000.0,
                            departTs = depart,
                            arriveeTs = arrivee,
                            supprime = d.supprime,
                            raison = raison,
                        )
                    ) {
                        // Runs only when corriger returns true; the dialog closes in either case.
                        Etat.change()
                        Synchro.lancer(contexte)
                    }
                    corriger = false
                },
            )
        }
        if (supprimer) {
            // Read once so that the title and the text agree on which action is being confirmed.
            val estSupprime = d.supprime
            DialogueRaison(
                titre = if (estSupprime) {
                    "Rétablir ce déplacement ?"
                } else {
                    "Supprimer ce déplacement ?"
                },
                texte = if (estSupprime) {
                    "Il sera de nouveau compté dans les totaux et les rapports."
                } else {
                    "Il ne sera plus compté dans les totaux ni dans les rapports, " +
                        "mais restera consultable ici, avec la trace de la suppression."
                },
                fermer = { supprimer = false },
                valider = { raison ->
                    if (appli.base.corriger(
                            deplacement = d,
                            motif = d.motif,
                            distanceM = d.distanceM,
                            departTs = d.departTs,
                            arriveeTs = d.arriveeTs,
                            supprime = !d.supprime,
                            raison = raison,
                        )
                    ) {
                        Etat.change()
                        Synchro.lancer(contexte)
                    }
                    supprimer = false
                },
            )
        }
    }
}

/** Lieu d'un événement : heure, adresse, coordonnées GPS. */
@Composable
private fun Lieu(titre: String, ts: Long, adresse: String?, lat: Double?, lon: Double?) {
    // Kept for the map intent launched from the click handler below.
    val contexte = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            "$titre à ${Formats.heure(ts)}",
            color = Nuit,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // A missing address is simply left out; the hint at the end explains why.
        if (adresse != null) {
            Text(adresse, fontSize = 15.sp)
        }
        // A null result from Formats.coordonnees makes the card show "not available" instead of
        // coordinates and a map link.
        val coords = Formats.coordonnees(lat, lon)
        if (coords != null) {
            Text("GPS (WGS84) : $coords", color = Gris, fontSize = 13.sp)
            // Ouvre l'application de cartes installée ; sans effet si aucune ne l'est.
            Text(
                "Voir sur la carte",
                color = Or,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clickable {
                        try {
                            // The geo URI centres on the point and labels it with the
                            // percent-encoded title. The replace strips any spaces in the
                            // coordinate text, since the encoded title has none left. NEW_TASK
                            // lets the activity start even when the context is not an Activity.
                            contexte.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        "geo:$coords?q=$coords(${Uri.encode(titre)})".replace(" ", "")
                                    ),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (e: Exception) {
                        }
                    }
                    .padding(vertical = 6.dp),
            )
        } else {
            Text("Position GPS non disponible", color = Gris, fontSize = 13.sp)
        }
        // The hint appears only when a position exists but no address has been filled in yet.
        if (adresse == null && coords != null) {
            Text(
                "L'adresse sera ajoutée après la sauvegarde sur le serveur.",
                color = Gris,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Edit form prefilled from the trip. On Enregistrer it checks the motif and the typed values, in
 * order motif, distance, then hours, and shows only the first error. On success it rebuilds
 * timestamps on jour and returns the trip's original values for the time and distance fields the
 * user did not change. It never closes itself; the caller's valider and fermer do.
 */
@Composable
private fun DialogueCorrection(
    deplacement: Deplacement,
    jour: LocalDate,
    fermer: () -> Unit,
    valider: (motif: String, km: Double, departTs: Long, arriveeTs: Long, raison: String?) -> Unit,
) {
    // Initialised once from the trip and then owned by the dialog; later changes to the trip do
    // not reset the fields while it stays open.
    var motif by remember { mutableStateOf(deplacement.motif) }
    var km by remember { mutableStateOf(Formats.km(deplacement.distanceM)) }
    var depart by remember { mutableStateOf(Formats.heure(deplacement.departTs)) }
    var arrivee by remember { mutableStateOf(Formats.heure(deplacement.arriveeTs)) }
    var raison by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }

    // The null checks after the when repeat the ones inside it so the compiler can smart-cast the
    // parsed values.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(onClick = {
                val kmLu = Formats.lireKm(km)
                val departLu = Formats.lireHeure(depart)
                val arriveeLu = Formats.lireHeure(arrivee)
                erreur = when {
                    motif.isBlank() -> "Le motif est obligatoire."
                    kmLu == null -> "Distance illisible (exemple : 14,2)."
                    departLu == null || arriveeLu == null -> "Heure illisible (exemple : 08:05)."
                    else -> null
                }
                if (erreur == null && kmLu != null && departLu != null && arriveeLu != null) {
                    // Heures recalculées sur la date du déplacement ; l'arrivée
                    // avant le départ = déplacement qui s'est terminé après minuit.
                    // L'horodatage d'origine n'est réutilisé que si l'heure n'a pas
                    // changé.
                    val departTs = if (Formats.heure(deplacement.departTs) == Formats.heure(
                            jour.atTime(departLu).atZone(Formats.zone).toInstant().toEpochMilli()
                        )
                    ) {
                        // Keeps the stored timestamp, seconds included, when the displayed HH:mm
                        // is unchanged. Example: a departure at 08:05:37 left as "08:05" stays
                        // 08:05:37, while "08:10" becomes 08:10:00 on jour in Formats.zone.
                        deplacement.departTs
                    } else {
                        jour.atTime(departLu).atZone(Formats.zone).toInstant().toEpochMilli()
                    }
                    // Arrival is matched against the zero-padded "HH:mm" text of the parsed time.
                    // An arrival ending up before the departure is pushed one day later: departure
                    // 23:40 and arrival 00:20 give an arrival 86 400 000 ms after 00:20 on jour,
                    // i.e. the next day.
                    val arriveeTs = when {
                        Formats.heure(deplacement.arriveeTs) ==
                            String.format("%02d:%02d", arriveeLu.hour, arriveeLu.minute) -> deplacement.arriveeTs
                        else -> jour.atTime(arriveeLu).atZone(Formats.zone).toInstant()
                            .toEpochMilli()
                    }.let { if (it < departTs) it + 24 * 3600 * 1000L else it }
                    // Si la distance affichée n'a pas changé, la valeur
                    // d'origine est conservée telle quelle.
                    val kmFinal = if (
                        Formats.km(deplacement.distanceM) == Formats.km(kmLu * 1000)
                    ) {
                        // Passes the stored metres divided by 1000 rather than the figure read
                        // from the text. The caller then multiplies by 1000, so an untouched
                        // distance gives back the original metres instead of the rounded displayed
                        // value.
                        deplacement.distanceM / 1000.0
                    } else {
                        kmLu
                    }
                    valider(
                        motif.trim(),
                        kmFinal,
                        departTs,
                        arriveeTs,
                        raison.trim().ifEmpty { null },
                    )
                }
            }) { Text("Enregistrer") }
        },
        dismissButton = {
            TextButton(onClick = fermer) { Text("Annuler") }
        },
        title = { Text("Corriger le déplacement") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Multi-line with sentence capitalisation; it is trimmed only on save and rejected
                // if blank.
                OutlinedTextField(
                    value = motif, onValueChange = { motif = it }, label = { Text("Motif") },
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                    ),
                )
                // The decimal keyboard only suggests the input; any text is still parsed by
                // Formats.lireKm and reported if unreadable.
                OutlinedTextField(
                    value = km, onValueChange = { km = it }, label = { Text("Distance (km)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Free text, parsed by Formats.lireHeure on save; the error message uses the
                    // format 08:05 as its example.
                    OutlinedTextField(
                        value = depart, onValueChange = { depart = it },
                        label = { Text("Départ") },
                        singleLine = true, modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = arrivee, onValueChange = { arrivee = it },
                        label = { Text("Arrivée") },
                        singleLine = true, modifier = Modifier.weight(1f),
                    )
                }
                OutlinedTextField(
                    value = raison, onValueChange = { raison = it },
                    label = { Text("Raison (optionnel)") },
                    singleLine = false, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                    ),
                )
                // Present only after a failed save attempt; a later successful attempt clears it
                // before valider is called.
                erreur?.let { Text(it, color = Rouge, fontSize = 13.sp) }
            }
        },
    )
}

/**
 * Confirmation dialog with an optional reason. Confirmer calls valider at once with the trimmed
 * reason, or null when empty, with no other check; closing is left to the caller.
 */
@Composable
private fun DialogueRaison(
    titre: String,
    texte: String,
    fermer: () -> Unit,
    valider: (String?) -> Unit,
) {
    var raison by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(onClick = { valider(raison.trim().ifEmpty { null }) }) {
                Text("Confirmer")
            }
        },
        dismissButton = {
            TextButton(onClick = fermer) { Text("Annuler") }
        },
        title = { Text(titre) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(texte)
                OutlinedTextField(
                    value = raison, onValueChange = { raison = it },
                    label = { Text("Raison (optionnel)") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
