/*
 * Keeps per-player crate statistics and exposes them, along with virtual key counts and stored
 * prize counts, as text placeholders. Records are loaded lazily into an in-memory map keyed by
 * player UUID, from the database adapter when one is in use and from one JSON file per player
 * otherwise. updateStats changes the cached record and writes it back at once. saveAllStats writes
 * every cached record, and clearCachedStats makes the next read go back to storage. register adds
 * one pair of placeholders for each crate id that CrateManager returns when it runs.
 */
package org.rensalix.shadowcrates.placeholders

import com.google.gson.reflect.TypeToken
import eu.pb4.placeholders.api.PlaceholderResult
import eu.pb4.placeholders.api.Placeholders
import java.io.File
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.database.CratesDatabaseManager
import org.rensalix.shadowcrates.manager.CrateKeyStorageManager
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.manager.CrateStorageManager
import org.rensalix.shadowcrates.utils.CustomColorParser

object ShadowCratesPlaceholderHandler {

    /**
     * Record that Gson writes and reads as JSON; keys in cratesOpened are lowercased crate names,
     * and the last-event fields stay null until the first opening.
     */
    data class Stats(
        var totalOpened: Int = 0,
        var totalPrizesWon: Int = 0,
        val cratesOpened: MutableMap<String, Int> = mutableMapOf(),
        var lastOpenedCrate: String? = null,
        var lastWonPrize: String? = null,
        var lastCrateTime: String? = null
    )

    /**
     * Cache of loaded records; saveAllStats writes only the players present here, and entries stay
     * until clearCachedStats.
     */
    private val statsMap = mutableMapOf<UUID, Stats>()
    /**
     * Relative path, so it resolves against the server's working directory.
     */
    private val statsFolder = Paths.get("config", "shadowcrates", "data", "stats").toFile()

    private fun getStatsFile(uuid: UUID): File {
        /**
         * Created on every call so that both reading and writing find the folder in place.
         */
        statsFolder.mkdirs()
        return File(statsFolder, "$uuid.json")
    }

    private fun loadStats(uuid: UUID): Stats {
        // A hit returns the same mutable instance, so changes made by updateStats show up in the
        // placeholders without a reload.
        statsMap[uuid]?.let { return it }

        // Missing data falls back to empty stats. Unreadable data gives empty stats that are not
        // cached, so they are never saved over the stored record.
        val stats = if (CratesDatabaseManager.isUsingDatabase) {
            val json = CratesDatabaseManager.adapter?.loadStats(uuid)
            if (!json.isNullOrEmpty()) {
                try {
                    // Gson gives null for JSON text that is just null, so that case also becomes
                    // empty stats.
                    CratesConfig.gson.fromJson(json, Stats::class.java) ?: Stats()
                } catch (e: Exception) {
                    return Stats()
                }
            } else Stats()
        } else {
            val file = getStatsFile(uuid)
            val type = object : TypeToken<Stats>() {}.type
            if (file.exists()) {
                try {
                    CratesConfig.gson.fromJson<Stats>(file.readText(), type) ?: Stats()
                } catch (e: Exception) {
                    return Stats()
                }
            } else Stats()
        }

        statsMap[uuid] = stats
        return stats
    }

    private fun saveStats(uuid: UUID) {
        // A player whose stats were never loaded has nothing to save and is skipped.
        val stats = statsMap[uuid] ?: return
        val json = CratesConfig.gson.toJson(stats)

        if (CratesDatabaseManager.isUsingDatabase) {
            CratesDatabaseManager.adapter?.saveStats(uuid, json)
        } else {
            val file = getStatsFile(uuid)
            // Replaces the whole file with the current record.
            file.writeText(json)
        }
    }

    fun saveAllStats() {
        statsMap.keys.forEach { saveStats(it) }
    }

    /** Drops the cached stats, so each player's are read again from the storage in use. */
    fun clearCachedStats() = statsMap.clear()

    private fun getStats(player: class_3222): Stats {
        return loadStats(player.method_5667())
    }

    /**
     * Each call counts one opening and one prize; opening "Rare" and then "rare" gives
     * cratesOpened["rare"] = 2, while lastOpenedCrate keeps the case it was given.
     */
    fun updateStats(player: class_3222, crateName: String, prizeName: String) {
        val stats = getStats(player)
        stats.totalOpened++
        stats.totalPrizesWon++
        stats.cratesOpened[crateName.lowercase()] = (stats.cratesOpened[crateName.lowercase()] ?: 0) + 1
        stats.lastOpenedCrate = crateName
        stats.lastWonPrize = prizeName
        // Server local time with no zone, stored as text and shown as is by last_crate_time.
        stats.lastCrateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        saveStats(player.method_5667())
    }

    fun register() {
        // Crates added after this loop runs get no opened_ or virtual_keys_ placeholders until
        // register runs again.
        for (crateId in CrateManager.getAllCrateIds()) {
            Placeholders.register(class_2960.method_60655("shadowcrates", "opened_$crateId")) { ctx, _ ->
                val player = ctx.player() ?: return@register PlaceholderResult.invalid("No player")
                // A crate this player has never opened shows 0.
                val count = getStats(player).cratesOpened[crateId] ?: 0
                PlaceholderResult.value(class_2561.method_43470(count.toString()))
            }

            Placeholders.register(class_2960.method_60655("shadowcrates", "virtual_keys_$crateId")) { ctx, _ ->
                val player = ctx.player() ?: return@register PlaceholderResult.invalid("No player")
                val count = CrateKeyStorageManager.getKeyCount(player.method_5667(), crateId)
                PlaceholderResult.value(class_2561.method_43470(count.toString()))
            }
        }

        Placeholders.register(class_2960.method_60655("shadowcrates", "storage_count")) { ctx, _ ->
            val player = ctx.player() ?: return@register PlaceholderResult.invalid("No player")
            // Shows how many stored prizes the player has, not the sum of their amounts.
            val count = CrateStorageManager.getStoredPrizes(player.method_5667()).size
            PlaceholderResult.value(class_2561.method_43470(count.toString()))
        }

        Placeholders.register(class_2960.method_60655("shadowcrates", "total_opened")) { ctx, _ ->
            val player = ctx.player() ?: return@register PlaceholderResult.invalid("No player")
            PlaceholderResult.value(class_2561.method_43470(getStats(player).totalOpened.toString()))
        }

        Placeholders.register(class_2960.method_60655("shadowcrates", "prizes_won")) { ctx, _ ->
            val player = ctx.player() ?: return@register PlaceholderResult.invalid("No player")
            PlaceholderResult.value(class_2561.method_43470(getStats(player).totalPrizesWon.toString()))
        }

        Placeholders.register(class_2960.method_60655("shadowcrates", "last_opened_crate")) { ctx, _ ->
            val player = ctx.player() ?: return@register PlaceholderResult.invalid("No player")
            // "None" until the player opens their first crate.
            val lastCrate = getStats(player).lastOpenedCrate ?: "None"
            PlaceholderResult.value(class_2561.method_43470(lastCrate))
        }

        Placeholders.register(class_2960.method_60655("shadowcrates", "last_won_prize")) { ctx, _ ->
            val player = ctx.player() ?: return@register PlaceholderResult.invalid("No player")
            val prize = getStats(player).lastWonPrize ?: "None"
            // The prize name is stored with its colour tags, so they are removed here to show
            // plain text.
            val cleanName = CustomColorParser.stripColorTags(prize)
            PlaceholderResult.value(class_2561.method_43470(cleanName))
        }

        Placeholders.register(class_2960.method_60655("shadowcrates", "last_crate_time")) { ctx, _ ->
            val player = ctx.player() ?: return@register PlaceholderResult.invalid("No player")
            val time = getStats(player).lastCrateTime ?: "None"
            PlaceholderResult.value(class_2561.method_43470(time))
        }
    }
}
