/*
 * Builds the settings screen as one scrolling Compose column of card sections for the daily
 * report, saved reasons, battery exemption, backup and account, followed by dialogs that local
 * state flags open and close. The values read from Appli (reasons, report time, pending count) are
 * cached with remember keyed on Etat.revision. Edits never change those cached values directly:
 * each edit goes through an Appli method such as changerMotifs or changerHeureRapport. Buttons set
 * a nullable index or a boolean, the matching dialog below the column shows while it is set, and
 * confirm or dismiss clears it again. The battery check is recomputed on each resume, so returning
 * from system settings updates its section.
 */
package fr.velnonia.trajets

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Asks PowerManager whether this package is exempt from battery optimizations; it is called at
 * first composition and again on every resume.
 */
private fun sansRestriction(c: Context): Boolean =
    (c.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(c.packageName)

/**
 * Wraps the given content in a Carte under a bold title, with 8dp between the title and each
 * child.
 */
@Composable
private fun Section(titre: String, contenu: @Composable () -> Unit) {
    Carte {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(titre, fontWeight = FontWeight.Bold, fontSize = 17.sp, color = Nuit)
            contenu()
        }
    }
}

/** Écran Réglages : rapport, motifs, compte. */
@Composable
fun EcranReglages() {
    val context = LocalContext.current
    val appli = context.applicationContext as Appli
    val scope = rememberCoroutineScope()
    // rev is the key for the three remember calls below: when it differs from the previous
    // composition the values are read again from appli, otherwise the cached values are reused
    // even if appli has changed meanwhile.
    val rev = Etat.revision
    val motifs = remember(rev) { appli.motifs }
    val heure = remember(rev) { appli.heureRapport }
    // Number of trips still to send; it drives the backup status text and is one of the conditions
    // that block logout.
    val enAttente = remember(rev) { appli.base.nombreAEnvoyer() }

    var montrerHeure by remember { mutableStateOf(false) }
    // null means no edit dialog; a value of 0 or more is an index into motifs for editing an
    // existing reason.
    var editIndex by remember { mutableStateOf<Int?>(null) }      // -1 = ajout
    // null hides the delete dialog; otherwise it holds the position of the reason to remove.
    var supprIndex by remember { mutableStateOf<Int?>(null) }
    var messageRapport by remember { mutableStateOf<String?>(null) }
    // True while a report send runs, which disables the send button so a second tap cannot launch
    // another send; envoyerRapport resets it through the callback it receives.
    var envoi by remember { mutableStateOf(false) }
    var confirmerDeconnexion by remember { mutableStateOf(false) }
    // Only the initial value is computed here; the resume effect below keeps it current
    // afterwards.
    var optimOk by remember { mutableStateOf(sansRestriction(context)) }

    // Recalculer à chaque retour sur l'écran (après le réglage système).
    LifecycleResumeEffect(Unit) {
        optimOk = sansRestriction(context)
        // LifecycleResumeEffect requires this block; nothing started on resume needs undoing.
        onPauseOrDispose { }
    }

    // imePadding comes before verticalScroll so the scroll viewport shrinks above the keyboard,
    // and the padding comes after it so that it scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()             // remonte au-dessus du clavier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // --- Rapport ---
        Section("Rapport quotidien par e-mail") {
            Text(
                "Envoyé chaque soir où des déplacements ont été enregistrés. " +
                    "Le bilan mensuel (PDF) part le dernier jour du mois, à la même heure.",
                fontSize = 14.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Heure d'envoi : ", fontSize = 16.sp)
                Text(heure, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = Nuit,
                    modifier = Modifier.weight(1f))
                OutlinedButton(onClick = { montrerHeure = true }) { Text("Changer") }
            }
            // An empty recipient list joins to an empty string, which ifEmpty replaces with a
            // dash.
            Text(
                "Destinataires : " + appli.destinataires.joinToString(", ").ifEmpty { "—" },
                fontSize = 13.sp, color = Gris,
            )
            // Clearing messageRapport first hides the previous result. The coroutine runs in
            // rememberCoroutineScope, so it is cancelled if this screen leaves composition.
            Button(
                onClick = {
                    envoi = true
                    messageRapport = null
                    scope.launch { envoyerRapport(appli, { envoi = it }, { messageRapport = it }) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !envoi,
            ) { Text(if (envoi) "Envoi…" else "Envoyer maintenant le rapport d'aujourd'hui") }
            messageRapport?.let { Text(it, fontSize = 14.sp, color = Nuit) }
        }

        // --- Motifs ---
        Section("Motifs préenregistrés") {
            // With no reasons, only this line and the add button appear in the section.
            if (motifs.isEmpty()) Text("Aucun motif enregistré.", color = Gris)
            motifs.forEachIndexed { i, m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(m, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    // The row stores the index, not the text; the dialog reads motifs[index] when
                    // it opens.
                    IconButton(onClick = { editIndex = i }) {
                        Icon(Icons.Filled.Edit, contentDescription = "Modifier $m")
                    }
                    IconButton(onClick = { supprIndex = i }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Supprimer $m", tint = Rouge)
                    }
                }
                // Dividers go only between rows: with three reasons, rows 0 and 1 get one and row
                // 2 (lastIndex) does not.
                if (i < motifs.lastIndex) HorizontalDivider()
            }
            // -1 puts the shared edit dialog into add mode.
            OutlinedButton(onClick = { editIndex = -1 }, modifier = Modifier.fillMaxWidth()) {
                Text("Ajouter un motif")
            }
        }

        // --- Fiabilité du suivi (autorisation « sans restriction de batterie ») ---
        Section("Fiabilité du suivi") {
            Text(
                if (optimOk)
                    "✓ L'application est autorisée à fonctionner écran verrouillé, sans restriction de batterie."
                else
                    "Pour que l'enregistrement ne soit jamais coupé écran verrouillé, autorisez " +
                        "l'application à fonctionner sans restriction de batterie.",
                color = if (optimOk) Vert else Rouge, fontSize = 14.sp,
            )
            // The button stays until optimOk becomes true, which happens on the next resume after
            // the user grants the exemption.
            if (!optimOk) {
                Button(
                    onClick = {
                        // Demande directe ; à défaut, écran général des optimisations de batterie.
                        try {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:" + context.packageName),
                                ),
                            )
                        } catch (_: Exception) {
                            // Fallback when the direct request cannot be started: it opens the
                            // general optimization list instead. A failure here is swallowed too,
                            // so the tap then has no visible effect.
                            try {
                                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                            } catch (_: Exception) { }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Autoriser le suivi en arrière-plan") }
            }
            Text(
                "Le GPS n'est utilisé qu'entre « Démarrer » et « Arrêter » un déplacement.",
                fontSize = 13.sp, color = Gris,
            )
        }

        // --- Sauvegarde ---
        Section("Sauvegarde") {
            // Branch order matters: a running sync hides the pending count, and the all-saved line
            // shows only when neither of the first two cases applies.
            Text(
                when {
                    Etat.synchroEnCours -> "Sauvegarde en cours…"
                    enAttente > 0 -> "${Formats.pluriel(enAttente, "déplacement")} en attente d'envoi."
                    else -> "✓ Tous les déplacements sont sauvegardés sur le serveur."
                },
                fontSize = 14.sp,
            )
            // A derniereSynchro of 0 or less is treated as never synced, so the line is hidden.
            if (appli.derniereSynchro > 0) {
                Text(
                    "Dernière sauvegarde : " + Formats.dateHeure(appli.derniereSynchro),
                    fontSize = 13.sp, color = Gris,
                )
            }
            Etat.messageSynchro?.let { Text(it, fontSize = 13.sp, color = Or) }
            // Disabled while Etat.synchroEnCours is true, so this button cannot start a second run
            // alongside the current one.
            OutlinedButton(
                onClick = { Synchro.lancer(context) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !Etat.synchroEnCours,
            ) { Text("Sauvegarder maintenant") }
        }

        // --- Compte ---
        Section("Compte") {
            Text("${appli.nom} (identifiant : ${appli.identifiant})", fontSize = 15.sp)
            Text("Version ${BuildConfig.VERSION_NAME}", fontSize = 13.sp, color = Gris)
            // The update button appears only when appli.versionDisponible exceeds this build's code.
            if (appli.versionDisponible > BuildConfig.VERSION_CODE) {
                Button(
                    onClick = {
                        try {
                            // If no app can open the link, the exception is ignored and nothing
                            // happens.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://trajets.example/")),
                            )
                        } catch (_: Exception) { }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Mettre à jour l'application") }
            }
            TextButton(onClick = { confirmerDeconnexion = true }) { Text("Se déconnecter") }
        }
    }

    // ---- Dialogues ----

    if (montrerHeure) {
        // Parses "HH:mm" one part at a time, with per-part fallbacks: "7:30" gives 7 and 30, while
        // "abc" has no colon, so both substrings are "abc" and the defaults 20 and 0 apply.
        val h = heure.substringBefore(':').toIntOrNull() ?: 20
        val m = heure.substringAfter(':').toIntOrNull() ?: 0
        // true selects 24-hour mode. On OK, %02d pads each part, so 7 and 5 are saved as "07:05".
        val state = rememberTimePickerState(h, m, true)
        AlertDialog(
            onDismissRequest = { montrerHeure = false },
            confirmButton = {
                TextButton(onClick = {
                    appli.changerHeureRapport("%02d:%02d".format(state.hour, state.minute))
                    montrerHeure = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { montrerHeure = false }) { Text("Annuler") } },
            title = { Text("Heure d'envoi") },
            text = { TimePicker(state = state) },
        )
    }

    // remember is keyed on index, so the text field starts again from motifs[index], or empty for
    // -1, whenever a different row opens the dialog.
    editIndex?.let { index ->
        var texte by remember(index) { mutableStateOf(if (index >= 0) motifs[index] else "") }
        // OK stays disabled for blank text. Confirming trims the text and either replaces the
        // entry at index or appends a new one; duplicates are not checked.
        AlertDialog(
            onDismissRequest = { editIndex = null },
            title = { Text(if (index >= 0) "Modifier le motif" else "Nouveau motif") },
            text = {
                OutlinedTextField(
                    value = texte, onValueChange = { texte = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text("Motif") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = texte.isNotBlank(),
                    onClick = {
                        val liste = motifs.toMutableList()
                        if (index >= 0) liste[index] = texte.trim() else liste.add(texte.trim())
                        appli.changerMotifs(liste)
                        editIndex = null
                    },
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { editIndex = null }) { Text("Annuler") } },
        )
    }

    // filterIndexed removes by position, so only that entry goes even if the same text appears
    // twice; getOrNull keeps the message from failing if the index no longer exists.
    supprIndex?.let { index ->
        AlertDialog(
            onDismissRequest = { supprIndex = null },
            title = { Text("Supprimer ce motif ?") },
            text = { Text("« ${motifs.getOrNull(index) ?: ""} » ne sera plus proposé. " +
                "Les déplacements déjà enregistrés ne changent pas.") },
            confirmButton = {
                TextButton(onClick = {
                    appli.changerMotifs(motifs.filterIndexed { i, _ -> i != index })
                    supprIndex = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { supprIndex = null }) { Text("Annuler") } },
        )
    }

    // Logout needs no pending trips, no active tracking in Etat.suivi and no trip in progress in
    // the base. enAttente is the value remembered for the current revision.
    if (confirmerDeconnexion) {
        // On ne coupe l'identifiant que si plus aucune donnée locale n'est en circulation.
        val dispo = !(enAttente > 0 || Etat.suivi != null || appli.base.enCours() != null)
        AlertDialog(
            onDismissRequest = { confirmerDeconnexion = false },
            title = { Text("Se déconnecter ?") },
            text = {
                Text(
                    if (dispo)
                        "Les déplacements sont sauvegardés sur le serveur : ils reviendront " +
                            "à la prochaine connexion avec le même identifiant."
                    else
                        "Impossible pour l'instant : un déplacement est en cours ou n'a pas " +
                            "encore été sauvegardé sur le serveur. Terminez-le, puis utilisez " +
                            "« Sauvegarder maintenant ».",
                )
            },
            confirmButton = {
                if (dispo) {
                    // The dialog closes first. The IO launch does not wait, so deconnecter runs at
                    // once while deconnexion receives the token captured just before.
                    TextButton(onClick = {
                        confirmerDeconnexion = false
                        // Le jeton est lu avant que deconnecter() n'efface le compte.
                        val jeton = appli.jeton
                        scope.launch(Dispatchers.IO) { jeton?.let { deconnexion(it) } }
                        appli.deconnecter()
                    }) { Text("Se déconnecter") }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmerDeconnexion = false }) {
                    // When logout is not allowed, no confirm button is shown and this becomes the
                    // only way out, labelled "Fermer".
                    Text(if (dispo) "Annuler" else "Fermer")
                }
            },
        )
    }
}
