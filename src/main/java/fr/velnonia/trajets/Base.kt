/*
 * Stores trips in a local SQLite database with three tables: trips, their GPS points, and a
 * per-field change log tied to each trip. A trip is created as in progress and receives points one
 * at a time; each point moves the trip's arrival position and running totals. It is then finished,
 * and can later be reopened or corrected, with each change logged. The synchro flag marks trips
 * already sent: every finish, reopen or correction resets it to 0. marquerEnvoye sets it back to 1
 * only if maj_ts is unchanged since the send began.
 */
package fr.velnonia.trajets

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Accès local aux trajets (SQLite). */
class Base(contexte: Context) :
    SQLiteOpenHelper(contexte, "trajets.db", null, 1) {

    /**
     * Runs for each connection so the ON DELETE CASCADE clauses on points and modifications take
     * effect; toutEffacer relies on them to clear child rows.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE deplacements (
                uuid TEXT PRIMARY KEY, motif TEXT NOT NULL, depart_ts INTEGER NOT NULL, arrivee_ts INTEGER NOT NULL,
                depart_lat REAL, depart_lon REAL, arrivee_lat REAL, arrivee_lon REAL, depart_adresse TEXT, arrivee_adresse TEXT,
                distance_m REAL NOT NULL DEFAULT 0, distance_gps_m REAL, pertes_gps INTEGER NOT NULL DEFAULT 0, perte_gps_s INTEGER NOT NULL DEFAULT 0,
                dernier_signal INTEGER NOT NULL DEFAULT 0,
                en_cours INTEGER NOT NULL DEFAULT 0, supprime INTEGER NOT NULL DEFAULT 0, maj_ts INTEGER NOT NULL, synchro INTEGER NOT NULL DEFAULT 0)"""
        )
        // Serves the depart_ts range filters and the ordering used by the list queries.
        db.execSQL("CREATE INDEX deplacements_depart ON deplacements (depart_ts)")
        db.execSQL(
            """CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, deplacement TEXT NOT NULL REFERENCES deplacements(uuid) ON DELETE CASCADE,
                ts INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, precision REAL NOT NULL)"""
        )
        // Matches the lookup pattern of calcul and points: one trip's rows, ordered by ts.
        db.execSQL("CREATE INDEX points_deplacement ON points (deplacement, ts)")
        // The key (deplacement, ts, champ) allows one entry per field per timestamp; journal
        // inserts with CONFLICT_IGNORE, so a second entry with the same key is dropped without
        // error.
        db.execSQL(
            """CREATE TABLE modifications (deplacement TEXT NOT NULL REFERENCES deplacements(uuid) ON DELETE CASCADE,
                ts INTEGER NOT NULL, champ TEXT NOT NULL, ancien TEXT, nouveau TEXT, raison TEXT, PRIMARY KEY (deplacement, ts, champ))"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, ancienne: Int, nouvelle: Int) {}

    /**
     * The order here must match the positional indexes in lire; dernier_signal is not included,
     * which is why calcul reads it with its own query.
     */
    private val colonnes =
        "uuid, motif, depart_ts, arrivee_ts, depart_lat, depart_lon, arrivee_lat, arrivee_lon, depart_adresse, arrivee_adresse, distance_m, distance_gps_m, pertes_gps, perte_gps_s, en_cours, supprime, maj_ts, synchro"

    /**
     * Reads columns by position from a row selected with colonnes. Nullable columns go through
     * reel and texte so SQL NULL becomes Kotlin null rather than 0 or an empty value; the 0/1
     * integer flags become booleans.
     */
    private fun lire(c: Cursor): Deplacement {
        fun reel(i: Int): Double? = if (c.isNull(i)) null else c.getDouble(i)
        fun texte(i: Int): String? = if (c.isNull(i)) null else c.getString(i)
        return Deplacement(
            uuid = c.getString(0), motif = c.getString(1), departTs = c.getLong(2), arriveeTs = c.getLong(3),
            departLat = reel(4), departLon = reel(5), arriveeLat = reel(6), arriveeLon = reel(7),
            departAdresse = texte(8), arriveeAdresse = texte(9), distanceM = c.getDouble(10), distanceGpsM = reel(11),
            pertesGps = c.getInt(12), perteGpsS = c.getLong(13), enCours = c.getInt(14) != 0, supprime = c.getInt(15) != 0,
            majTs = c.getLong(16), synchronise = c.getInt(17) != 0
        )
    }

    /**
     * requete is appended after the table name, so it must begin with WHERE or ORDER; args bind to
     * its ? placeholders in order, and use closes the cursor even if mapping throws.
     */
    private fun liste(requete: String, vararg args: String): List<Deplacement> =
        readableDatabase.rawQuery("SELECT $colonnes FROM deplacements $requete", args)
            .use { buildList { while (it.moveToNext()) add(lire(it)) } }

    /**
     * If several rows are still flagged in progress, only the one that started last is returned.
     */
    fun enCours(): Deplacement? = liste("WHERE en_cours = 1 ORDER BY depart_ts DESC LIMIT 1").firstOrNull()
    fun un(uuid: String): Deplacement? = liste("WHERE uuid = ?", uuid).firstOrNull()
    /**
     * Half-open range: depart_ts equal to fin is excluded. In-progress trips are left out, but
     * deleted ones are not filtered.
     */
    fun entre(debut: Long, fin: Long): List<Deplacement> =
        liste("WHERE en_cours = 0 AND depart_ts >= ? AND depart_ts < ? ORDER BY depart_ts", debut.toString(), fin.toString())
    /**
     * Picks the finished, non-deleted trip with the latest arrival, regardless of when it started.
     */
    fun dernierTermine(): Deplacement? = liste("WHERE en_cours = 0 AND supprime = 0 ORDER BY arrivee_ts DESC LIMIT 1").firstOrNull()
    /**
     * Returns at most 15 unsent finished trips, oldest start first, with deleted ones included.
     */
    fun aEnvoyer(): List<Deplacement> = liste("WHERE en_cours = 0 AND synchro = 0 ORDER BY depart_ts LIMIT 15")
    /**
     * Uses the same condition as aEnvoyer but without the limit, so it can exceed 15.
     */
    fun nombreAEnvoyer(): Int = readableDatabase.rawQuery("SELECT count(*) FROM deplacements WHERE en_cours = 0 AND synchro = 0", null)
        .use { it.moveToFirst(); it.getInt(0) }

    /**
     * Returns ids of sent, finished trips started within the last 60 days (86_400_000 ms per day)
     * that have a start or end position but no matching address. Results are newest first, capped
     * at 100.
     */
    fun sansAdresse(): List<String> = readableDatabase.rawQuery(
        "SELECT uuid FROM deplacements WHERE en_cours = 0 AND synchro = 1 AND ((depart_adresse IS NULL AND depart_lat IS NOT NULL) OR (arrivee_adresse IS NULL AND arrivee_lat IS NOT NULL)) AND depart_ts > ? ORDER BY depart_ts DESC LIMIT 100",
        arrayOf((System.currentTimeMillis() - 60L * 86_400_000L).toString())
    ).use { buildList { while (it.moveToNext()) add(it.getString(0)) } }

    /**
     * insertOrThrow raises if the uuid already exists. Arrival time starts equal to departure, and
     * coordinates stay null until ajouterPoint supplies them.
     */
    fun demarrer(uuid: String, motif: String, ts: Long) {
        writableDatabase.insertOrThrow("deplacements", null, ContentValues().apply {
            put("uuid", uuid); put("motif", motif); put("depart_ts", ts); put("arrivee_ts", ts)
            put("en_cours", 1); put("maj_ts", ts)
        })
    }

    /**
     * The point insert and the trip update share one transaction, so either both are stored or
     * neither is. premier also writes the point as the departure position, while every point
     * becomes the arrival position. maj_ts and synchro are left untouched.
     */
    fun ajouterPoint(uuid: String, p: Position, calcul: CalculTrajet, premier: Boolean) {
        writableDatabase.apply {
            beginTransaction()
            try {
                insert("points", null, ContentValues().apply {
                    put("deplacement", uuid); put("ts", p.ts); put("lat", p.lat); put("lon", p.lon); put("precision", p.precision)
                })
                update(
                    "deplacements", ContentValues().apply {
                        if (premier) { put("depart_lat", p.lat); put("depart_lon", p.lon) }
                        put("arrivee_lat", p.lat); put("arrivee_lon", p.lon); put("arrivee_ts", p.ts)
                        put("distance_m", calcul.distance); put("pertes_gps", calcul.pertes)
                        put("perte_gps_s", calcul.perteSecondes); put("dernier_signal", calcul.dernierSignal)
                    }, "uuid = ?", arrayOf(uuid)
                )
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Rebuilds tracking state for a trip being resumed. The last position is the newest stored
     * point; if there is none, it falls back to the stored arrival coordinates with a fixed
     * precision of 10f; otherwise it is null.
     */
    fun calcul(d: Deplacement): CalculTrajet {
        val dernier: Position? = readableDatabase.rawQuery(
            "SELECT ts, lat, lon, precision FROM points WHERE deplacement = ? ORDER BY ts DESC LIMIT 1", arrayOf(d.uuid)
        ).use { if (it.moveToFirst()) Position(it.getLong(0), it.getDouble(1), it.getDouble(2), it.getFloat(3)) else null }
            ?: if (d.arriveeLat != null && d.arriveeLon != null) Position(d.arriveeTs, d.arriveeLat, d.arriveeLon, 10f) else null
        // dernier_signal is read directly because lire does not map it; a missing row yields 0.
        val dern = readableDatabase.rawQuery("SELECT dernier_signal FROM deplacements WHERE uuid = ?", arrayOf(d.uuid))
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        return CalculTrajet(d.distanceM, dernier, d.pertesGps, d.perteGpsS, dern)
    }

    /**
     * The two statements below run without an explicit transaction. Clearing en_cours and
     * resetting synchro to 0 queues the trip in aEnvoyer, and maj_ts is set to the current time.
     * dernier_signal is not written here.
     */
    fun terminer(uuid: String, ts: Long, calcul: CalculTrajet, depart: Position?, arrivee: Position?) {
        writableDatabase.apply {
            update(
                "deplacements", ContentValues().apply {
                    put("arrivee_ts", ts); put("en_cours", 0); put("distance_m", calcul.distance)
                    put("pertes_gps", calcul.pertes); put("perte_gps_s", calcul.perteSecondes)
                    // Positions fournies : écrasent celles issues du GPS.
                    if (depart != null) { put("depart_lat", depart.lat); put("depart_lon", depart.lon) }
                    if (arrivee != null) { put("arrivee_lat", arrivee.lat); put("arrivee_lon", arrivee.lon) }
                    put("maj_ts", System.currentTimeMillis()); put("synchro", 0)
                }, "uuid = ?", arrayOf(uuid)
            )
            // Distance « brute » = celle du tracé, tant qu'aucune correction de distance n'a été journalisée.
            execSQL(
                "UPDATE deplacements SET distance_gps_m = distance_m WHERE uuid = ? AND NOT EXISTS " +
                    "(SELECT 1 FROM modifications WHERE deplacement = ? AND champ = 'distance_m')",
                arrayOf(uuid, uuid)
            )
        }
    }

    /** Rouvre un trajet terminé et journalise la reprise. */
    fun reprendre(d: Deplacement) {
        // One timestamp is shared by the row update and the log entry, so they match.
        val ts = System.currentTimeMillis()
        writableDatabase.apply {
            beginTransaction()
            try {
                update(
                    "deplacements", ContentValues().apply {
                        put("en_cours", 1); put("maj_ts", ts); put("synchro", 0)
                        // dernier_signal takes the previous arrival time, and the arrival address
                        // is cleared, which lets sansAdresse list the trip again once it is
                        // finished and sent.
                        put("dernier_signal", d.arriveeTs); putNull("arrivee_adresse")
                    }, "uuid = ?", arrayOf(d.uuid)
                )
                // Logs the reopening as field "reprise", with the old arrival time as the previous
                // value.
                journal(this, d.uuid, ts, "reprise", d.arriveeTs.toString(), null, "Déplacement repris après un arrêt")
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Takes the caller's db handle so the insert joins the caller's open transaction.
     */
    private fun journal(db: SQLiteDatabase, uuid: String, ts: Long, champ: String, ancien: String?, nouveau: String?, raison: String?) {
        db.insertWithOnConflict("modifications", null, ContentValues().apply {
            put("deplacement", uuid); put("ts", ts); put("champ", champ); put("ancien", ancien); put("nouveau", nouveau); put("raison", raison)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** Corrige un déplacement. Journalise chaque champ changé et remet synchro à 0 afin que la
     *  correction soit renvoyée. Retourne si quoi que ce soit a changé. */
    fun corriger(deplacement: Deplacement, motif: String, distanceM: Double, departTs: Long, arriveeTs: Long, supprime: Boolean, raison: String?): Boolean {
        val d = deplacement
        // Every log entry from one correction shares this ts, so the entries differ only by field
        // name.
        val ts = System.currentTimeMillis()
        var modifie = false
        writableDatabase.apply {
            beginTransaction()
            try {
                // Compares values as strings and logs only real changes; modifie records whether
                // any field changed.
                fun champ(nom: String, ancien: String, nouveau: String) {
                    if (ancien != nouveau) { journal(this, d.uuid, ts, nom, ancien, nouveau, raison); modifie = true }
                }
                champ("motif", d.motif, motif)
                // La distance n'est comparée et journalisée qu'à l'arrondi au mètre ; stockée brute si elle a changé.
                if (Math.round(distanceM) != Math.round(d.distanceM)) {
                    // Example: 1234.4 to 1234.6 rounds 1234 to 1235 and is logged; 1234.2 to
                    // 1234.4 rounds to 1234 both times and is not.
                    journal(this, d.uuid, ts, "distance_m", Math.round(d.distanceM).toString(), Math.round(distanceM).toString(), raison); modifie = true
                }
                champ("depart_ts", d.departTs.toString(), departTs.toString())
                champ("arrivee_ts", d.arriveeTs.toString(), arriveeTs.toString())
                champ("supprime", if (d.supprime) "1" else "0", if (supprime) "1" else "0")
                // The row is rewritten only when a log entry was made; otherwise the transaction
                // commits nothing and maj_ts and synchro stay as they were.
                if (modifie) {
                    update(
                        "deplacements", ContentValues().apply {
                            put("motif", motif)
                            // With the second example above, the stored value stays 1234.2 rather
                            // than becoming 1234.4.
                            put("distance_m", if (Math.round(distanceM) != Math.round(d.distanceM)) distanceM else d.distanceM)
                            put("depart_ts", departTs); put("arrivee_ts", arriveeTs); put("supprime", if (supprime) 1 else 0)
                            put("maj_ts", ts); put("synchro", 0)
                        }, "uuid = ?", arrayOf(d.uuid)
                    )
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        return modifie
    }

    fun modifications(uuid: String): List<Modification> =
        readableDatabase.rawQuery("SELECT ts, champ, ancien, nouveau, raison FROM modifications WHERE deplacement = ? ORDER BY ts", arrayOf(uuid))
            .use { buildList { while (it.moveToNext()) add(Modification(it.getLong(0), it.getString(1), if (it.isNull(2)) null else it.getString(2), if (it.isNull(3)) null else it.getString(3), if (it.isNull(4)) null else it.getString(4))) } }

    fun points(uuid: String): List<Position> =
        readableDatabase.rawQuery("SELECT ts, lat, lon, precision FROM points WHERE deplacement = ? ORDER BY ts", arrayOf(uuid))
            .use { buildList { while (it.moveToNext()) add(Position(it.getLong(0), it.getDouble(1), it.getDouble(2), it.getFloat(3))) } }

    /**
     * The update matches only if maj_ts still equals the value that was sent. If the trip was
     * corrected in the meantime, for example maj_ts moving from 1000 to 2000, no row matches and
     * the trip stays queued.
     */
    fun marquerEnvoye(uuid: String, majTs: Long) {
        writableDatabase.update("deplacements", ContentValues().apply { put("synchro", 1) }, "uuid = ? AND maj_ts = ?", arrayOf(uuid, majTs.toString()))
    }

    /** Réinsère un déplacement terminé, marqué synchronisé, avec ses modifications. Les traces
     *  (points GPS) ne sont pas restaurées. */
    fun restaurer(d: Deplacement, modifs: List<Modification>) {
        writableDatabase.apply {
            beginTransaction()
            try {
                // If the uuid already exists, CONFLICT_IGNORE leaves the row unchanged and returns
                // -1. A new row is always finished and marked sent, and dernier_signal takes its
                // default of 0.
                val e = insertWithOnConflict("deplacements", null, ContentValues().apply {
                    put("uuid", d.uuid); put("motif", d.motif)
                    put("depart_ts", d.departTs); put("arrivee_ts", d.arriveeTs)
                    put("depart_lat", d.departLat); put("depart_lon", d.departLon)
                    put("arrivee_lat", d.arriveeLat); put("arrivee_lon", d.arriveeLon)
                    put("depart_adresse", d.departAdresse); put("arrivee_adresse", d.arriveeAdresse)
                    put("distance_m", d.distanceM); put("distance_gps_m", d.distanceGpsM)
                    put("pertes_gps", d.pertesGps); put("perte_gps_s", d.perteGpsS)
                    put("en_cours", 0); put("supprime", if (d.supprime) 1 else 0)
                    put("maj_ts", d.majTs); put("synchro", 1)
                }, SQLiteDatabase.CONFLICT_IGNORE)
                // Déjà présent : ses modifications ne sont pas réinscrites.
                if (e != -1L) modifs.forEach { journal(this, d.uuid, it.ts, it.champ, it.ancien, it.nouveau, it.raison) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /** Adresses résolues par le serveur ; une adresse nulle laisse la valeur en place. */
    fun adresses(uuid: String, depart: String?, arrivee: String?) {
        writableDatabase.update("deplacements", ContentValues().apply {
            depart?.let { put("depart_adresse", it) }; arrivee?.let { put("arrivee_adresse", it) }
        }.takeIf { it.size() > 0 } ?: return, "uuid = ?", arrayOf(uuid))
    }

    /** Supprime les points des trajets synchronisés et terminés arrivés il y a plus de 60 jours. */
    fun allegerTraces() {
        // Only point rows are removed; the trip rows and their logs stay. The cutoff is 60 days
        // before now, measured on arrival time.
        writableDatabase.execSQL(
            """DELETE FROM points WHERE deplacement IN (SELECT uuid FROM deplacements WHERE synchro = 1 AND en_cours = 0 AND arrivee_ts < ?)""",
            arrayOf(System.currentTimeMillis() - 60L * 86_400_000L)
        )
    }

    /**
     * Removes every trip; points and modifications follow through the cascades enabled in
     * onConfigure.
     */
    fun toutEffacer() { writableDatabase.delete("deplacements", null, null) }
}
