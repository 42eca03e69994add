/*
 * Snapshots and restores the crate plugin's player data (virtual keys, stored prizes, stats and
 * crate locations) into timestamped folders under config/shadowcrates/backups. When
 * CratesDatabaseManager reports a database in use, data is read through its adapter and written as
 * one JSON file per player UUID, and restore writes those files back through the same adapter.
 * Otherwise the data folders and the locations file are copied as they are with copyFolder. Both
 * modes use the same folder names inside a backup, and restore always picks the newest backup
 * folder by name.
 */
package org.rensalix.shadowcrates.backup

import com.google.gson.reflect.TypeToken
import net.minecraft.class_2338
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.database.CratesDatabaseManager
import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

object BackupManager {

    private val backupRoot = File("config/shadowcrates/backups")
    /**
     * Fields are zero-padded and run from largest to smallest, so sorting folder names as strings
     * also sorts them by time, which restoreLatestBackup relies on. Two backups within the same
     * second share one folder, and the second overwrites the first.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")

    fun createBackupNow() {
        val timestamp = dateFormat.format(Date())
        val backupFolder = File(backupRoot, "backup-$timestamp")

        val keyStorageSource = File("config/shadowcrates/data/keys_storage")
        val itemStorageSource = File("config/shadowcrates/data/item_storage")
        val crateLocationsSource = File("config/shadowcrates/data/crate_locations.json")
        val statsSource = File("config/shadowcrates/data/stats")

        val keyStorageBackup = File(backupFolder, "keys_storage")
        val itemStorageBackup = File(backupFolder, "item_storage")
        val crateLocationsBackup = File(backupFolder, "crate_locations.json")
        val statsBackup = File(backupFolder, "stats")

        // Created up front because the crate_locations.json copy below needs its parent folder to
        // exist already.
        backupFolder.mkdirs()

        if (CratesDatabaseManager.isUsingDatabase) {
            exportVirtualKeysToFolder(keyStorageBackup)
            exportItemStorageToFolder(itemStorageBackup)
            exportStatsToFolder(statsBackup)
        } else {
            copyFolder(keyStorageSource.toPath(), keyStorageBackup.toPath())
            copyFolder(itemStorageSource.toPath(), itemStorageBackup.toPath())
            copyFolder(statsSource.toPath(), statsBackup.toPath())
        }

        // In file mode the locations file is copied only if it exists, so a backup can lack it;
        // restore checks for it before reading.
        if (CratesDatabaseManager.isUsingDatabase) {
            exportCrateLocationsToFile(crateLocationsBackup)
        } else if (crateLocationsSource.exists()) {
            Files.copy(crateLocationsSource.toPath(), crateLocationsBackup.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }

        println("[ShadowCrates] ✅ Backup created: ${backupFolder.name}")
    }

    fun restoreLatestBackup() {
        // Only directories named with the backup- prefix count, sorted newest first by their
        // timestamp suffix. If the folder is missing, listFiles returns null, which is handled as
        // no backups.
        val backups = backupRoot.listFiles()?.filter { it.isDirectory && it.name.startsWith("backup-") }?.sortedByDescending { it.name }
        if (backups.isNullOrEmpty()) {
            println("[ShadowCrates] ❌ No backups found to restore.")
            // Logs and then throws, so the caller must handle the failure.
            throw IllegalStateException("No backups found to restore")
        }

        val latest = backups.first()
        println("[ShadowCrates] 🔁 Restoring backup from: ${latest.name}")

        val keyStorage = File(latest, "keys_storage")
        val itemStorage = File(latest, "item_storage")
        val crateLocations = File(latest, "crate_locations.json")
        val statsFolder = File(latest, "stats")

        // Writes only what the backup files contain. Keys are saved per crate without clearing, so
        // crates absent from a player's file keep their current values. Players with no file are
        // not touched.
        if (CratesDatabaseManager.isUsingDatabase) {
            importVirtualKeysFromFolder(keyStorage)
            importItemStorageFromFolder(itemStorage)
            importStatsFromFolder(statsFolder)
            if (crateLocations.exists()) {
                importCrateLocationsFromFile(crateLocations)
            }
        } else {
            // Files are overwritten in place, but live files that are not in the backup remain.
            copyFolder(keyStorage.toPath(), File("config/shadowcrates/data/keys_storage").toPath())
            copyFolder(itemStorage.toPath(), File("config/shadowcrates/data/item_storage").toPath())
            copyFolder(statsFolder.toPath(), File("config/shadowcrates/data/stats").toPath())
            if (crateLocations.exists()) {
                Files.copy(crateLocations.toPath(), File("config/shadowcrates/data/crate_locations.json").toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        println("[ShadowCrates] ✅ Backup restored successfully!")
    }

    private fun copyFolder(source: Path, target: Path) {
        // A missing source copies nothing and leaves the target as it was.
        if (!Files.exists(source)) return
        // Files.walk visits a directory before its contents, so each target directory is created
        // before files are copied into it. A failed copy throws, so the backup or restore fails.
        Files.walk(source).use { it.forEach { path ->
            val relative = source.relativize(path)
            // For example, source/a/b.json relativizes to a/b.json and lands at target/a/b.json;
            // the source root itself relativizes to an empty path, so the target folder is
            // created.
            val dest = target.resolve(relative)
            try {
                if (Files.isDirectory(path)) {
                    Files.createDirectories(dest)
                } else {
                    Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING)
                }
            } catch (e: IOException) { throw UncheckedIOException(e) }
        } }
    }

    // Virtual Keys → Folder
    private fun exportVirtualKeysToFolder(folder: File) {
        // Runs before the adapter check, so an empty folder still exists when there is no adapter.
        folder.mkdirs()
        val adapter = CratesDatabaseManager.adapter ?: return
        // The UUIDs are the union of key owners and prize owners, so a player with only prizes
        // still gets a key file holding whatever the adapter returns.
        val allPlayers = getAllPlayerUUIDs()
        for (uuid in allPlayers) {
            // Lowercased as the file store keeps them, since SQLite keeps the crate id's spelling.
            val keys = adapter.getAllVirtualKeys(uuid).mapKeys { it.key.lowercase() }
            val file = File(folder, "$uuid.json")
            file.writeText(CratesConfig.gson.toJson(keys))
        }
    }

    // Folder → Virtual
    private fun importVirtualKeysFromFolder(folder: File) {
        val adapter = CratesDatabaseManager.adapter ?: return
        folder.listFiles()?.filter { it.name.endsWith(".json") }?.forEach { file ->
            val uuid = UUID.fromString(file.nameWithoutExtension)
            // The TypeToken keeps the generic type, so Gson builds a Map<String, Int> and not a
            // raw map.
            val data: Map<String, Int> = CratesConfig.gson.fromJson(file.readText(), object : TypeToken<Map<String, Int>>() {}.type)
            data.forEach { (crate, amount) ->
                adapter.saveVirtualKey(uuid, crate, amount)
            }
        }
    }

    // Virtual → Folder
    private fun exportItemStorageToFolder(folder: File) {
        folder.mkdirs()
        val adapter = CratesDatabaseManager.adapter ?: return
        val allPlayers = getAllPlayerUUIDs()
        for (uuid in allPlayers) {
            val items = adapter.getStoredPrizes(uuid)
            val file = File(folder, "$uuid.json")
            file.writeText(CratesConfig.gson.toJson(items))
        }
    }

    // Folder → Virtual
    private fun importItemStorageFromFolder(folder: File) {
        val adapter = CratesDatabaseManager.adapter ?: return
        folder.listFiles()?.filter { it.name.endsWith(".json") }?.forEach { file ->
            val uuid = UUID.fromString(file.nameWithoutExtension)
            val prizes: List<CratesConfig.CratePrize> = CratesConfig.gson.fromJson(file.readText(), object : TypeToken<List<CratesConfig.CratePrize>>() {}.type)

            // Clearing first makes the file replace the player's stored prizes rather than add to
            // them.
            adapter.clearStoredPrizes(uuid)
            prizes.forEach { prize -> adapter.saveStoredPrize(uuid, prize) }
        }
    }

    /**
     * Returns an empty list when there is no adapter, even in file mode. The file branch scans
     * both folders recursively and ignores .json files whose names are not UUIDs.
     */
    private fun getAllPlayerUUIDs(): List<UUID> {
        val adapter = CratesDatabaseManager.adapter ?: return emptyList()
        return if (CratesDatabaseManager.isUsingDatabase) {
            val keyUUIDs = adapter.getAllKeyUUIDsFromDb()
            val prizeUUIDs = adapter.getAllPrizeUUIDsFromDb()
            (keyUUIDs + prizeUUIDs).distinct()
        } else {
            val keyFolder = File("config/shadowcrates/data/keys_storage")
            val itemFolder = File("config/shadowcrates/data/item_storage")

            val keyUUIDs = keyFolder.walkTopDown().filter { it.isFile && it.name.endsWith(".json") }
                .mapNotNull { try { UUID.fromString(it.nameWithoutExtension) } catch (e: Exception) { null } }.toList()

            val itemUUIDs = itemFolder.walkTopDown().filter { it.isFile && it.name.endsWith(".json") }
                .mapNotNull { try { UUID.fromString(it.nameWithoutExtension) } catch (e: Exception) { null } }.toList()

            (keyUUIDs + itemUUIDs).distinct()
        }
    }

    private fun exportCrateLocationsToFile(file: File) {
        val adapter = CratesDatabaseManager.adapter ?: return
        val locations = adapter.getAllCrateLocations()
        // Each location becomes a flat map of dimension, x, y, z and crateName, the field names
        // that importCrateLocationsFromFile reads back.
        val entries = locations.map { (key, crateName) ->
            mapOf(
                "dimension" to key.first,
                "x" to key.second.method_10263(),
                "y" to key.second.method_10264(),
                "z" to key.second.method_10260(),
                "crateName" to crateName
            )
        }
        file.writeText(CratesConfig.gson.toJson(entries))
    }

    private fun importCrateLocationsFromFile(file: File) {
        val adapter = CratesDatabaseManager.adapter ?: return
        if (!file.exists()) return
        // Gson reads untyped JSON numbers into a Map<String, Any> as Double, so a stored 64 comes
        // back as 64.0 and is converted with toInt. An entry with a missing or wrongly typed field
        // is skipped by continue.
        val data: List<Map<String, Any>> = CratesConfig.gson.fromJson(file.readText(), object : TypeToken<List<Map<String, Any>>>() {}.type)
        for (entry in data) {
            val dim = entry["dimension"] as? String ?: continue
            val x = (entry["x"] as? Double)?.toInt() ?: continue
            val y = (entry["y"] as? Double)?.toInt() ?: continue
            val z = (entry["z"] as? Double)?.toInt() ?: continue
            val name = entry["crateName"] as? String ?: continue
            adapter.saveCrateLocation(dim, class_2338(x, y, z), name)
        }
    }

    private fun exportStatsToFolder(folder: File) {
        folder.mkdirs()
        val adapter = CratesDatabaseManager.adapter ?: return
        for (uuid in getAllStatsUUIDs()) {
            // A null result means no stats for that UUID, and no file is written.
            val json = adapter.loadStats(uuid) ?: continue
            File(folder, "$uuid.json").writeText(json)
        }
    }

    private fun importStatsFromFolder(folder: File) {
        val adapter = CratesDatabaseManager.adapter ?: return
        folder.listFiles()?.filter { it.name.endsWith(".json") }?.forEach { file ->
            val uuid = runCatching { UUID.fromString(file.nameWithoutExtension) }.getOrNull() ?: return@forEach
            adapter.saveStats(uuid, file.readText())
        }
    }

    /**
     * In database mode a UUID is listed only if it owns keys or prizes in the database or has a
     * file in the local stats folder. In file mode only the stats folder is read.
     */
    private fun getAllStatsUUIDs(): List<UUID> {
        return if (CratesDatabaseManager.isUsingDatabase) {
            val adapter = CratesDatabaseManager.adapter ?: return emptyList()
            val keys   = adapter.getAllKeyUUIDsFromDb()
            val prizes = adapter.getAllPrizeUUIDsFromDb()
            // No .json filter here; nameWithoutExtension drops any extension, and names that do
            // not parse are dropped.
            val stats  = File("config/shadowcrates/data/stats").listFiles()
                ?.mapNotNull { runCatching { UUID.fromString(it.nameWithoutExtension) }.getOrNull() }
                ?: emptyList()
            (keys + prizes + stats).distinct()
        } else {
            val statsDir = File("config/shadowcrates/data/stats")
            // A missing stats folder yields no UUIDs and so no stats files in the backup.
            if (!statsDir.exists()) return emptyList()
            statsDir.listFiles()
                ?.filter { it.name.endsWith(".json") }
                ?.mapNotNull { runCatching { UUID.fromString(it.nameWithoutExtension) }.getOrNull() }
                ?: emptyList()
        }
    }
}
