package fr.velnonia.trajets

import androidx.test.core.app.ApplicationProvider
import stubs.ServeurTrajets

/** Le serveur de remplacement partagé par les tests, et la création d'un compte connecté. */
object Essai {
    private var numero = 0
    private val serveur by lazy { ServeurTrajets((1..40).map { "CODE-$it" }.toSet()) }

    val appli: Appli get() = ApplicationProvider.getApplicationContext()

    /** Pointe l'appli sur le serveur, une fois finies les synchronisations d'un essai précédent. */
    fun adresse(): String {
        // Un tel fil garde l'Appli précédente mais prend le jeton de la nouvelle : sans jeton, il
        // recevrait un 401 et remettrait Etat.connecte à faux sous le nouvel essai.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("synchro") || it.name == "restauration" }
            .forEach { it.join(10_000) }
        return serveur.adresse.also { System.setProperty("trajets.serveur", it) }
    }

    /** Crée un compte avec un code neuf, s'y connecte et retourne son identifiant. */
    fun inscrire(): String {
        adresse()
        Etat.suivi = null
        val identifiant = "agent${++numero}"
        Api.creerCompte(appli, identifiant, "Agent $numero", "motdepasse", "CODE-$numero")
        appli.jeton = Api.connecter(appli, identifiant, "motdepasse")
        return identifiant
    }

    /** Un déplacement terminé, enregistré comme le fait SuiviService.arreter. */
    fun trajet(motif: String, departTs: Long, km: Double): String {
        val uuid = java.util.UUID.randomUUID().toString()
        appli.base.demarrer(uuid, motif, departTs)
        appli.base.terminer(uuid, departTs + 1_800_000, CalculTrajet(km * 1000), null, null)
        return uuid
    }
}
