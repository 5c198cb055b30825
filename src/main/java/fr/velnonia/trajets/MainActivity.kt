/*
 * Hosts the Compose UI. Each time the activity returns to the foreground with a token present, it
 * restarts an interrupted tracking service if fine location is granted, then starts a sync.
 * Draws the app's whole Compose interface. The activity applies a light colour scheme and renders
 * Racine. Racine shows the login and account-creation screen until Etat.connecte is true. After
 * that it shows a three-tab scaffold, or a full-screen detail view whenever a detail id is
 * selected. The tab index and detail id are saved with rememberSaveable, so they survive
 * configuration changes. The login screen validates its fields locally, then calls Api on the IO
 * dispatcher, stores the returned token on the Appli instance and starts Synchro.
 */
package fr.velnonia.trajets

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.concurrent.thread

// Palette de l'application.
val Nuit = Color(0xFF14233C)
val Or = Color(0xFFB8874F)
val Sable = Color(0xFFEFE8DC)
val Fond = Color(0xFFF7F4EE)
val Gris = Color(0xFF5B6472)
val Rouge = Color(0xFFB3261E)
val Vert = Color(0xFF1F7A4D)

/**
 * Maps the palette onto Material 3 roles. Every surface-container role is set explicitly: all are
 * white except the highest, which uses Sable. Components that draw on those roles, such as the
 * navigation bar, therefore stay in the palette.
 */
private val Couleurs = lightColorScheme(
    primary = Nuit, onPrimary = Color.White,
    primaryContainer = Sable, onPrimaryContainer = Nuit,
    secondary = Or, onSecondary = Color.White,
    secondaryContainer = Sable, onSecondaryContainer = Nuit,
    background = Fond, onBackground = Color(0xFF1C2430),
    surface = Color.White, onSurface = Color(0xFF1C2430),
    surfaceVariant = Sable, onSurfaceVariant = Gris,
    error = Rouge,
    outline = Color(0xFFB9B2A3),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Sable,
    surfaceContainerLow = Color.White,
)

/** Le thème de l'application : la palette ci-dessus appliquée à Material 3. */
@Composable
fun TrajetsTheme(contenu: @Composable () -> Unit) {
    // Every composable below reads its colours from this theme through MaterialTheme, except
    // where a colour constant is passed directly.
    MaterialTheme(colorScheme = Couleurs, content = contenu)
}

/**
 * Single entry activity whose only job is to install the colour scheme and hand all rendering to
 * Racine.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Draws a transparent status bar with light icons over the content.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        setContent {
            TrajetsTheme { Racine() }
        }
    }

    /** Au retour au premier plan : reprendre un suivi interrompu et synchroniser. */
    override fun onResume() {
        super.onResume()
        val appli = application as Appli
        // With no token, neither the service restart nor the sync happens.
        if (appli.jeton == null) return

        // Si un suivi était en cours mais que le service s'est arrêté, le relancer.
        if (appli.base.enCours() != null && !SuiviService.actif) {
            val localisation = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Without fine location permission the service is not restarted, but the sync below
            // still runs.
            if (localisation) {
                // Any exception from starting the service is swallowed, so the sync still runs.
                try {
                    SuiviService.continuer(this)
                } catch (_: Exception) {
                    // Échec du lancement : ignoré.
                }
            }
        }
        Synchro.lancer(this)
    }
}

@Composable
fun Racine() {
    // Etat.connecte is read during composition and chooses between the login screen and the main
    // interface. The early return means the tab and detail state below is only created once the
    // user is connected.
    if (!Etat.connecte) {
        EcranConnexion()
        return
    }
    // Tab index: 0 is home, 1 is history, and any other value falls through to settings, both in
    // the title and in the content.
    var onglet by rememberSaveable { mutableIntStateOf(0) }
    // Id of the item whose detail is open. Null means the tab scaffold is shown; any string
    // replaces the scaffold entirely.
    var idDetail by rememberSaveable { mutableStateOf<String?>(null) }

    if (idDetail != null) {
        // The back handler is registered only while a detail is open, so system back closes the
        // detail instead of leaving the activity. Because onglet is untouched, the user returns to
        // the same tab.
        BackHandler { idDetail = null }
        // The lambda passed as the second argument is EcranDetail's way to close itself; it clears
        // the same state that BackHandler clears.
        EcranDetail(idDetail!!) { idDetail = null }
        return
    }

    Scaffold(
        topBar = {
            Bandeau(when (onglet) {
                // Titles are literal strings, while the navigation labels below come from string
                // resources.
                0 -> "Cap Itinéraires"
                1 -> "Historique"
                else -> "Réglages"
            })
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // Each item is selected when onglet equals its own index, so exactly one of the
                // three is highlighted for indices 0, 1 and 2.
                NavigationBarItem(
                    selected = onglet == 0,
                    onClick = { onglet = 0 },
                    icon = { Icon(Icons.Filled.Home, null) },
                    label = { Text(stringResource(R.string.onglet_accueil)) },
                )
                NavigationBarItem(
                    selected = onglet == 1,
                    onClick = { onglet = 1 },
                    icon = { Icon(Icons.Filled.History, null) },
                    label = { Text(stringResource(R.string.onglet_historique)) },
                )
                NavigationBarItem(
                    selected = onglet == 2,
                    onClick = { onglet = 2 },
                    icon = { Icon(Icons.Filled.Settings, null) },
                    label = { Text(stringResource(R.string.onglet_reglages)) },
                )
            }
        },
        containerColor = Fond,
    ) { marges ->
        Box(Modifier.padding(marges).fillMaxSize()) {
            // Both list screens receive a callback that stores the chosen id. The next composition
            // then takes the detail branch above instead of drawing this scaffold.
            when (onglet) {
                0 -> EcranAccueil { idDetail = it }
                1 -> EcranHistorique { idDetail = it }
                else -> EcranReglages()
            }
        }
    }
}

/** Bandeau de haut de page aux couleurs de l'application. */
@Composable
fun Bandeau(titre: String, gauche: (@Composable () -> Unit)? = null) {
    // The Surface sets the content colour to white, so the title and any leading content inherit
    // white without setting a colour.
    Surface(color = Nuit, contentColor = Color.White) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = if (gauche != null) 4.dp else 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                gauche?.invoke()
                Text(titre, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            // Thin gold rule under the bar, 3.dp high, drawn below the status bar and title row.
            Box(Modifier.fillMaxWidth().height(3.dp).background(Or))
        }
    }
}

@Composable
fun EcranConnexion() {
    // Assumes the application class is Appli. Any other application class makes this cast throw a
    // ClassCastException.
    val appli = LocalContext.current.applicationContext as Appli
    val scope = rememberCoroutineScope()

    var modeCreation by rememberSaveable { mutableStateOf(false) }
    // The text fields use rememberSaveable, so typed values, including the password, survive
    // rotation.
    var identifiant by rememberSaveable { mutableStateOf("") }
    var nom by rememberSaveable { mutableStateOf("") }
    var motDePasse by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // The error and the loading flag use plain remember, so both reset whenever the screen is
    // recreated.
    var erreur by remember { mutableStateOf<String?>(null) }
    var enCours by remember { mutableStateOf(false) }

    // Checks run in order and the first failing rule sets the message. In login mode only the
    // first rule applies. In creation mode, a 7-character password gives the length message even
    // if the confirmation also differs. A null result starts the request.
    val valider = {
        erreur = when {
            identifiant.isBlank() || motDePasse.isEmpty() -> "Renseignez l'identifiant et le mot de passe."
            modeCreation && motDePasse.length < 8 -> "Le mot de passe doit faire au moins 8 caractères."
            modeCreation && motDePasse != confirmation -> "Les deux mots de passe ne sont pas identiques."
            modeCreation && code.isBlank() -> "Renseignez le code d'activation."
            else -> null
        }
        if (erreur == null) {
            enCours = true
            // The coroutine belongs to this composition's scope, so it is cancelled if the login
            // screen leaves composition before it finishes.
            scope.launch {
                try {
                    // Network work runs on the IO dispatcher. In creation mode the account is
                    // created first, then the user is logged in with the same identifier and
                    // password. In both modes the token is the value returned by Api.connecter.
                    val jeton = withContext(Dispatchers.IO) {
                        if (modeCreation) {
                            Api.creerCompte(appli, identifiant, nom, motDePasse, code)
                            Api.connecter(appli, identifiant, motDePasse)
                        } else {
                            Api.connecter(appli, identifiant, motDePasse)
                        }
                    }
                    // Back on the scope's dispatcher, the token is stored on the application
                    // object before the first synchronisation is started.
                    appli.jeton = jeton
                    // Première synchronisation aussitôt après connexion.
                    Synchro.lancer(appli)
                    // Les déplacements déjà sauvegardés sur le serveur reviennent sur le téléphone,
                    // sur un fil à part : l'écran de connexion quitte la composition dès le jeton.
                    thread(name = "restauration") { runCatching { Synchro.restaurer(appli) } }
                } catch (e: Exception) {
                    // Any exception from account creation or login is turned into a user-facing
                    // message by Api.message and shown under the fields.
                    erreur = Api.message(e)
                } finally {
                    // Runs on success and on failure, so the button always becomes usable again
                    // once the request ends.
                    enCours = false
                }
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Nuit)
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Cap Itinéraires", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Suivi des déplacements professionnels", color = Sable, fontSize = 15.sp)
        Box(
            Modifier.padding(top = 12.dp).height(3.dp).fillMaxWidth(0.25f).background(Or)
        )
        Spacer(Modifier.height(28.dp))

        Surface(shape = MaterialTheme.shapes.large, color = Color.White) {
            Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (modeCreation) "Créer mon compte" else "Connexion",
                    color = Nuit, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                )
                // The identifier capitalises words for name entry; the same field also accepts an
                // e-mail address.
                OutlinedTextField(
                    value = identifiant,
                    onValueChange = { identifiant = it },
                    label = { Text("Nom ou adresse mail") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next),
                )
                if (modeCreation) {
                    OutlinedTextField(
                        value = nom,
                        onValueChange = { nom = it },
                        label = { Text("Nom complet (facultatif)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next),
                    )
                }
                OutlinedTextField(
                    value = motDePasse,
                    onValueChange = { motDePasse = it },
                    label = { Text("Mot de passe") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = if (modeCreation) ImeAction.Next else ImeAction.Done),
                )
                if (modeCreation) {
                    OutlinedTextField(
                        value = confirmation,
                        onValueChange = { confirmation = it },
                        label = { Text("Confirmer le mot de passe") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next),
                    )
                    // The activation code is checked only for blankness locally; its meaning is
                    // left to Api.creerCompte.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Code d'activation") },
                        supportingText = { Text("Demandez-le à votre gestionnaire pour être rattaché à votre compte.") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    )
                }
                // The message is shown only when validation or the request has failed.
                erreur?.let { Text(it, color = Rouge, fontSize = 14.sp) }
                Button(
                    onClick = valider,
                    enabled = !enCours,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) {
                    if (enCours) {
                        // The spinner replaces the label inside the button, so the button keeps
                        // its 56.dp height while loading.
                        CircularProgressIndicator(
                            Modifier.height(24.dp),
                            color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text(
                            if (modeCreation) "CRÉER MON COMPTE" else "SE CONNECTER",
                            fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                TextButton(
                    onClick = { modeCreation = !modeCreation; erreur = null },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (modeCreation) "J'ai déjà un compte : me connecter"
                        else "Première utilisation : créer mon compte",
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Static reassurance text under the form; the login screen itself keeps no persistence
        // logic.
        Text("Vous resterez connecté : l'application s'ouvrira directement les fois suivantes.",
            color = Sable, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** Carte blanche (ou de la couleur donnée) aux coins arrondis, avec un bord facultatif. */
@Composable
fun Carte(fond: Color = Color.White, couleurBord: Color? = null, contenu: @Composable () -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = fond,
        border = couleurBord?.let { BorderStroke(2.dp, it) },
    ) {
        Box(Modifier.padding(16.dp)) { contenu() }
    }
}

/** Une ligne de liste : motif, heures, distance ; touchée, elle ouvre le détail. */
@Composable
fun LigneDeplacement(d: Deplacement, corrige: Boolean, ouvrir: () -> Unit) {
    Box(Modifier.clickable(onClick = ouvrir)) {
        Carte {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    Text(d.motif, color = if (d.supprime) Gris else Nuit, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${Formats.heure(d.departTs)} → ${Formats.heure(d.arriveeTs)} · ${Formats.duree(d.dureeS)}" +
                            (if (corrige) " · corrigé" else "") + (if (d.supprime) " · supprimé" else ""),
                        color = Gris, fontSize = 13.sp,
                    )
                }
                Text("${Formats.km(d.distanceM)} km", color = Nuit, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
