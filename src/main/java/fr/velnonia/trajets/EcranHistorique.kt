/*
 * Shows a history of trips one month at a time, with totals, trips grouped by day, free-text
 * search and PDF or CSV export. EcranHistorique reads trips from appli.base and reloads them
 * whenever Etat.revision, the chosen month or the search text changes. A non-blank search drops
 * the month limit and filters every stored trip without regard to accents or case. The export
 * buttons call exporter, which syncs, downloads the file the server builds and opens a share
 * chooser. exporter returns null or an error text, and that text is shown in red under the
 * buttons.
 */
package fr.velnonia.trajets

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * NFD splits each accented letter into its base letter plus combining marks. Stripping the \p{M}
 * marks and then lowercasing turns "Déplacement" into "deplacement", so search matches whatever
 * the accents or case.
 */
private fun sansAccent(texte: String): String =
    java.text.Normalizer
        .normalize(texte, java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()

/**
 * Returns null on success and a message for the user otherwise. The message is a fixed text when
 * sync fails, or Api.message for any exception thrown by sync, download, FileProvider or
 * startActivity. The work runs on IO, and only startActivity moves to Main.
 */
suspend fun exporter(contexte: Context, debut: LocalDate, fin: LocalDate, format: String): String? =
    withContext(Dispatchers.IO) {
        val appli = contexte.applicationContext as Appli
        try {
            // The server builds the export from saved data, so a failed sync stops here before any
            // file in the cache is touched.
            if (!Synchro.executer(appli)) {
                return@withContext "Export impossible hors connexion : il est préparé par le serveur à partir des données sauvegardées."
            }
            // The folder is emptied before each download, so the cache holds only the latest
            // export. The file name joins the ISO bounds and the format.
            val dossier = File(contexte.cacheDir, "exports").apply {
                mkdirs()
                listFiles()?.forEach { it.delete() }
            }
            val fichier = File(dossier, "deplacements-${Formats.iso(debut)}_${Formats.iso(fin)}.$format")
            Api.telecharger(
                "/api/export?debut=${Formats.iso(debut)}&fin=${Formats.iso(fin)}&format=$format",
                fichier,
            )
            // The authority string is the package name followed by ".fichiers". The receiving app
            // gets this content URI rather than a raw file path.
            val uri = FileProvider.getUriForFile(
                contexte, "${contexte.packageName}.fichiers", fichier,
            )
            // "pdf" maps to application/pdf and any other format to text/csv. The read-grant flag
            // lets the chosen app open the URI.
            val intent = Intent(Intent.ACTION_SEND)
                .setType(if (format == "pdf") "application/pdf" else "text/csv")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "Déplacements professionnels du ${Formats.jourCourt(debut)} au ${Formats.jourCourt(fin)}")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            withContext(Dispatchers.Main) {
                // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when contexte is not an
                // Activity.
                contexte.startActivity(
                    Intent.createChooser(intent, "Exporter les déplacements")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            null
        } catch (exception: Exception) {
            Api.message(exception)
        }
    }

@Composable
fun EcranHistorique(ouvrir: (String) -> Unit) {
    val contexte = LocalContext.current
    val appli = contexte.applicationContext as Appli
    val scope = rememberCoroutineScope()
    val revision = Etat.revision
    // The month is saved as the text form of YearMonth so rememberSaveable can keep it, and it is
    // parsed back on every recomposition.
    var moisTexte by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    val mois = YearMonth.parse(moisTexte)
    var recherche by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var exportEnCours by remember { mutableStateOf(false) }
    // With an empty keyword, the range runs from the start of the month's first day to the start
    // of the next month's first day. Otherwise every trip is loaded and kept if the motif, the
    // long date or either address contains the keyword once accents are stripped. The short date
    // is compared as is.
    val deplacements = remember(revision, moisTexte, recherche) {
        val motCle = sansAccent(recherche.trim())
        if (motCle.isEmpty()) {
            appli.base.entre(Formats.debutJour(mois.atDay(1)), Formats.debutJour(mois.plusMonths(1).atDay(1)))
        } else {
            appli.base.entre(0, Long.MAX_VALUE).filter {
                val date = Formats.date(it.departTs)
                sansAccent(it.motif).contains(motCle) ||
                    Formats.jourCourt(date).contains(motCle) ||
                    sansAccent(Formats.jourLong(date)).contains(motCle) ||
                    sansAccent(it.departAdresse.orEmpty()).contains(motCle) ||
                    sansAccent(it.arriveeAdresse.orEmpty()).contains(motCle)
            }
        }
    }
    // Collects the uuids of trips with at least one recorded modification, so their rows can be
    // marked. This runs one lookup per trip each time the list changes.
    val corriges = remember(deplacements) {
        deplacements.filter { appli.base.modifications(it.uuid).isNotEmpty() }.map { it.uuid }.toSet()
    }
    // Trips are grouped by departure date and sorted in descending order, so the newest day comes
    // first.
    val parJour = remember(deplacements) {
        deplacements.groupBy { Formats.date(it.departTs) }.toSortedMap(compareByDescending { it })
    }
    // Totals cover the whole displayed list: the month, or every search result.
    val bilan = deplacements.totaux()
    LazyColumn(
        Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            OutlinedTextField(
                recherche,
                { recherche = it },
                Modifier.fillMaxWidth(),
                placeholder = { Text("Motif, date, adresse…") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (recherche.isNotEmpty()) {
                        IconButton({ recherche = "" }) { Icon(Icons.Default.Close, "Effacer la recherche") }
                    }
                },
                singleLine = true,
            )
        }
        // Month navigation is hidden during a search because results span all months.
        if (recherche.isBlank()) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ moisTexte = mois.minusMonths(1).toString() }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mois précédent")
                    }
                    Text(
                        Formats.mois(mois),
                        Modifier.weight(1f),
                        color = Nuit,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // Going forward is disabled once the current month is reached, so future
                    // months cannot be shown. Going back has no limit.
                    IconButton(
                        { moisTexte = mois.plusMonths(1).toString() },
                        enabled = mois < YearMonth.now(),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Mois suivant")
                    }
                }
            }
        }
        item {
            Carte(fond = Sable) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        if (recherche.isBlank()) "Total du mois" else "Total des résultats",
                        color = Gris,
                        fontSize = 13.sp,
                    )
                    Text(
                        "${Formats.km(bilan.distanceM)} km",
                        color = Nuit,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${Formats.pluriel(bilan.nombre, "déplacement")} · ${Formats.pluriel(bilan.jours, "jour")} · ${Formats.duree(bilan.dureeS)} en déplacement",
                        fontSize = 14.sp,
                    )
                }
            }
        }
        // Export is offered only in month mode and always covers the first to the last day of the
        // displayed month.
        if (recherche.isBlank()) {
            item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf("pdf", "csv").forEach { format ->
                    OutlinedButton(
                        {
                            // Setting the flag before launching disables both buttons until the
                            // export ends, so two exports cannot overlap. Clearing the message
                            // hides the result of the previous attempt.
                            exportEnCours = true
                            message = null
                            scope.launch {
                                message = exporter(
                                    contexte, mois.atDay(1), mois.atEndOfMonth(), format,
                                )
                                // Reached on both success and failure, because exporter catches
                                // its exceptions and returns a message instead.
                                exportEnCours = false
                            }
                        },
                        Modifier.weight(1f),
                        enabled = !exportEnCours,
                    ) {
                        Text(if (exportEnCours) "Préparation…" else "Exporter en ${format.uppercase()}")
                    }
                }
            }
        }}
        message?.let {
            item { Text(it, color = Rouge, fontSize = 14.sp) }
        }
        // The empty-state text depends on the mode: no trips this month, or no search match.
        if (deplacements.isEmpty()) {
            item {
                Text(if (recherche.isBlank()) "Aucun déplacement ce mois-ci." else "Aucun déplacement ne correspond.", Modifier.padding(top = 12.dp), color = Gris)
            }
        }
        parJour.forEach { (jour, liste) ->
            val bilanJour = liste.totaux()
            // The "j" prefix keeps day-header keys apart from trip uuid keys in the same
            // LazyColumn, where duplicate keys are not allowed.
            item(key = "j$jour") {
                Column(Modifier.padding(top = 8.dp)) {
                    Text(Formats.jourLong(jour), color = Nuit, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(
                        "${Formats.pluriel(bilanJour.nombre, "déplacement")} · ${Formats.km(bilanJour.distanceM)} km · ${Formats.duree(bilanJour.dureeS)}",
                        color = Gris,
                        fontSize = 13.sp,
                    )
                }
            }
            // Each row is keyed by uuid, is marked when its uuid is in corriges, and passes that
            // uuid to ouvrir when tapped.
            items(liste, key = { it.uuid }) { deplacement ->
                LigneDeplacement(deplacement, deplacement.uuid in corriges) {
                    ouvrir(deplacement.uuid)
                }
            }
        }
    }
}
