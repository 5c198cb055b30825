/*
 * Records the trip in progress while it runs in the foreground: each GPS fix goes through
 * CalculTrajet, accepted ones are stored in Base, and Etat.suivi shows the live state. The trip
 * itself lives in Base, so the service can stop and be continued without losing it.
 */
package fr.velnonia.trajets

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.UUID

/** Service de premier plan qui enregistre le déplacement en cours. */
class SuiviService : Service(), LocationListener {

    override fun onBind(intent: Intent?): IBinder? = null

    /** Republie l'état toutes les 5 s, pour que la perte du signal se voie sans nouvelle position. */
    private val minuteur = Handler(Looper.getMainLooper())
    private val republier = object : Runnable {
        override fun run() {
            (application as Appli).base.enCours()?.let { publier(it) }
            minuteur.postDelayed(this, 5_000L)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val appli = application as Appli
        val d = appli.base.enCours()
        if (d == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIF_SUIVI, notification(this, Appli.CANAL_SUIVI, d.motif, "Déplacement en cours"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        if (!actif) {
            calcul = appli.base.calcul(d)
            getSystemService(LocationManager::class.java)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 0f, this)
            actif = true
            minuteur.postDelayed(republier, 5_000L)
        }
        publier(d)
        return START_STICKY
    }

    override fun onLocationChanged(l: Location) {
        val appli = application as Appli
        val c = calcul ?: return
        val d = appli.base.enCours() ?: return
        val p = Position(l.time, l.latitude, l.longitude, l.accuracy, if (l.hasSpeed()) l.speed else null)
        val premier = c.dernier == null
        if (c.recevoir(p) != null) appli.base.ajouterPoint(d.uuid, p, c, premier)
        publier(d, l.accuracy)
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        minuteur.removeCallbacks(republier)
        actif = false
        calcul = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIF_SUIVI = 1
        private const val NOTIF_ALERTE = 2

        /** Vrai tant que le service reçoit les positions. */
        @Volatile var actif = false
            private set

        /** Le calcul du déplacement suivi, tant que le service tourne. */
        private var calcul: CalculTrajet? = null

        private fun publier(d: Deplacement, precision: Float? = null) {
            val c = calcul ?: return
            // Avant la première position, l'attente se compte depuis le départ.
            val depuis = if (c.dernierSignal > 0) c.dernierSignal else d.departTs
            Etat.suivi = EtatSuivi(d.uuid, d.motif, d.departTs, c.distance, precision, c.dernierSignal,
                System.currentTimeMillis() - depuis > CalculTrajet.PERTE_MS)
            Etat.change()
        }

        private fun notification(contexte: Context, canal: String, titre: String, texte: String): Notification =
            Notification.Builder(contexte, canal)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(titre)
                .setContentText(texte)
                .setContentIntent(PendingIntent.getActivity(contexte, 0,
                    Intent(contexte, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .build()

        /** Commence un déplacement avec ce motif et lance l'enregistrement. */
        fun demarrer(contexte: Context, motif: String) {
            val appli = contexte.applicationContext as Appli
            appli.base.demarrer(UUID.randomUUID().toString(), motif, System.currentTimeMillis())
            appli.dernierMotif = motif
            continuer(contexte)
        }

        /** (Re)lance le service pour le déplacement en cours dans la base. */
        fun continuer(contexte: Context) {
            contexte.startForegroundService(Intent(contexte, SuiviService::class.java))
        }

        /** Termine le déplacement en cours et arrête le service. */
        fun arreter(contexte: Context) {
            val appli = contexte.applicationContext as Appli
            val d = appli.base.enCours() ?: return
            val c = calcul ?: appli.base.calcul(d)
            val arrivee = c.terminer(c.secours)
            contexte.stopService(Intent(contexte, SuiviService::class.java))
            appli.base.terminer(d.uuid, System.currentTimeMillis(), c, null, arrivee)
            Etat.suivi = null
            Etat.change()
            Synchro.lancer(contexte)
        }

        /** Notification de rappel (déplacement interrompu ou oublié). */
        fun alerte(contexte: Context, titre: String, texte: String) {
            contexte.getSystemService(NotificationManager::class.java)
                .notify(NOTIF_ALERTE, notification(contexte, Appli.CANAL_ALERTE, titre, texte))
        }
    }
}
