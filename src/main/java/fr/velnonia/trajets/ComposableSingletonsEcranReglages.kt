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
@Suppress("ClassName", "ObjectPropertyName")
internal object ComposableSingletonsEcranReglages {
	/**
	 * As a RowScope extension, this can be passed straight to a Material 3 button's content slot.
	 */
	internal val `lambda$1309737544`: @Composable RowScope.() -> Unit = { Text("Modifier") }

	internal val `lambda$1345840013`: @Composable RowScope.() -> Unit = { Text("+ Ajouter un motif") }

	internal val `lambda$_294614331`: @Composable RowScope.() -> Unit = { Text("Autoriser") }

	internal val `lambda$_704568885`: @Composable RowScope.() -> Unit = { Text("Sauvegarder maintenant") }

	internal val `lambda$1949944067`: @Composable RowScope.() -> Unit = {
		Text("Une mise à jour est disponible : l'installer")
	}

	internal val `lambda$920835701`: @Composable RowScope.() -> Unit = { Text("Se déconnecter", color = Rouge) }

	/**
	 * With no receiver, this fits slots typed as a plain composable, such as a dialog title.
	 */
	internal val `lambda$508722930`: @Composable () -> Unit = { Text("Heure du rapport quotidien") }

	internal val `lambda$1366206059`: @Composable RowScope.() -> Unit = { Text("Valider") }

	/**
	 * Same text as the other Annuler values, but a separate instance, so editing one leaves the
	 * others unchanged.
	 */
	internal val `lambda$_1327690131`: @Composable RowScope.() -> Unit = { Text("Annuler") }

	internal val `lambda$538734237`: @Composable () -> Unit = { Text("Exemple : Ménage – Gîte des Lilas") }

	internal val `lambda$_515138276`: @Composable RowScope.() -> Unit = { Text("Enregistrer") }

	internal val `lambda$_445490402`: @Composable RowScope.() -> Unit = { Text("Annuler") }

	internal val `lambda$_1747868404`: @Composable () -> Unit = { Text("Supprimer ce motif ?") }

	internal val `lambda$2075813189`: @Composable RowScope.() -> Unit = { Text("Supprimer", color = Rouge) }

	internal val `lambda$287943367`: @Composable RowScope.() -> Unit = { Text("Annuler") }

	internal val `lambda$_1836045925`: @Composable () -> Unit = { Text("Se déconnecter ?") }

	/**
	 * The Rouge color sets this label apart from the uncolored ones.
	 */
	internal val `lambda$261096431`: @Composable RowScope.() -> Unit = { Text("Se déconnecter", color = Rouge) }
}
