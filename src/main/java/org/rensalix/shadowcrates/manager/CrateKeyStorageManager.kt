/*
 * Keeps each player's virtual crate key counts, either through CratesDatabaseManager's adapter
 * when isUsingDatabase is true or in one JSON map per player UUID on disk. Every public method
 * checks the database flag first and uses the adapter alone in that branch. The file branch loads
 * the whole map, changes one entry keyed by the lowercased crate name, and writes the whole map
 * back. Key changes are then reported to CrateLogManager.logKeyChange.
 */
package org.rensalix.shadowcrates.manager

import com.google.gson.reflect.TypeToken
import java.io.File
import java.nio.file.Paths
import java.util.UUID

import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.database.CratesDatabaseManager

object CrateKeyStorageManager {
    /**
     * A relative path, so it resolves against the process working directory rather than against
     * the Fabric config directory used by the log manager.
     */
    private val storageFolder = Paths.get("config", "shadowcrates", "data", "keys_storage").toFile()

    /**
     * Creates the folder on every call, so a first save for a new player does not fail on a
     * missing directory.
     */
    private fun getStorageFile(uuid: UUID): File {
        storageFolder.mkdirs()
        return File(storageFolder, "$uuid.json")
    }

    private fun loadData(uuid: UUID, forSave: Boolean = false): MutableMap<String, Int> {
        val file = getStorageFile(uuid)
        // A missing file, unreadable JSON or a JSON null all give an empty map. A caller that saves
        // what it loaded gets the read error instead, so the stored keys are not replaced.
        if (!file.exists()) return mutableMapOf()

        return try {
            // The anonymous TypeToken subclass keeps the generic map type so that Gson builds a
            // map of String to Int.
            val type = object : TypeToken<MutableMap<String, Int>>() {}.type
            CratesConfig.gson.fromJson(file.readText(), type) ?: mutableMapOf()
        } catch (e: Exception) {
            if (forSave) throw e
            mutableMapOf()
        }
    }

    /**
     * Replaces the whole file with the given map, so callers must pass back everything they
     * loaded, not only the changed entry.
     */
    private fun saveData(uuid: UUID, data: MutableMap<String, Int>) {
        val file = getStorageFile(uuid)
        file.writeText(CratesConfig.gson.toJson(data))
    }

    /**
     * Adds amount to the current count, for example 3 stored plus 2 saves and logs 5; a negative
     * amount lowers the count and nothing clamps it.
     */
    fun addVirtualKey(playerUUID: UUID, crateName: String, amount: Int, playerName: String? = null) {
        if (CratesDatabaseManager.isUsingDatabase) {
            val current = CratesDatabaseManager.adapter?.getVirtualKeyCount(playerUUID, crateName) ?: 0
            CratesDatabaseManager.adapter?.saveVirtualKey(playerUUID, crateName, current + amount)
            CrateLogManager.logKeyChange("ADD", playerName ?: playerUUID.toString(), crateName, amount, current + amount)
            return
        }
        // With forSave set, a corrupt file throws here instead of being overwritten by a map
        // holding only this crate.
        val data = loadData(playerUUID, forSave = true)
        // File entries are lowercased, so "Gold" and "gold" share one count.
        val key = crateName.lowercase()
        data[key] = data.getOrDefault(key, 0) + amount
        saveData(playerUUID, data)
        val newTotal = if (CratesDatabaseManager.isUsingDatabase)
            CratesDatabaseManager.adapter?.getVirtualKeyCount(playerUUID, crateName) ?: 0
        else data[key]!!
        CrateLogManager.logKeyChange("ADD", playerName ?: playerUUID.toString(), crateName, amount, newTotal)
    }

    /**
     * Returns false and changes nothing when the count is zero or less, or when the adapter is
     * null; otherwise it takes exactly one key.
     */
    fun consumeKey(playerUUID: UUID, crateName: String, playerName: String? = null): Boolean {
        if (CratesDatabaseManager.isUsingDatabase) {
            val adapter = CratesDatabaseManager.adapter ?: return false
            val count = adapter.getVirtualKeyCount(playerUUID, crateName)
            if (count <= 0) return false
            adapter.saveVirtualKey(playerUUID, crateName, count - 1)
            CrateLogManager.logKeyChange("CONSUME", playerName ?: playerUUID.toString(), crateName, -1, count - 1)
            return true
        }
        // An unreadable file reads as empty, so the count is 0 and the method returns false before
        // anything is written.
        val data = loadData(playerUUID)
        val key = crateName.lowercase()
        val count = data.getOrDefault(key, 0)
        if (count <= 0) return false
        // A last key removes the entry instead of storing 0, so the file keeps no zero counts from
        // consuming.
        if (count == 1) data.remove(key) else data[key] = count - 1
        saveData(playerUUID, data)
        val newCount = if (CratesDatabaseManager.isUsingDatabase) {
            CratesDatabaseManager.adapter?.getVirtualKeyCount(playerUUID, crateName) ?: 0
        } else {
            data[key] ?: 0
        }

        CrateLogManager.logKeyChange("CONSUME", playerName ?: playerUUID.toString(), crateName, -1, newCount)
        return true
    }

    fun getKeyCount(playerUUID: UUID, crateName: String): Int = if (CratesDatabaseManager.isUsingDatabase)
        CratesDatabaseManager.adapter?.getVirtualKeyCount(playerUUID, crateName) ?: 0
    else
        loadData(playerUUID).getOrDefault(crateName.lowercase(), 0)

    /**
     * In the file branch this returns the loaded map itself, with lowercased crate names as keys.
     */
    fun getAll(playerUUID: UUID): Map<String, Int> = if (CratesDatabaseManager.isUsingDatabase)
        CratesDatabaseManager.adapter?.getAllVirtualKeys(playerUUID) ?: emptyMap()
    else
        loadData(playerUUID)


    /**
     * Removes the whole count for the crate and logs it as a negative diff, for example 4 keys
     * logs -4 with 0 remaining; it does nothing when the count is 0 or less.
     */
    fun clearKey(playerUUID: UUID, crateName: String, playerName: String? = null) {
        if (CratesDatabaseManager.isUsingDatabase) {
            val adapter = CratesDatabaseManager.adapter ?: return
            val oldAmount = adapter.getVirtualKeyCount(playerUUID, crateName)
            if (oldAmount <= 0) return
            adapter.clearVirtualKeys(playerUUID, crateName)
            CrateLogManager.logKeyChange("CLEAR", playerName ?: playerUUID.toString(), crateName,
                -oldAmount, 0)
            return
        }
        val data = loadData(playerUUID)
        val key = crateName.lowercase()
        val oldAmount = data.getOrDefault(key, 0)
        if (oldAmount <= 0) return
        data.remove(key)
        saveData(playerUUID, data)
        CrateLogManager.logKeyChange("CLEAR", playerName ?: playerUUID.toString(), crateName,
            -oldAmount, 0)
    }
}
