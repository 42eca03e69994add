/*
 * Appends plain-text audit lines for crate openings, key gives, key count changes and storage
 * actions to a per-day file under the Fabric config directory. Every public logger returns
 * silently when logSystems.logCrates is off, stamps the line with HH:mm:ss and passes it to
 * writeLine. writeLine picks the file from the current date on each write, so lines move to a new
 * file when the day changes. A failed write is printed to stdout and swallowed, so callers never
 * see it.
 */
package org.rensalix.shadowcrates.manager

import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_3222

import org.rensalix.shadowcrates.config.CratesConfig

object CrateLogManager {
    /**
     * The directory is created once, when the object is first initialised.
     */
    private val logDir = FabricLoader.getInstance().configDir
        .resolve("shadowcrates/crate_logs")
        .toFile()
        .also(File::mkdirs)

    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    fun logOpen(
        player: class_3222,
        crateName: String,
        prize: String,
        keyType: String,
        keysLeft: Int? = null
    ) {
        if(!CratesConfig.config.logSystems.logCrates) return
        val time = LocalTime.now().format(timeFormat)
        // A null keysLeft leaves the suffix out; 2 gives " (keysLeft=2)".
        val left = keysLeft?.let { " (keysLeft=$it)" } ?: ""
        val line = buildString {
            append("[$time] [${player.method_5477().string}] ")
            append("opened \"$crateName\" → prize=\"$prize\" via $keyType key$left")
        }
        writeLine(line)
    }

    /** Logs keys given to a player */
    fun logKeyGive(
        sender: String,
        target: String,        // playerName
        crate: String,
        amount: Int,
        virtual: Boolean
    ) {
        if(!CratesConfig.config.logSystems.logCrates) return
        val time = LocalTime.now().format(timeFormat)
        val type = if (virtual) "virtual" else "item"
        val line = "[$time] [KEY-GIVE] $sender → $target : $amount × $type keys for \"$crate\""
        writeLine(line)
    }

    /**
     * ADD, CONSUME and CLEAR all share this format, and diff is printed with its sign after
     * "removed=", for example an ADD of 3 prints "removed= 3".
     */
    fun logKeyChange(
        action: String,
        player: String,
        crate: String,
        diff: Int,      // change in key count
        left: Int       // new total after change
    ) {
        if(!CratesConfig.config.logSystems.logCrates) return
        val time = LocalTime.now().format(timeFormat)
        writeLine("[$time] [$action] $player @ \"$crate\" : removed= $diff, remaining= $left")
    }

    /* ----------------------------------------------------------------
     *  Crate storage log helpers
     * ---------------------------------------------------------------- */

    fun logStorageAdd(player: String, prize: String, left: Int) {
        if(!CratesConfig.config.logSystems.logCrates) return
        val time = LocalTime.now().format(timeFormat)
        writeLine("[$time] [STORAGE-ADD] $player ← \"$prize\" (stored=$left)")
    }

    fun logStorageClaim(player: String, prize: String, left: Int) {
        if(!CratesConfig.config.logSystems.logCrates) return
        val time = LocalTime.now().format(timeFormat)
        writeLine("[$time] [STORAGE-CLAIM] $player → \"$prize\" (left=$left)")
    }

    fun logStorageClear(player: String, cleared: Int) {
        if(!CratesConfig.config.logSystems.logCrates) return
        val time = LocalTime.now().format(timeFormat)
        writeLine("[$time] [STORAGE-CLEAR] $player : removed $cleared item(s)")
    }

    /**
     * The date is read on every call, so the file is named crate-yyyy-MM-dd.txt for the moment of
     * the write.
     */
    private fun getLogFile(): File {
        val date = LocalDate.now().format(dateFormat)
        return logDir.resolve("crate-$date.txt")
    }

    /**
     * appendText opens and closes the file for each line, and any exception ends up only as a
     * printed message.
     */
    private fun writeLine(text: String) {
        try {
            getLogFile().appendText(text + "\n")
        } catch (e: Exception) {
            println("[ShadowCrates] Failed to write crate log: ${e.message}")
        }
    }

    /** Short prize label for log lines */
    internal fun CratesConfig.CratePrize.logLabel(): String {
        // The type is matched without regard to case. An item_pack uses its first entry's display
        // name or material, or "Item Pack" when the pack is null or empty. Command types use the
        // display item's name, or else the first 30 characters of the command with "…" added even
        // when the command is shorter.
        return when (type.lowercase()) {
            "item_pack"           -> pack?.firstOrNull()?.let { it.displayname ?: it.material } ?: "Item Pack"
            "command", "command_pack" -> displayItem?.displayname ?: command?.take(30)?.plus("…") ?: "Command"
            else -> displayname ?: material ?: "Unknown"
        }
    }
}
