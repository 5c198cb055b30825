/*
 * Holds the French labels and icon of the home screen as private, file-level composable lambdas:
 * the motif picker's placeholder, dropdown icon and empty-list message, the start, stop,
 * return-to-depot and resume button contents, and a location-off prompt. Lambdas typed with a
 * RowScope receiver fit Material 3 button content slots, while the plain no-argument ones fit
 * title, text, placeholder or icon slots.
 */
package fr.velnonia.trajets

import androidx.compose.foundation.layout.RowScope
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
