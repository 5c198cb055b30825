/*
 * Runs a synchronization when the system starts the scheduled job, on a worker thread, and reports
 * whether the system should retry.
 */
package fr.velnonia.trajets

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/** Synchronisation planifiée par le système (contraintes de réseau, reprise). */
class SynchroJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread(name = "synchro-job") {
            val a = applicationContext as Appli
            // true = il reste des données : le système retentera selon le backoff
            jobFinished(params, !Synchro.executer(a))
        }
        // Tells the system the job goes on until jobFinished is called.
        return true // travail en cours hors du fil principal
    }

    /**
     * Asks for a reschedule if the system stops the job; the worker thread is not interrupted.
     */
    override fun onStopJob(params: JobParameters) = true
}
