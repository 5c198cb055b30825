/*
 * A pause-or-dispose result whose effect deliberately does nothing, for lifecycle effects that
 * need no cleanup when paused or disposed.
 */
package fr.velnonia.trajets

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Resultat de `onPauseOrDispose` : aucune action a la pause ou a la liberation. */
class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
