/*
 * Declares parameterless composables that each emit one fixed Material element: a search field
 * label, search and clear icons, and arrows for moving between months. They hold no state, so they
 * can be called in any order and look the same on every recomposition.
 */
package fr.velnonia.trajets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun motifOuDateLabel() {
    Text("Motif ou date (14/12/2026)")
}
@Composable
internal fun searchIcon() {
    // A null content description keeps this icon out of accessibility announcements, unlike the
    // other icons here.
    Icon(Icons.Filled.Search, contentDescription = null)
}
@Composable
internal fun clearIcon() {
    Icon(Icons.Filled.Clear, contentDescription = "Effacer la recherche")
}
@Composable
internal fun previousMonthIcon() {
    // The AutoMirrored variants flip horizontally in right-to-left layouts, so the arrow still
    // points toward the earlier month.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Mois précédent")
}
@Composable
internal fun nextMonthIcon() {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Mois suivant")
}
