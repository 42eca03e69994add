/*
 * Keeps each player's unclaimed crate prizes, either through the database adapter when the
 * database is in use or in one JSON file per UUID. Every public method checks isUsingDatabase and
 * takes one of two paths. The file path reads the whole list, changes it and writes it all back.
 * Each change is logged with the player's name, or the UUID when none is given, and the resulting
 * prize count.
 */
package org.rensalix.shadowcrates.manager

import com.google.gson.reflect.TypeToken
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.database.CratesDatabaseAdapter
import org.rensalix.shadowcrates.database.CratesDatabaseManager
import java.io.File
import java.nio.file.Paths
import java.util.UUID

object CrateStorageManager {

    /**
     * The path is relative, so it resolves against the process working directory.
     */
    private val dataFolder: File = Paths.get("config", "shadowcrates", "data", "item_storage").toFile()

    private fun getStorageFile(uuid: UUID): File {
        // Runs on every lookup so that a later write never fails for a missing folder; its result
        // is ignored.
        dataFolder.mkdirs()
        return File(dataFolder, "$uuid.json")
    }

    private fun loadData(uuid: UUID, forSave: Boolean = false): MutableList<CratesConfig.CratePrize> {
        val file = getStorageFile(uuid)
        if (!file.exists()) return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<CratesConfig.CratePrize>>() {}.type
            // Gson returns null for an empty file; that, and any read or parse error, yields an
            // empty list. A caller that saves what it loaded gets the read error instead, so the
            // stored prizes are not replaced.
            CratesConfig.gson.fromJson<MutableList<CratesConfig.CratePrize>>(file.readText(), type) ?: mutableListOf()
        } catch (e: Exception) {
            if (forSave) throw e
            mutableListOf()
        }
    }

    private fun saveData(uuid: UUID, data: MutableList<CratesConfig.CratePrize>) {
        val file = getStorageFile(uuid)
        // Replaces the whole file with the full list, so the list passed in must already hold
        // every stored prize.
        file.writeText(CratesConfig.gson.toJson(data))
    }

    fun savePrize(uuid: UUID, prize: CratesConfig.CratePrize, playerName: String? = null) {
        val name = playerName ?: uuid.toString()
        if (CratesDatabaseManager.isUsingDatabase) {
            CratesDatabaseManager.getAdapter()?.saveStoredPrize(uuid, prize)
            // The count is queried again after saving; it falls back to 0 when no adapter is
            // available.
            val count = CratesDatabaseManager.getAdapter()?.getStoredPrizes(uuid)?.size ?: 0
            CrateLogManager.logStorageAdd(name, with(CrateLogManager) { prize.logLabel() }, count)
        } else {
            // A read error here propagates to the caller before anything is written or logged.
            val data = loadData(uuid, forSave = true)
            data.add(prize)
            saveData(uuid, data)
            CrateLogManager.logStorageAdd(name, with(CrateLogManager) { prize.logLabel() }, data.size)
        }
    }

    fun getStoredPrizes(uuid: UUID): List<CratesConfig.CratePrize> {
        if (CratesDatabaseManager.isUsingDatabase) {
            return CratesDatabaseManager.getAdapter()?.getStoredPrizes(uuid) ?: emptyList()
        }
        return loadData(uuid)
    }

    fun removePrize(uuid: UUID, index: Int, playerName: String? = null) {
        val name = playerName ?: uuid.toString()
        if (CratesDatabaseManager.isUsingDatabase) {
            val adapter = CratesDatabaseManager.getAdapter() ?: return
            val prizes = adapter.getStoredPrizes(uuid)
            // An out-of-range index returns silently: with 3 prizes, index 3 or -1 changes and
            // logs nothing.
            if (index < 0 || index >= prizes.size) return
            val removed = prizes[index]
            CratesDatabaseManager.getAdapter()?.removeStoredPrize(uuid, index)
            // The remaining count comes from the earlier snapshot; 3 prizes before removal logs 2.
            CrateLogManager.logStorageClaim(name, with(CrateLogManager) { removed.logLabel() }, prizes.size - 1)
        } else {
            // Loaded without forSave, so an unreadable file yields an empty list and the bounds
            // check returns before any write.
            val data = loadData(uuid)
            if (index < 0 || index >= data.size) return
            val removed = data[index]
            data.removeAt(index)
            saveData(uuid, data)
            CrateLogManager.logStorageClaim(name, with(CrateLogManager) { removed.logLabel() }, data.size)
        }
    }

    fun clearAll(uuid: UUID, playerName: String? = null) {
        val name = playerName ?: uuid.toString()
        if (CratesDatabaseManager.isUsingDatabase) {
            val adapter = CratesDatabaseManager.getAdapter() ?: return
            val count = adapter.getStoredPrizes(uuid).size
            adapter.clearStoredPrizes(uuid)
            if (count > 0) CrateLogManager.logStorageClear(name, count)
        } else {
            val file = getStorageFile(uuid)
            // The count is taken before deleting, so the log reports how many prizes were cleared;
            // an unreadable file counts as 0 and is deleted without a log entry.
            val count = if (file.exists()) loadData(uuid).size else 0
            if (file.exists()) file.delete()
            if (count > 0) CrateLogManager.logStorageClear(name, count)
        }
    }
}
