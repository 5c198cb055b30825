/*
 * Holds each settings-screen label as a fixed composable lambda that only calls Text, so callers
 * reuse one instance across compositions. Values with a RowScope receiver fit row-based slots such
 * as button content, while the rest take no receiver. No state is shared and no call order is
 * needed.
 */
package fr.velnonia.trajets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Libellés des boutons et des boîtes de dialogue de l'écran de réglages.
internal object ComposableSingletonsEcranReglages {
	/**
	 * As a RowScope extension, this can be passed straight to a Material 3 button's content slot.
	 */
	internal val texteModifier: @Composable RowScope.() -> Unit = { Text("Modifier") }

	internal val texteAjouterMotif: @Composable RowScope.() -> Unit = { Text("+ Ajouter un motif") }

	internal val texteAutoriser: @Composable RowScope.() -> Unit = { Text("Autoriser") }

	internal val texteSauvegarderMaintenant: @Composable RowScope.() -> Unit = { Text("Sauvegarder maintenant") }

	internal val texteInstallerMiseAJour: @Composable RowScope.() -> Unit = {
		Text("Une mise à jour est disponible : l'installer")
	}

	internal val texteSeDeconnecter: @Composable RowScope.() -> Unit = { Text("Se déconnecter", color = Rouge) }

	/**
	 * With no receiver, this fits slots typed as a plain composable, such as a dialog title.
	 */
	internal val titreHeureRapport: @Composable () -> Unit = { Text("Heure du rapport quotidien") }

	internal val texteValider: @Composable RowScope.() -> Unit = { Text("Valider") }

	/**
	 * Same text as the other Annuler values, but a separate instance, so editing one leaves the
	 * others unchanged.
	 */
	internal val texteAnnulerHeure: @Composable RowScope.() -> Unit = { Text("Annuler") }

	internal val textePlaceholderMotif: @Composable () -> Unit = { Text("Exemple : Ménage – Gîte des Lilas") }

	internal val texteEnregistrer: @Composable RowScope.() -> Unit = { Text("Enregistrer") }

	internal val texteAnnulerMotif: @Composable RowScope.() -> Unit = { Text("Annuler") }

	internal val titreSupprimerMotif: @Composable () -> Unit = { Text("Supprimer ce motif ?") }

	internal val texteSupprimer: @Composable RowScope.() -> Unit = { Text("Supprimer", color = Rouge) }

	internal val texteAnnulerSuppression: @Composable RowScope.() -> Unit = { Text("Annuler") }

	internal val titreDeconnexion: @Composable () -> Unit = { Text("Se déconnecter ?") }

	/**
	 * The Rouge color sets this label apart from the uncolored ones.
	 */
	internal val texteConfirmerDeconnexion: @Composable RowScope.() -> Unit = { Text("Se déconnecter", color = Rouge) }
}
