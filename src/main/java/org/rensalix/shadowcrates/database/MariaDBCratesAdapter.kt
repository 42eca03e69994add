/*
 * Stores crate data in MariaDB through a single JDBC connection held in a field: per-player
 * virtual key counts, GSON-serialised stored prizes, crate names placed at block positions, and a
 * per-player stats string. connect builds the URL, opens the connection, sets the session charset
 * and creates the four tables. Every data method first calls ensureConnectionValid, which goes
 * back through connect when the connection is missing, closed or fails its check. Crate names are
 * lowercased both when written and when looked up, so lookups ignore case. Prize rows are parsed
 * one at a time, and rows whose JSON does not parse are dropped.
 */
package org.rensalix.shadowcrates.database

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.UUID

import net.minecraft.class_2338

import org.rensalix.shadowcrates.config.CratesConfig

class MariaDBCratesAdapter(private val cfg: CratesConfig.DatabaseConfig) : CratesDatabaseAdapter {

    /**
     * Every method reads and replaces this one field and dereferences it with !!. It stays null
     * until DriverManager first returns a connection.
     */
    private var connection: Connection? = null

    /**
     * Returns true only when opening, SET NAMES and table creation all succeed. An SQLException at
     * any of those steps logs the message and returns false.
     */
    override fun connect(): Boolean {
        return try {
            // Only a loopback host may go unencrypted; any other host needs TLS with a verified
            // certificate and host name.
            val url = "jdbc:mariadb://${cfg.mysql.host}:${cfg.mysql.port}/${cfg.mysql.database}" +
                    "?useUnicode=true&characterEncoding=utf8&connectionCollation=utf8mb4_unicode_ci" +
                    (if (cfg.mysql.isLoopback) "&allowPublicKeyRetrieval=true&useSSL=false" else "&sslMode=verify-full")
            // A reconnect closes the connection it replaces.
            runCatching { connection?.close() }
            connection = DriverManager.getConnection(url, cfg.mysql.username, cfg.mysql.password)
            // Force utf8mb4 on the session
            connection!!.createStatement().use { st ->
                st.execute("SET NAMES utf8mb4 COLLATE utf8mb4_unicode_ci")
            }
            // Tables are created after SET NAMES, so they are built on a utf8mb4 session. The
            // ensureConnectionValid inside initializeTables finds the fresh connection valid and
            // does not reconnect.
            initializeTables()
            println("[ShadowCrates] Connected to MariaDB at $url")
            true
        } catch (e: SQLException) {
            println("[ShadowCrates] Failed to connect to MariaDB: ${e.message}")
            // Closes a connection that opened but then failed at SET NAMES or table creation. The
            // field still refers to it, so the next ensureConnectionValid sees it closed and
            // reconnects.
            runCatching { connection?.close() }
            false
        }
    }

    /**
     * Returns true when there is no connection as well. The field keeps the closed connection, so
     * any later data call reconnects through ensureConnectionValid.
     */
    override fun disconnect(): Boolean = try { connection?.close(); true } catch (e: SQLException) { false }

    /**
     * isValid waits at most 2 seconds. An SQLException thrown by these checks also leads to
     * connect. The result of connect is ignored, and the caller goes on with whatever the field
     * then holds.
     */
    private fun ensureConnectionValid() {
        try {
            if (connection == null || connection!!.isClosed || !connection!!.isValid(2)) {
                println("[ShadowCrates] MariaDB connection dead – reconnecting…")
                connect()
            }
        } catch (e: SQLException) {
            connect()
        }
    }

    /**
     * IF NOT EXISTS lets every reconnect run this again without touching existing tables or rows.
     */
    private fun initializeTables() {
        ensureConnectionValid()
        connection!!.createStatement().use { stmt ->

            // ── virtual keys ──────────────────────────────────────────────────────
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS virtual_keys (
                    player_uuid VARCHAR(36),
                    crate_name  VARCHAR(255),
                    amount      INT,
                    PRIMARY KEY (player_uuid, crate_name)
                ) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci
                """.trimIndent())

            // ── prize storage ─────────────────────────────────────────────────────
            // prize_data holds the GSON-serialised CratePrize
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS crate_storage (
                    id          INT AUTO_INCREMENT PRIMARY KEY,
                    player_uuid VARCHAR(36),
                    prize_data  LONGTEXT,
                    INDEX idx_crate_storage_player_uuid (player_uuid)
                ) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci
                """.trimIndent())

            // ── crate locations ───────────────────────────────────────────────────
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS crate_locations (
                    x INT, y INT, z INT,
                    dimension  VARCHAR(255),
                    crate_name VARCHAR(255),
                    PRIMARY KEY (x, y, z, dimension)
                ) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci
                """.trimIndent())

            // The primary key is player_uuid alone, so each player has at most one stats string,
            // and saveStats overwrites it.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS placeholder_stats (
                    player_uuid VARCHAR(36) PRIMARY KEY,
                    stats_data  LONGTEXT
                ) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci
                """.trimIndent())
        }
    }

    // ── virtual keys ──────────────────────────────────────────────────────────

    override fun saveVirtualKey(playerId: UUID, crateName: String, amount: Int) {
        // The (player_uuid, crate_name) primary key turns this into an upsert that replaces the
        // amount rather than adding to it. Saving 3 and then 5 for the same crate leaves 5.
        ensureConnectionValid()
        // MySQL "INSERT … ON DUPLICATE KEY UPDATE" – compatible with MariaDB
        connection!!.prepareStatement("""
            INSERT INTO virtual_keys (player_uuid, crate_name, amount)
            VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE amount = VALUES(amount)
            """.trimIndent()).use { ps ->
            ps.setString(1, playerId.toString())
            // Lowercasing makes "Gold" and "gold" the same row. The read, delete and lookup
            // methods lowercase the same way.
            ps.setString(2, crateName.lowercase())
            ps.setInt(3, amount)
            ps.executeUpdate()
        }
    }

    override fun getVirtualKeyCount(playerId: UUID, crateName: String): Int {
        ensureConnectionValid()
        return connection!!.prepareStatement(
            "SELECT amount FROM virtual_keys WHERE player_uuid = ? AND crate_name = ?",
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, crateName.lowercase())
            // A missing row reads as 0, the same as a stored amount of 0.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt("amount") else 0 }
        }
    }

    override fun clearVirtualKeys(playerId: UUID, crateName: String) {
        ensureConnectionValid()
        connection!!.prepareStatement(
            "DELETE FROM virtual_keys WHERE player_uuid = ? AND crate_name = ?",
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, crateName.lowercase())
            ps.executeUpdate()
        }
    }

    /**
     * Keys are the crate names as stored, which saveVirtualKey has already lowercased. A player
     * with no rows gets an empty map.
     */
    override fun getAllVirtualKeys(playerId: UUID): Map<String, Int> {
        ensureConnectionValid()
        val map = mutableMapOf<String, Int>()
        connection!!.prepareStatement(
            "SELECT crate_name, amount FROM virtual_keys WHERE player_uuid = ?",
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.executeQuery().use { rs ->
                while (rs.next()) map[rs.getString("crate_name")] = rs.getInt("amount")
            }
        }
        return map
    }

    // ── prize storage ─────────────────────────────────────────────────────────
    // The full CratePrize is stored GSON-serialised.

    override fun saveStoredPrize(playerId: UUID, prize: CratesConfig.CratePrize) {
        ensureConnectionValid()
        // Each save inserts a new row with its own auto-increment id, so identical prizes are kept
        // as separate entries.
        val json = CratesConfig.gson.toJson(prize)
        connection!!.prepareStatement(
            "INSERT INTO crate_storage (player_uuid, prize_data) VALUES (?, ?)",
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, json)
            ps.executeUpdate()
        }
    }

    override fun getStoredPrizes(playerId: UUID): List<CratesConfig.CratePrize> {
        ensureConnectionValid()
        val out = mutableListOf<CratesConfig.CratePrize>()
        connection!!.prepareStatement(
            "SELECT prize_data FROM crate_storage WHERE player_uuid = ?",
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    // Rows that fail to parse are skipped here, and removeStoredPrize skips the
                    // same rows when counting its index.
                    parsePrize(rs.getString("prize_data"))?.let { out.add(it) }
                }
            }
        }
        return out
    }

    /** The stored prize, or null when its JSON fails to parse. */
    private fun parsePrize(json: String?): CratesConfig.CratePrize? =
        runCatching { CratesConfig.gson.fromJson(json, CratesConfig.CratePrize::class.java) }.getOrNull()

    /**
     * The index is zero-based over this player's rows in ascending id order, skipping the rows
     * getStoredPrizes skips as unparseable. For ids 4, 9 and 12, index 1 deletes the row with id
     * 9. An index at or past the row count matches nothing and deletes nothing.
     */
    override fun removeStoredPrize(playerId: UUID, index: Int) {
        ensureConnectionValid()
        connection!!.prepareStatement(
            "SELECT id, prize_data FROM crate_storage WHERE player_uuid = ? ORDER BY id ASC",
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.executeQuery().use { rs ->
                var shown = -1
                while (rs.next()) {
                    if (parsePrize(rs.getString("prize_data")) == null) continue
                    if (++shown == index) {
                        val id = rs.getInt("id")
                        // The delete targets the single row by its id, and the break stops after
                        // that one deletion even if later rows exist.
                        connection!!.prepareStatement("DELETE FROM crate_storage WHERE id = ?").use { del ->
                            del.setInt(1, id); del.executeUpdate()
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Removes every stored prize row for the player, including rows that fail to parse.
     */
    override fun clearStoredPrizes(playerId: UUID) {
        ensureConnectionValid()
        connection!!.prepareStatement("DELETE FROM crate_storage WHERE player_uuid = ?").use { ps ->
            ps.setString(1, playerId.toString()); ps.executeUpdate()
        }
    }

    // ── crate locations ───────────────────────────────────────────────────────

    override fun saveCrateLocation(dimension: String, pos: class_2338, crateName: String) {
        // The primary key is (x, y, z, dimension), so one position in a dimension holds one crate.
        // Saving another name at the same spot replaces the name.
        ensureConnectionValid()
        connection!!.prepareStatement("""
            INSERT INTO crate_locations (x, y, z, dimension, crate_name)
            VALUES (?, ?, ?, ?, ?)
            ON DUPLICATE KEY UPDATE crate_name = VALUES(crate_name)
            """.trimIndent()).use { ps ->
            ps.setInt(1, pos.method_10263()); ps.setInt(2, pos.method_10264()); ps.setInt(3, pos.method_10260())
            ps.setString(4, dimension); ps.setString(5, crateName.lowercase())
            ps.executeUpdate()
        }
    }

    override fun removeCrateLocation(dimension: String, pos: class_2338) {
        ensureConnectionValid()
        connection!!.prepareStatement(
            "DELETE FROM crate_locations WHERE x = ? AND y = ? AND z = ? AND dimension = ?",
        ).use { ps ->
            ps.setInt(1, pos.method_10263()); ps.setInt(2, pos.method_10264()); ps.setInt(3, pos.method_10260()); ps.setString(4, dimension)
            // A position with no row deletes nothing and raises no error.
            ps.executeUpdate()
        }
    }

    override fun getAllCrateLocations(): Map<Pair<String, class_2338>, String> {
        ensureConnectionValid()
        val map = mutableMapOf<Pair<String, class_2338>, String>()
        connection!!.createStatement().use { st ->
            st.executeQuery("SELECT x, y, z, dimension, crate_name FROM crate_locations").use { rs ->
                while (rs.next()) {
                    val dim  = rs.getString("dimension")
                    // A new class_2338 is built from the three columns, in the same x, y, z order
                    // used when saving.
                    val pos  = class_2338(rs.getInt("x"), rs.getInt("y"), rs.getInt("z"))
                    val name = rs.getString("crate_name")
                    // The key pairs the dimension string with the position, mirroring the table's
                    // primary key.
                    map[dim to pos] = name
                }
            }
        }
        return map
    }

    override fun getAllKeyUUIDsFromDb(): List<UUID> {
        ensureConnectionValid()
        val out = mutableListOf<UUID>()
        connection!!.createStatement().use { st ->
            st.executeQuery("SELECT DISTINCT player_uuid FROM virtual_keys").use { rs ->
                while (rs.next()) {
                    // A player_uuid that UUID.fromString rejects is skipped instead of failing the
                    // whole list. DISTINCT lists each player once, however many crates they hold
                    // keys for.
                    val uuid = runCatching { UUID.fromString(rs.getString(1)) }.getOrNull()
                    if (uuid != null) out.add(uuid)
                }
            }
        }
        return out
    }

    override fun getAllPrizeUUIDsFromDb(): List<UUID> {
        ensureConnectionValid()
        val out = mutableListOf<UUID>()
        connection!!.createStatement().use { st ->
            st.executeQuery("SELECT DISTINCT player_uuid FROM crate_storage").use { rs ->
                while (rs.next()) {
                    // Same rule as for key owners: unparseable ids are skipped, and each player
                    // with any prize row appears once.
                    val uuid = runCatching { UUID.fromString(rs.getString(1)) }.getOrNull()
                    if (uuid != null) out.add(uuid)
                }
            }
        }
        return out
    }

    override fun saveStats(playerId: UUID, statsJson: String) {
        ensureConnectionValid()
        connection!!.prepareStatement("""
            INSERT INTO placeholder_stats (player_uuid, stats_data)
            VALUES (?, ?)
            ON DUPLICATE KEY UPDATE stats_data = VALUES(stats_data)
            """.trimIndent()).use { ps ->
            ps.setString(1, playerId.toString())
            // The string is stored as given. This adapter does not parse or check it.
            ps.setString(2, statsJson)
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when the player has no row. Otherwise it returns the string last written by
     * saveStats.
     */
    override fun loadStats(playerId: UUID): String? {
        ensureConnectionValid()
        return connection!!.prepareStatement(
            "SELECT stats_data FROM placeholder_stats WHERE player_uuid = ?"
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.executeQuery().use { rs ->
                if (rs.next()) rs.getString(1) else null
            }
        }
    }
}
