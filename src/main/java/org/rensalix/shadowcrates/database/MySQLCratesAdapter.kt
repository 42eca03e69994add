/*
 * Keeps a crates mod's data in MySQL over one JDBC connection: virtual key counts per player and
 * crate, prizes stored per player as Gson JSON, crate block positions per dimension, and a JSON
 * stats text per player. Every data method first calls ensureConnectionValid, which reconnects
 * when the connection is missing, closed or not answering, and then runs one or two prepared
 * statements on the shared connection. Each successful connect sets the session collation and
 * creates the four tables if they are absent. Crate names are lowercased on every write and
 * lookup, so the case of the argument does not matter.
 */
package org.rensalix.shadowcrates.database

import com.google.gson.Gson
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.UUID
import net.minecraft.class_2338
import org.rensalix.shadowcrates.config.CratesConfig

/**
 * One instance holds a single shared Connection that every method reuses, replacing it only
 * through connect.
 */
class MySQLCratesAdapter(private val config: CratesConfig.DatabaseConfig) : CratesDatabaseAdapter {

    /**
     * Stays null until the first connect; after a failed reconnect it can still point at the
     * closed connection it replaced.
     */
    private var connection: Connection? = null
    /**
     * The same Gson instance writes prizes in saveStoredPrize and reads them back in
     * getStoredPrizes, so both use one field layout.
     */
    private val gson = Gson()

    /**
     * Consulta ligera de validez; si falla, reintenta la conexión.
     */
    private fun ensureConnectionValid() {
        try {
            // Short-circuit evaluation means the !! calls run only once connection is known to be
            // non-null; isValid waits at most 2 seconds for the server to answer.
            if (connection == null || connection!!.isClosed || !connection!!.isValid(2)) {
                println("[ShadowCrates] MySQL connection dead – reconnecting…")
                connect()
            }
        } catch (ex: SQLException) {
            println("[ShadowCrates] Validation check failed: ${ex.message}")
            // connect catches its own SQLException and returns false instead of throwing, so the
            // check below is what decides the outcome.
            connect()
        }
        // A failed reconnect leaves no open connection, so the caller gets this error.
        if (connection == null || connection!!.isClosed) throw SQLException("MySQL connection unavailable")
    }

    override fun connect(): Boolean {
        return try {
            // Only a loopback host may go unencrypted; any other host needs TLS with a verified
            // certificate and host name.
            val url = "jdbc:mysql://${config.mysql.host}:${config.mysql.port}/${config.mysql.database}" +
                (if (config.mysql.isLoopback) "?useSSL=false&allowPublicKeyRetrieval=true" else "?sslMode=VERIFY_IDENTITY") +
                "&autoReconnect=true" +
                "&useUnicode=true" +
                "&characterEncoding=utf8" +
                "&connectionCollation=utf8mb4_spanish2_ci" +
                "&serverTimezone=UTC"

            // A reconnect closes the connection it replaces.
            runCatching { connection?.close() }
            // If this throws, connection keeps the old closed reference, which the catch closes
            // again and ensureConnectionValid then rejects through isClosed.
            connection = DriverManager.getConnection(url, config.mysql.username, config.mysql.password)

            // Each new connection runs these statements, so the session uses the same
            // utf8mb4_spanish2_ci collation that the tables declare.
            connection!!.createStatement().use { stmt ->
                // Forzamos collation de sesión
                stmt.execute("SET NAMES utf8mb4 COLLATE utf8mb4_spanish2_ci")
                stmt.execute("SET collation_connection = 'utf8mb4_spanish2_ci'")
            }

            // IF NOT EXISTS turns this into a no-op on later connects, so tables are never
            // recreated and their rows are kept.
            initializeTables()
            println("[ShadowCrates] Connected to MySQL at $url")
            true
        } catch (e: SQLException) {
            println("[ShadowCrates] Failed to connect to MySQL: ${e.message}")
            runCatching { connection?.close() }
            false
        }
    }

    /**
     * Returns true also when no connection was ever opened, because the safe call then does
     * nothing.
     */
    override fun disconnect(): Boolean = try {
        connection?.close()
        true
    } catch (e: SQLException) {
        false
    }

    private fun initializeTables() {
        ensureConnectionValid()
        // The composite key on virtual_keys gives one row per player and crate, which the upsert
        // in saveVirtualKey relies on; crate_storage has no unique key besides id, so each saved
        // prize adds a new row.
        connection!!.createStatement().use { stmt ->
            // Charset/collation unificada en cada tabla
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS virtual_keys (
                    player_uuid VARCHAR(36) CHARACTER SET utf8mb4 COLLATE utf8mb4_spanish2_ci,
                    crate_name  VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_spanish2_ci,
                    amount INT,
                    PRIMARY KEY (player_uuid, crate_name)
                ) CHARACTER SET = utf8mb4 COLLATE = utf8mb4_spanish2_ci
                """
            )
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS crate_storage (
                        id INT AUTO_INCREMENT PRIMARY KEY,
                        player_uuid VARCHAR(36) CHARACTER SET utf8mb4 COLLATE utf8mb4_spanish2_ci,
                        prize_data  LONGTEXT     CHARACTER SET utf8mb4 COLLATE utf8mb4_spanish2_ci,
                        INDEX idx_crate_storage_player_uuid (player_uuid)
                    ) CHARACTER SET = utf8mb4 COLLATE = utf8mb4_spanish2_ci
                    """
                    )
            // The key on position plus dimension allows one crate per block per dimension;
            // placeholder_stats keys on the player alone, giving one stats row each.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS crate_locations (
                        x INT,
                        y INT,
                        z INT,
                        dimension VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_spanish2_ci,
                        crate_name VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_spanish2_ci,
                        PRIMARY KEY (x, y, z, dimension)
                    ) CHARACTER SET = utf8mb4 COLLATE = utf8mb4_spanish2_ci
                    """
                    )
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS placeholder_stats (
                    player_uuid VARCHAR(36) CHARACTER SET utf8mb4 COLLATE utf8mb4_spanish2_ci PRIMARY KEY,
                    stats_data  LONGTEXT     CHARACTER SET utf8mb4 COLLATE utf8mb4_spanish2_ci
                ) CHARACTER SET = utf8mb4 COLLATE = utf8mb4_spanish2_ci
                """
            )
        }
    }

    // -------------------- CRUD Methods --------------------

    override fun saveVirtualKey(playerId: UUID, crateName: String, amount: Int) {
        // The upsert sets an absolute count rather than adding to it: saving 5 and then 3 for
        // "Gold" leaves the single row ("gold", 3).
        ensureConnectionValid()
        connection!!.prepareStatement(
            """
            INSERT INTO virtual_keys (player_uuid, crate_name, amount)
            VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE amount = ?
            """
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            // Lowercasing here and in getVirtualKeyCount and clearVirtualKeys makes "Gold" and
            // "gold" address the same row.
            stmt.setString(2, crateName.lowercase())
            stmt.setInt(3, amount)
            stmt.setInt(4, amount)
            stmt.executeUpdate()
        }
    }

    override fun getVirtualKeyCount(playerId: UUID, crateName: String): Int {
        ensureConnectionValid()
        return connection!!.prepareStatement(
            "SELECT amount FROM virtual_keys WHERE player_uuid = ? AND crate_name = ?"
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, crateName.lowercase())
            // A missing row yields 0, so a player with no row and a player with a stored 0 look
            // the same to callers.
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getInt("amount") else 0 }
        }
    }

    override fun clearVirtualKeys(playerId: UUID, crateName: String) {
        ensureConnectionValid()
        connection!!.prepareStatement(
            "DELETE FROM virtual_keys WHERE player_uuid = ? AND crate_name = ?"
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, crateName.lowercase())
            stmt.executeUpdate()
        }
    }

    override fun getAllVirtualKeys(playerId: UUID): MutableMap<String, Int> {
        val map = mutableMapOf<String, Int>()
        ensureConnectionValid()
        connection!!.prepareStatement(
            "SELECT crate_name, amount FROM virtual_keys WHERE player_uuid = ?"
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    // Keys come back exactly as stored, which is lowercase for every row written
                    // by saveVirtualKey.
                    map[rs.getString("crate_name")] = rs.getInt("amount")
                }
            }
        }
        return map
    }

    override fun saveStoredPrize(playerId: UUID, prize: CratesConfig.CratePrize) {
        ensureConnectionValid()
        // Gson builds the JSON by reflection from the prize's fields, and getStoredPrizes rebuilds
        // the prize from it with fromJson.
        val json = gson.toJson(prize)
        connection!!.prepareStatement(
            "INSERT INTO crate_storage (player_uuid, prize_data) VALUES (?, ?)"
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, json)
            stmt.executeUpdate()
        }
    }

    override fun getStoredPrizes(playerId: UUID): MutableList<CratesConfig.CratePrize> {
        val list = mutableListOf<CratesConfig.CratePrize>()
        ensureConnectionValid()
        connection!!.prepareStatement(
            "SELECT prize_data FROM crate_storage WHERE player_uuid = ?"
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    val json = rs.getString("prize_data")
                    // Each row turns into a new CratePrize object, and the list keeps the order in
                    // which the query returns the rows.
                    val prize: CratesConfig.CratePrize = gson.fromJson(json, CratesConfig.CratePrize::class.java)
                    list.add(prize)
                }
            }
        }
        return list
    }

    /**
     * index counts the rows in the order the SELECT returns them: index 2 deletes the third
     * returned row, and a negative index or one at or above the row count deletes nothing.
     */
    override fun removeStoredPrize(playerId: UUID, index: Int) {
        ensureConnectionValid()
        connection!!.prepareStatement(
            "SELECT id FROM crate_storage WHERE player_uuid = ?"
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.executeQuery().use { rs ->
                var currentIndex = 0
                while (rs.next()) {
                    if (currentIndex == index) {
                        val idToDelete = rs.getInt("id")
                        // The delete runs on the same connection while the SELECT's result set is
                        // still open.
                        connection!!.prepareStatement(
                            "DELETE FROM crate_storage WHERE id = ?"
                        ).use { delete ->
                            delete.setInt(1, idToDelete)
                            delete.executeUpdate()
                        }
                        // Stopping here means one call removes at most one prize.
                        break
                    }
                    currentIndex++
                }
            }
        }
    }

    override fun clearStoredPrizes(playerId: UUID) {
        ensureConnectionValid()
        connection!!.prepareStatement(
            "DELETE FROM crate_storage WHERE player_uuid = ?"
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.executeUpdate()
        }
    }

    override fun saveCrateLocation(dimension: String, pos: class_2338, crateName: String) {
        ensureConnectionValid()
        // The values of method_10263, method_10264 and method_10260 fill x, y and z in that order,
        // the same order getAllCrateLocations passes back into the class_2338 constructor; on a
        // duplicate position and dimension only the crate name is replaced.
        connection!!.prepareStatement(
            """
            INSERT INTO crate_locations (x, y, z, dimension, crate_name)
            VALUES (?, ?, ?, ?, ?)
            ON DUPLICATE KEY UPDATE crate_name = ?
            """
        ).use { stmt ->
            stmt.setInt(1, pos.method_10263())
            stmt.setInt(2, pos.method_10264())
            stmt.setInt(3, pos.method_10260())
            stmt.setString(4, dimension)
            stmt.setString(5, crateName.lowercase())
            stmt.setString(6, crateName.lowercase())
            stmt.executeUpdate()
        }
    }


    /**
     * Only a row matching all four key columns is removed; when none matches, the delete changes
     * nothing.
     */
    override fun removeCrateLocation(dimension: String, pos: class_2338) {
        ensureConnectionValid()
        connection!!.prepareStatement(
            "DELETE FROM crate_locations WHERE x = ? AND y = ? AND z = ? AND dimension = ?"
        ).use { stmt ->
            stmt.setInt(1, pos.method_10263())
            stmt.setInt(2, pos.method_10264())
            stmt.setInt(3, pos.method_10260())
            stmt.setString(4, dimension)
            stmt.executeUpdate()
        }
    }

    override fun getAllCrateLocations(): MutableMap<Pair<String, class_2338>, String> {
        // LinkedHashMap keeps entries in the order the rows arrive; each key pairs the dimension
        // string with the rebuilt position.
        val map: LinkedHashMap<Pair<String, class_2338>, String> = LinkedHashMap()
        ensureConnectionValid()
        connection!!.prepareStatement("SELECT x, y, z, dimension, crate_name FROM crate_locations")
            .use { stmt ->
                stmt.executeQuery().use { rs ->
                    while (rs.next()) {
                        val dim = rs.getString("dimension")
                        val pos = class_2338(rs.getInt("x"), rs.getInt("y"), rs.getInt("z"))
                        val crate = rs.getString("crate_name")
                        map[dim to pos] = crate
                    }
                }
            }
        return map
    }

    override fun getAllKeyUUIDsFromDb(): List<UUID> {
        val list = mutableListOf<UUID>()
        ensureConnectionValid()
        // ensureConnectionValid throws when no connection could be opened, so the safe call never
        // meets null.
        connection?.prepareStatement("SELECT DISTINCT player_uuid FROM virtual_keys")?.use { stmt ->
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    try {
                        // A player_uuid that UUID.fromString cannot parse throws, and the empty
                        // catch skips that row; DISTINCT lists each remaining player once.
                        val uuid = UUID.fromString(rs.getString("player_uuid"))
                        list.add(uuid)
                    } catch (e: Exception) {}
                }
            }
        }
        return list
    }


    override fun getAllPrizeUUIDsFromDb(): List<UUID> {
        val list = mutableListOf<UUID>()
        ensureConnectionValid()
        // Same as getAllKeyUUIDsFromDb but over crate_storage, so it lists players with at least
        // one stored prize.
        connection?.prepareStatement("SELECT DISTINCT player_uuid FROM crate_storage")?.use { stmt ->
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    try {
                        val uuid = UUID.fromString(rs.getString("player_uuid"))
                        list.add(uuid)
                    } catch (e: Exception) { }
                }
            }
        }
        return list
    }


    override fun saveStats(playerId: UUID, statsJson: String) {
        ensureConnectionValid()
        // When initializeTables has already created placeholder_stats, IF NOT EXISTS leaves it
        // untouched and its LONGTEXT column remains.
        connection!!.prepareStatement("""
        CREATE TABLE IF NOT EXISTS placeholder_stats (
            player_uuid VARCHAR(36) PRIMARY KEY,
            stats_data TEXT
        )
        """).use { it.execute() }

        // The upsert replaces the player's whole stats JSON with the new string; it does not merge
        // with the old one.
        connection!!.prepareStatement("""
        INSERT INTO placeholder_stats (player_uuid, stats_data)
        VALUES (?, ?)
        ON DUPLICATE KEY UPDATE stats_data = ?
        """).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, statsJson)
            stmt.setString(3, statsJson)
            stmt.executeUpdate()
        }
    }

    override fun loadStats(playerId: UUID): String? {
        ensureConnectionValid()
        return connection!!.prepareStatement(
            "SELECT stats_data FROM placeholder_stats WHERE player_uuid = ?"
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            // Returns null when the player has no row, and also when the stored stats_data is SQL
            // NULL.
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getString("stats_data") else null }
        }
    }
}
