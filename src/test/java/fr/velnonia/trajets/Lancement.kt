/*
 * Starts the app with no account against a server made for this class, checks that the sign-in
 * screen appears and saves the window as a PNG image. NATIVE graphics mode makes Robolectric
 * really draw the views into the bitmap.
 */
package fr.velnonia.trajets

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.ServeurTrajets

/** Démarre l'application (Appli, MainActivity) et enregistre son écran dans target/ecran.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lancement {
    @get:Rule val regle = createAndroidComposeRule<MainActivity>()

    @Test fun demarrer() {
        regle.onNodeWithText("SE CONNECTER").assertExists()
        val vue = regle.activity.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        // A relative path, resolved from the directory the tests run in.
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private lateinit var serveur: ServeurTrajets

        /**
         * Runs before any test in the class, so the app launched by the rule already finds the
         * server address.
         */
        @BeforeClass @JvmStatic fun avant() {
            serveur = ServeurTrajets(setOf("ESSAI-1"))
            System.setProperty("trajets.serveur", serveur.adresse)
        }

        /**
         * Stops the server once every test in the class has run.
         */
        @AfterClass @JvmStatic fun apres() = serveur.arreter()
    }
}
