/*
 * Holds the French labels and icon of the home screen as private, file-level composable lambdas:
 * the motif picker's placeholder, dropdown icon and empty-list message, the start, stop,
 * return-to-depot and resume button contents, and a location-off prompt. Lambdas typed with a
 * RowScope receiver fit Material 3 button content slots, while the plain no-argument ones fit
 * title, text, placeholder or icon slots.
 */
package fr.velnonia.trajets

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Lambdas @Composable mémoïsées au niveau fichier (jamais recréées).
private val textePlaceholderMotif = @Composable { Text("Saisir ou choisir un motif") }
/**
 * The content description gives screen readers a spoken label for the otherwise visual-only arrow.
 */
private val iconeDeroulant = @Composable { Icon(Icons.Filled.ArrowDropDown, contentDescription = "Choisir un motif enregistré") }
private val textePasDeMotif = @Composable { Text("Aucun motif enregistré (voir Réglages)") }
/**
 * Centered alignment keeps both lines balanced if the long label wraps inside the button.
 */
private val texteBoutonDemarrer: @Composable RowScope.() -> Unit = {
    Text(
        "DÉMARRER LE DÉPLACEMENT",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
/**
 * Unlike the start and stop labels, this one sets no alignment, so a wrapped line stays
 * start-aligned.
 */
private val texteRetourDepot: @Composable RowScope.() -> Unit = {
    Text(
        "RETOUR AU DÉPÔT",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
private val texteReprendre: @Composable RowScope.() -> Unit = { Text("Arrêté par erreur ? Reprendre ce déplacement") }
private val titreGpsOff = @Composable { Text("Localisation désactivée") }
private val texteGpsOff = @Composable { Text("Activez la localisation (GPS) du téléphone pour enregistrer le déplacement.") }
private val texteReglages: @Composable RowScope.() -> Unit = { Text("Ouvrir les réglages") }
private val texteAnnuler: @Composable RowScope.() -> Unit = { Text("Annuler") }
/**
 * At 19 sp, the stop label is drawn larger than the 18 sp start label.
 */
private val texteBoutonArreter: @Composable RowScope.() -> Unit = {
    Text(
        "ARRÊTER LE DÉPLACEMENT",
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/** Ecran d'accueil : démarrer, suivre, arrêter ou reprendre un déplacement. */
@Composable
fun EcranAccueil(ouvrir: (String) -> Unit) {
    val contexte = LocalContext.current
    val appli = contexte.applicationContext as Appli
    val revision = Etat.revision
    val enCours = remember(revision) { appli.base.enCours() }
    val dernier = remember(revision) { appli.base.dernierTermine() }
    val motifs = remember(revision) { appli.motifs }
    var motif by remember { mutableStateOf(appli.dernierMotif) }
    var liste by remember { mutableStateOf(false) }
    var gpsOff by remember { mutableStateOf(false) }
    var aDemarrer by remember { mutableStateOf<(() -> Unit)?>(null) }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { accorde ->
        aDemarrer?.let { if (accorde) it() }
        aDemarrer = null
    }
    // Démarrer ou reprendre : le suivi ne se lance qu'avec la localisation active et autorisée.
    fun demarrer(m: String, lancer: () -> Unit = { SuiviService.demarrer(contexte, m) }) {
        if (!contexte.getSystemService(LocationManager::class.java).isLocationEnabled) {
            gpsOff = true
        } else if (contexte.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            aDemarrer = lancer
            permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            lancer()
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        if (enCours != null) {
            val suivi = Etat.suivi
            var maintenant by remember { mutableLongStateOf(System.currentTimeMillis()) }
            LaunchedEffect(enCours.uuid) {
                while (true) { maintenant = System.currentTimeMillis(); delay(1_000) }
            }
            Carte(couleurBord = Or) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(enCours.motif, fontWeight = FontWeight.Bold, color = Nuit)
                    Text(Formats.chrono((maintenant - enCours.departTs) / 1000), fontSize = 40.sp, color = Nuit)
                    Text("${Formats.km(suivi?.distanceM ?: enCours.distanceM)} km", fontSize = 20.sp, color = Gris)
                    if (suivi?.signalPerdu == true) Text("Signal GPS perdu, la distance reprendra au retour du signal", color = Rouge)
                }
            }
            Button(
                { SuiviService.arreter(contexte) },
                Modifier.fillMaxWidth().height(72.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Rouge),
                content = texteBoutonArreter
            )
        } else {
            Box {
                OutlinedTextField(
                    motif, { motif = it }, Modifier.fillMaxWidth(),
                    placeholder = textePlaceholderMotif,
                    trailingIcon = { IconButton({ liste = true }, content = iconeDeroulant) },
                    singleLine = true
                )
                DropdownMenu(liste, { liste = false }) {
                    if (motifs.isEmpty()) DropdownMenuItem(textePasDeMotif, { liste = false })
                    motifs.forEach { m -> DropdownMenuItem({ Text(m) }, { motif = m; liste = false }) }
                }
            }
            Button(
                { demarrer(motif.trim()) },
                Modifier.fillMaxWidth().height(72.dp),
                enabled = motif.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Vert),
                content = texteBoutonDemarrer
            )
            OutlinedButton({ demarrer(Appli.MOTIF_RETOUR) }, Modifier.fillMaxWidth(), content = texteRetourDepot)
            if (dernier != null) {
                LigneDeplacement(dernier, false) { ouvrir(dernier.uuid) }
                TextButton({ demarrer(dernier.motif) { appli.base.reprendre(dernier); SuiviService.continuer(contexte); Etat.change() } }, content = texteReprendre)
            }
        }
    }

    if (gpsOff) {
        AlertDialog(
            { gpsOff = false },
            confirmButton = {
                TextButton({
                    gpsOff = false
                    contexte.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }, content = texteReglages)
            },
            dismissButton = { TextButton({ gpsOff = false }, content = texteAnnuler) },
            title = titreGpsOff,
            text = texteGpsOff
        )
    }
}
