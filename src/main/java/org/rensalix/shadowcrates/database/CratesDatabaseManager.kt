/*
 * Picks and connects one storage adapter from the database config and exposes it only while the
 * connection is live. When the adapter is null, callers fall back to JSON files. The manager
 * records the type and enabled flag it last applied. On reinitialize it compares these with the
 * current config. On a change, or when forced, it backs up, shuts down, initializes again,
 * restores the backup, and then deletes the previous storage's local files.
 */
package org.rensalix.shadowcrates.database

import java.io.File

import org.rensalix.shadowcrates.backup.BackupManager
import org.rensalix.shadowcrates.config.CratesConfig

object CratesDatabaseManager {

    /**
     * This is set by initialize and cleared on a failed connect or on shutdown.
     */
    private var activeAdapter: CratesDatabaseAdapter? = null
    /**
     * This is true only after connect() succeeded, and it gates getAdapter.
     */
    private var databaseAvailable = false
    /**
     * These hold the config state from the last initialize, compared by reinitialize.
     */
    private var lastType: String? = null
    private var lastEnabled: Boolean = false

    fun initialize(): Boolean {
        val config = CratesConfig.config.database

        // The state is recorded before the enabled check, so a disabled config is remembered too.
        lastType = config.type.lowercase()
        lastEnabled = config.enabled

        if (!lastEnabled) {
            println("[ShadowCrates] Database usage disabled in config. Using JSON storage.")
            return false
        }

        println("[ShadowCrates] Initializing database of type: ${config.type}")

        // The type is lowercased, so "SQLite" also selects the SQLite adapter. An unknown type
        // leaves a null adapter, which is then treated as a failed connection.
        activeAdapter = when (lastType) {
            "sqlite" -> SQLiteCratesAdapter()
            "mysql" -> MySQLCratesAdapter(config)
            "mariadb" -> MariaDBCratesAdapter(config)
            "mongodb" -> MongoCratesAdapter(config)
            else -> {
                println("[ShadowCrates] ❌ Unsupported database type: ${config.type}")
                null
            }
        }

        // A null adapter counts as not connected.
        val connected = activeAdapter?.connect() ?: false
        if (!connected) {
            println("[ShadowCrates] ❌ Failed to connect to database: ${config.type}")
            println("[ShadowCrates] ✅ Fallback activated. Using local JSON storage.")
            activeAdapter = null
            databaseAvailable = false
        } else {
            println("[ShadowCrates] ✅ Connected to ${config.type} database.")
            databaseAvailable = true
        }

        return databaseAvailable
    }

    fun reinitialize(force: Boolean = false): Boolean {
        val config = CratesConfig.config.database
        val currentType = config.type.lowercase()
        val currentEnabled = config.enabled

        val typeChanged = currentType != lastType
        val enabledChanged = currentEnabled != lastEnabled
        // With force set, storage is rebuilt even when the config is unchanged.
        val shouldReinit = force || typeChanged || enabledChanged

        // With no change, storage is left untouched and the current availability is returned.
        if (!shouldReinit) return databaseAvailable

        // For example, enabled with "mysql" gives "mysql", and disabled with any type gives
        // "json".
        val previousStorage = describeStorage(lastEnabled, lastType)
        val newStorage = describeStorage(currentEnabled, currentType)

        println("[ShadowCrates] 🔄 Detected storage type change ($previousStorage → $newStorage)")

        println("[ShadowCrates] 💾 Creating backup before switching storage...")
        // The backup runs while the old adapter is still active, before shutdown clears it.
        BackupManager.createBackupNow()

        shutdown()
        // The return value is not used here; databaseAvailable carries the result.
        initialize()

        println("[ShadowCrates] ♻ Restoring backup data to new storage...")
        BackupManager.restoreLatestBackup()

        // The old storage is the new one when nothing changed or a failed connect fell back to
        // JSON; keep the restored data
        if (previousStorage != describeStorage(databaseAvailable, currentType)) {
            println("[ShadowCrates] 🧹 Cleaning old storage...")
            cleanOldStorage(previousStorage)
        }

        return databaseAvailable
    }

    /**
     * The result is "unknown" only when enabled with a null type.
     */
    private fun describeStorage(enabled: Boolean, type: String?): String =
        if (!enabled) "json" else type ?: "unknown"

    fun getAdapter(): CratesDatabaseAdapter? =
        if (databaseAvailable) activeAdapter else null

    /**
     * The JvmName keeps this getter from clashing with getAdapter() in JVM signatures.
     */
    val adapter: CratesDatabaseAdapter?
        @JvmName("adapterOrNull") get() = getAdapter()

    val isUsingDatabase: Boolean get() = databaseAvailable

    /**
     * With no adapter, this only resets the availability flag.
     */
    fun shutdown() {
        activeAdapter?.disconnect()
        activeAdapter = null
        databaseAvailable = false
        println("[ShadowCrates] Database connection closed.")
    }

    /**
     * Only "json" and "sqlite" have local files to delete, and other types delete nothing. The
     * paths are relative to the working directory.
     */
    private fun cleanOldStorage(type: String) {
        if (type == "json") {
            File("config/shadowcrates/data/keys_storage").deleteRecursively()
            File("config/shadowcrates/data/item_storage").deleteRecursively()
            File("config/shadowcrates/data/crate_locations.json").delete()
            File("config/shadowcrates/data/stats").deleteRecursively()
        } else if (type == "sqlite") {
            File("config/shadowcrates/shadowcrates.db").delete()
        }
    }
}
