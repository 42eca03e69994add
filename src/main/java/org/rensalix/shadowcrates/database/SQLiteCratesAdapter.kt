package org.rensalix.shadowcrates.database

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

import net.minecraft.class_2338

import org.rensalix.shadowcrates.config.CratesConfig

class SQLiteCratesAdapter : CratesDatabaseAdapter {

    /**
     * The one connection all methods share; it stays null until connect succeeds, and each data
     * method calls connect again while it is null or closed.
     */
    private var connection: Connection? = null
    /**
     * Matches runs of Unicode mark characters, which after NFD decomposition are the accents split
     * off their base letters.
     */
    private val DIACRITICS = "\\p{M}+".toRegex()
    override fun connect(): Boolean {
        return try {
            val folder = java.io.File("config/shadowcrates")
            // The database path is relative to the working directory, and the folder is made
            // before the driver opens the file inside it.
            if (!folder.exists()) folder.mkdirs()

            val url = "jdbc:sqlite:config/shadowcrates/shadowcrates.db"
            connection = DriverManager.getConnection(url)

            connection!!.createStatement().use { stmt ->
                stmt.execute("PRAGMA encoding = 'UTF-8'")
                stmt.execute("PRAGMA foreign_keys = ON")
            }
            // Tables come before the migration, because columnMissing inspects them; on a new file
            // they already have their search columns and only the indexes are added.
            initializeTables()
            migrateAddSearchColumns()

            println("[ShadowCrates] Connected to SQLite at $url")
            true
        } catch (e: SQLException) {
            println("[ShadowCrates] SQLite connection error: ${e.message}")
            runCatching { connection?.close() }
            false
        }
    }

    // Strips accents and lowercases, so lookups ignore case and diacritics
    private fun foldForSearch(input: String): String {
        // Empty input gives an empty string without normalizing.
        if (input.isEmpty()) return ""
        // Example: "Épico" decomposes into "E", a combining acute accent and "pico"; the regex
        // drops the accent and lowercasing gives "epico". Locale.ROOT keeps the result the same
        // whatever the server's default locale is.
        val decomposed = Normalizer.normalize(input, Normalizer.Form.NFD)
        return DIACRITICS.replace(decomposed, "").lowercase(Locale.ROOT)
    }
    /**
     * Returns false only when close throws. The field keeps the closed connection, so a later data
     * call reconnects.
     */
    override fun disconnect(): Boolean {
        try {
            connection?.close()
            return true
        } catch (_: SQLException) {
            return false
        }

    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves existing tables as they are, which is why older tables get
     * their search columns from migrateAddSearchColumns. virtual_keys is keyed on the exact
     * crateName, so two spellings with the same folded name can both exist; saveVirtualKey deletes
     * the other spellings. crate_locations allows one crate per dimension and block position, and
     * placeholder_stats one row per player.
     */
    private fun initializeTables() {
        connection?.createStatement()?.use { stmt ->


            stmt.execute("""
                CREATE TABLE IF NOT EXISTS virtual_keys (
                    playerId   TEXT NOT NULL,
                    crateName  TEXT NOT NULL,
                    crateName_search TEXT NOT NULL,
                    amount     INTEGER NOT NULL,
                    PRIMARY KEY (playerId, crateName)
                );
                """)


            stmt.execute("""
                CREATE TABLE IF NOT EXISTS crate_storage (
                    id        INTEGER PRIMARY KEY AUTOINCREMENT,
                    playerId  TEXT NOT NULL,
                    prize_data TEXT NOT NULL
                );
                """)


            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_crate_storage_playerId ON crate_storage(playerId);
                """)

            stmt.execute("""
                CREATE TABLE IF NOT EXISTS crate_locations (
                    dimension TEXT NOT NULL,
                    dimension_search TEXT NOT NULL,
                    x INTEGER NOT NULL,
                    y INTEGER NOT NULL,
                    z INTEGER NOT NULL,
                    crate_name TEXT NOT NULL,
                    crate_name_search TEXT NOT NULL, 
                    PRIMARY KEY (dimension, x, y, z)
                );
                """)
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS placeholder_stats (
                    playerId  TEXT PRIMARY KEY,
                    stats_data TEXT
                );
            """)
        }
    }
    /**
     * Runs every step in a single transaction: any exception rolls back all of it, including the
     * indexes, and is only printed. connect still returns true in that case. autoCommit is
     * restored in finally, so the data methods that follow commit each statement on their own.
     */
    private fun migrateAddSearchColumns() {
        connection!!.autoCommit = false
        try {
            // SQLite adds a NOT NULL column only when it has a non-null default, so '' is the
            // default and the UPDATE then fills in real values.
            if (columnMissing("virtual_keys", "crateName_search")) {
                connection!!.createStatement().use {
                    it.execute("""ALTER TABLE virtual_keys ADD COLUMN crateName_search TEXT NOT NULL DEFAULT ''""")
                }
                connection!!.createStatement().use {
                    // Backfills existing rows with an SQL version of foldForSearch. SQLite's built-in
                    // LOWER folds only ASCII letters, so the listed accented letters are mapped to
                    // plain ones first. Letters not in the list keep their accents.
                    it.execute("""
UPDATE virtual_keys
SET crateName_search = LOWER(
    REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(
        REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(
        REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(
        crateName,
        'Á','A'),'É','E'),'Í','I'),'Ó','O'),'Ú','U'),
        'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'),
        'Ñ','N'),'ñ','n'),'Ü','U'),'ü','u'),'Ã‘','N')
)""".trimIndent())
                }
            }
            // Only dimension_search is checked, and both search columns are added when it is
            // missing.
            if (columnMissing("crate_locations", "dimension_search")) {
                connection!!.createStatement().use {
                    it.execute("""ALTER TABLE crate_locations ADD COLUMN dimension_search TEXT NOT NULL DEFAULT ''""")
                }
                connection!!.createStatement().use {
                    it.execute("""ALTER TABLE crate_locations ADD COLUMN crate_name_search TEXT NOT NULL DEFAULT ''""")
                }


                connection!!.createStatement().use {
                    // dimension_search gets plain LOWER without the accent mapping;
                    // crate_name_search gets the same mapping used for virtual_keys.
                    it.execute("""
UPDATE crate_locations
SET dimension_search = LOWER(dimension),
    crate_name_search = LOWER(
        REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(
            REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(
            REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(
            crate_name,
            'Á','A'),'É','E'),'Í','I'),'Ó','O'),'Ú','U'),
            'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'),
            'Ñ','N'),'ñ','n'),'Ü','U'),'ü','u'),'Ã‘','N')
    )""".trimIndent())
                }
            }
            // The search indexes come after the migration, so a table from an older version has
            // its search columns by then.
            connection!!.createStatement().use {
                // The playerId + crateName_search index serves the lookups in saveVirtualKey,
                // getVirtualKeyCount and clearVirtualKeys.
                it.execute("CREATE INDEX IF NOT EXISTS idx_vk_pid_search ON virtual_keys(playerId, crateName_search);")
                it.execute("CREATE INDEX IF NOT EXISTS idx_cl_dim_search ON crate_locations(dimension_search);")
                it.execute("CREATE INDEX IF NOT EXISTS idx_cl_name_search ON crate_locations(crate_name_search);")
            }
            connection!!.commit()
        } catch (e: Exception) {
            connection!!.rollback()
            println("[ShadowCrates] SQLite migrateAddSearchColumns error: ${e.message}")
        } finally {
            connection!!.autoCommit = true
        }
    }

    /**
     * Stores amount as the new count; it does not add to the old one. Example: a row "Épico" holds
     * 3, and saving "epico" with 5 first deletes the "Épico" row (same folded "epico", different
     * exact name), then inserts "epico" with 5. Saving the exact stored name again takes the ON
     * CONFLICT path and only updates amount and the folded column.
     */
    override fun saveVirtualKey(playerId: UUID, crateName: String, amount: Int) {
        // If connect fails and leaves the field null, the ?. calls below skip their work without
        // an error.
        if (connection == null || connection!!.isClosed) connect()
        // A row under another spelling of the same folded name is replaced, so one row holds the
        // count that getVirtualKeyCount reads.
        connection?.prepareStatement("DELETE FROM virtual_keys WHERE playerId = ? AND crateName_search = ? AND crateName <> ?")?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, foldForSearch(crateName))
            stmt.setString(3, crateName)
            stmt.executeUpdate()
        }
        connection?.prepareStatement("""
        INSERT INTO virtual_keys (playerId, crateName, crateName_search, amount) 
        VALUES (?, ?, ?, ?) 
        ON CONFLICT(playerId, crateName) DO UPDATE SET 
            amount = excluded.amount,
            crateName_search = excluded.crateName_search
        """
        )?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, crateName)
            stmt.setString(3, foldForSearch(crateName))
            stmt.setInt(4, amount)
            stmt.executeUpdate()
        }
    }

    /**
     * Returns 0 when the player has no row under that folded name or when there is no connection.
     */
    override fun getVirtualKeyCount(playerId: UUID, crateName: String): Int {
        if (connection == null || connection!!.isClosed) connect()

        // Matches on the folded name, so "Épico" and "epico" find the same row; saveVirtualKey
        // keeps one row per folded name.
        connection?.prepareStatement("SELECT amount FROM virtual_keys WHERE playerId = ? AND crateName_search = ?")?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, foldForSearch(crateName))
            stmt.executeQuery().use { rs ->
                return if (rs.next()) rs.getInt("amount") else 0
            }
        }
        return 0
    }

    /**
     * Deletes every row whose folded name matches, whatever its spelling.
     */
    override fun clearVirtualKeys(playerId: UUID, crateName: String) {
        if (connection == null || connection!!.isClosed) connect()

        connection?.prepareStatement("DELETE FROM virtual_keys WHERE playerId = ? AND crateName_search = ?")?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, foldForSearch(crateName))
            stmt.executeUpdate()
        }
    }

    /**
     * Map keys are the crate names as stored, not folded; a player with no rows gets an empty map.
     */
    override fun getAllVirtualKeys(playerId: UUID): MutableMap<String, Int> {
        if (connection == null || connection!!.isClosed) connect()
        val keysMap = mutableMapOf<String, Int>()
        connection?.prepareStatement("SELECT crateName, amount FROM virtual_keys WHERE playerId = ?")?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    val name = rs.getString("crateName")
                    val amount = rs.getInt("amount")
                    keysMap[name] = amount
                }
            }
        }
        return keysMap
    }

    /**
     * Each call inserts a new row, so saving the same prize twice stores it twice.
     */
    override fun saveStoredPrize(playerId: UUID, prize: CratesConfig.CratePrize) {
        if (connection == null || connection!!.isClosed) connect()
        val jsonData = CratesConfig.gson.toJson(prize)

        connection?.prepareStatement("INSERT INTO crate_storage (playerId, prize_data) VALUES (?, ?)")?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, jsonData)
            stmt.executeUpdate()
        }
    }

    /**
     * Each row's JSON is parsed back into a CratePrize with the same gson instance that
     * saveStoredPrize uses. The list order is the order the query returns rows in, and
     * removeStoredPrize's index refers to it.
     */
    override fun getStoredPrizes(playerId: UUID): List<CratesConfig.CratePrize> {
        if (connection == null || connection!!.isClosed) connect()
        val list = mutableListOf<CratesConfig.CratePrize>()

        connection?.prepareStatement("SELECT prize_data FROM crate_storage WHERE playerId = ?")?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    val jsonData = rs.getString("prize_data")
                    list.add(CratesConfig.gson.fromJson(jsonData, CratesConfig.CratePrize::class.java))
                }
            }
        }
        return list
    }

    /**
     * An index outside the list returns without touching the database. The chosen prize is
     * serialized again and matched against the stored text, and only the first matching id is
     * deleted. Example: prizes [A, B, A] with index 2 re-serialize A, and one of the two A rows is
     * removed.
     */
    override fun removeStoredPrize(playerId: UUID, index: Int) {
        val allPrizes = getStoredPrizes(playerId)
        if (index !in allPrizes.indices) return

        val jsonToRemove = CratesConfig.gson.toJson(allPrizes[index])

        // getStoredPrizes has already reconnected if needed; this check covers the statement
        // below.
        if (connection == null || connection!!.isClosed) connect()

        connection?.prepareStatement("SELECT id FROM crate_storage WHERE playerId = ? AND prize_data = ?")?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, jsonToRemove)
            stmt.executeQuery().use { rs ->
                if (rs.next()) {
                    val idToDelete = rs.getInt("id")
                    // The delete runs while the select's result set is still open, on the same
                    // connection.
                    connection?.prepareStatement("DELETE FROM crate_storage WHERE id = ?")?.use { deleteStmt ->
                        deleteStmt.setInt(1, idToDelete)
                        deleteStmt.executeUpdate()
                    }
                }
            }
        }
    }

    override fun clearStoredPrizes(playerId: UUID) {
        if (connection == null || connection!!.isClosed) connect()

        connection?.prepareStatement("DELETE FROM crate_storage WHERE playerId = ?")?.use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.executeUpdate()
        }
    }

    /**
     * Inserts the crate name, or replaces the name already at that dimension and position, and
     * rewrites both folded columns.
     */
    override fun saveCrateLocation(dimension: String, pos: class_2338, crateName: String) {
        if (connection == null || connection!!.isClosed) connect()
        connection?.prepareStatement("""
        INSERT INTO crate_locations (dimension, dimension_search, x, y, z, crate_name, crate_name_search) 
        VALUES (?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(dimension, x, y, z) DO UPDATE SET 
            crate_name = excluded.crate_name,
            crate_name_search = excluded.crate_name_search,
            dimension_search = excluded.dimension_search
        """)?.use { stmt ->
            stmt.setString(1, dimension)
            stmt.setString(2, foldForSearch(dimension))
            // method_10263, method_10264 and method_10260 fill the x, y and z columns in that
            // order, and removeCrateLocation and getAllCrateLocations use the same order.
            stmt.setInt(3, pos.method_10263())
            stmt.setInt(4, pos.method_10264())
            stmt.setInt(5, pos.method_10260())


            stmt.setString(6, crateName)
            stmt.setString(7, foldForSearch(crateName))

            stmt.executeUpdate()
        }
    }
    /**
     * Matches the exact dimension string and coordinates, not the folded columns.
     */
    override fun removeCrateLocation(dimension: String, pos: class_2338) {
        if (connection == null || connection!!.isClosed) connect()
        connection?.prepareStatement("DELETE FROM crate_locations WHERE dimension = ? AND x = ? AND y = ? AND z = ?")?.use { stmt ->
            stmt.setString(1, dimension)
            stmt.setInt(2, pos.method_10263())
            stmt.setInt(3, pos.method_10264())
            stmt.setInt(4, pos.method_10260())
            stmt.executeUpdate()
        }
    }

    override fun getAllCrateLocations(): MutableMap<Pair<String, class_2338>, String> {

        if (connection == null || connection!!.isClosed) {
            connect()
        }

        val locations = mutableMapOf<Pair<String, class_2338>, String>()

        connection?.prepareStatement("SELECT dimension, x, y, z, crate_name FROM crate_locations")?.use { stmt ->
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    val dim = rs.getString("dimension")
                    // Each row is rebuilt into a class_2338 from its three columns and paired with
                    // the dimension as the map key.
                    val pos = class_2338(rs.getInt("x"), rs.getInt("y"), rs.getInt("z"))
                    val crate = rs.getString("crate_name")

                    locations[Pair(dim, pos)] = crate
                }
            }
        }

        return locations
    }

    /**
     * Rows whose playerId does not parse as a UUID are skipped without notice.
     */
    override fun getAllKeyUUIDsFromDb(): List<UUID> {
        val uuids = mutableListOf<UUID>()
        if (connection == null || connection!!.isClosed) connect()
        connection?.prepareStatement("SELECT DISTINCT playerId FROM virtual_keys")?.use { stmt ->
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    try {
                        uuids.add(UUID.fromString(rs.getString("playerId")))
                    } catch (_: Exception) { }
                }
            }
        }
        return uuids
    }

    /**
     * Same as getAllKeyUUIDsFromDb, but over players who have stored prizes.
     */
    override fun getAllPrizeUUIDsFromDb(): List<UUID> {
        val uuids = mutableListOf<UUID>()
        if (connection == null || connection!!.isClosed) connect()
        connection?.prepareStatement("SELECT DISTINCT playerId FROM crate_storage")?.use { stmt ->
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    try {
                        uuids.add(UUID.fromString(rs.getString("playerId")))
                    } catch (_: Exception) { }
                }
            }
        }
        return uuids
    }

    /**
     * The table is created again here with IF NOT EXISTS, which does nothing when it already
     * exists. Unlike the key and prize methods this uses !!, so a reconnect that leaves the field
     * null throws instead of skipping.
     */
    override fun saveStats(playerId: UUID, statsJson: String) {
        if (connection == null || connection!!.isClosed) connect()

        connection!!.createStatement().use { it.execute("""
        CREATE TABLE IF NOT EXISTS placeholder_stats (
            playerId TEXT PRIMARY KEY,
            stats_data TEXT
        )
        """) }

        connection!!.prepareStatement("""
        INSERT INTO placeholder_stats (playerId, stats_data)
        VALUES (?, ?)
        ON CONFLICT(playerId) DO UPDATE SET stats_data = excluded.stats_data
        """
        ).use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.setString(2, statsJson)
            stmt.executeUpdate()
        }
    }

    /**
     * Returns null when the player has no stats row; like saveStats it uses !! on the connection.
     */
    override fun loadStats(playerId: UUID): String? {
        if (connection == null || connection!!.isClosed) connect()
        connection!!.prepareStatement("SELECT stats_data FROM placeholder_stats WHERE playerId = ?").use { stmt ->
            stmt.setString(1, playerId.toString())
            stmt.executeQuery().use { rs -> return if (rs.next()) rs.getString("stats_data") else null }
        }
    }
    private fun columnMissing(table: String, col: String): Boolean {
        connection!!.prepareStatement("PRAGMA table_info($table)").use { ps ->
            ps.executeQuery().use { rs -> while (rs.next())
                if (rs.getString("name").equals(col, true)) return false }
        }; return true
    }
}
