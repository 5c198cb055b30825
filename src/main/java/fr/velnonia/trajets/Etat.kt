/*
 * Holds Compose snapshot state in one shared singleton, so composables reading any field recompose
 * when it changes; change() increments revision so readers of that counter recompose even when no
 * other field changed.
 */
package fr.velnonia.trajets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Etat observable partage entre l'application et l'ecran. */
object Etat {
    var suivi by mutableStateOf<EtatSuivi?>(null)
    var connecte by mutableStateOf(false)
    var synchroEnCours by mutableStateOf(false)
    var messageSynchro by mutableStateOf<String?>(null)
    /** Compteur incremente a chaque appel de change(). */
    var revision by mutableIntStateOf(0)

    fun change() {
        revision += 1
    }
}
