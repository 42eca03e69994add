/*
 * Opens one-prize crates with a virtual key through a block click and checks what each prize type
 * yields: item stacks with their components, item and command packs, weighted random picks, and
 * commands seen in the host's command output. It also covers the full-inventory route into
 * CrateStorageManager, a storage file that fails to parse, and CrateManager.getRandomPrize with
 * zero and null weights. It then checks what follows a prize: the broadcasts, the dated crate log
 * line and the per-player stats JSON. The private open helper returns only output printed after
 * its mark, so each assertion sees just that opening. Files are read and written under
 * config/shadowcrates relative to the working directory.
 */
package org.rensalix.shadowcrates

import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDate
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.config.CratesConfig.AttributeConfig
import org.rensalix.shadowcrates.config.CratesConfig.CratePrize
import org.rensalix.shadowcrates.config.CratesConfig.EnchantmentConfig
import org.rensalix.shadowcrates.config.CratesConfig.PrizePackEntry
import org.rensalix.shadowcrates.config.CratesConfig.WeightedPrizeEntry
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.manager.CrateStorageManager

/** Each prize type, the full-inventory storage and what follows a prize, opened with a virtual key. */
class OpenPrizeTest : OpenKit() {

    /** Binds a one-prize crate, gives a key, opens it and returns what the opening printed. */
    private fun open(name: String, crate: String, prize: CratePrize): List<String> {
        // The crate uses OpenKit's default instant animation, so the short wait below is what the
        // prize is given within.
        val at = crate(crate, prizes = listOf(prize))
        player(name)
        val mark = mark()
        // The key, the click and the wait run in one batch, and the wait lets the prize reach the
        // output before it is read.
        run("crate key give $crate 1 $name", ":right $name $at", ":wait 150")
        return since(mark)
    }

    @Test
    fun `an item prize carries its name, lore, enchantments, attributes, model data, unbreakable and glint`() {
        open("OpenItemP", "o4pitem", CratePrize(type = "item", weight = 1.0, material = "minecraft:diamond_sword",
            displayname = "&bSword", lore = listOf("&7l1"), enchants = listOf(EnchantmentConfig("minecraft:sharpness", 5)),
            attributes = listOf(AttributeConfig("minecraft:generic.attack_damage", 10.0, "add", "mainhand")),
            unbreakable = true, enchantEffect = true, customModelData = 42))
        // The expected stack shows colour codes stripped from the name and lore, and the "add"
        // attribute operation shown as add_value.
        assertEquals(listOf("[inv OpenItemP] 0*: 1x minecraft:diamond_sword {custom_name=Sword, lore=[l1], custom_model_data=42, " +
            "unbreakable={}, enchantments={minecraft:sharpness=5}, attribute_modifiers=[minecraft:generic.attack_damage add_value 10.0 mainhand], " +
            "enchantment_glint_override=true}"), inv("OpenItemP"))
    }

    @Test
    fun `an item pack gives every entry`() {
        open("OpenPack", "o4ppack", CratePrize(type = "item_pack", weight = 1.0, pack = listOf(
            PrizePackEntry(material = "minecraft:emerald", amount = 3), PrizePackEntry(material = "minecraft:gold_ingot", displayname = "&6Bar"))))
        // The emerald entry keeps its amount of 3; the gold ingot defaults to 1 and goes into the
        // next slot with its stripped name.
        assertEquals(listOf("[inv OpenPack] 0*: 3x minecraft:emerald", "[inv OpenPack] 1: 1x minecraft:gold_ingot {custom_name=Bar}"), inv("OpenPack"))
    }

    @Test
    fun `a random item gives one entry chosen by weight`() {
        open("OpenRandI", "o4prand", CratePrize(type = "item_random", weight = 1.0, randomList = listOf(
            WeightedPrizeEntry(0.0, material = "minecraft:stone"), WeightedPrizeEntry(2.0, material = "minecraft:coal", amount = 4))))
        // Stone has weight 0 and coal is the only positive weight, so the pick is always the 4
        // coal.
        assertEquals(listOf("[inv OpenRandI] 0*: 4x minecraft:coal"), inv("OpenRandI"))
    }

    @Test
    fun `a command prize runs through the command manager with the player's name`() {
        val out = open("OpenCmd", "o4pcmd", CratePrize(type = "command", weight = 1.0, command = "give %player% minecraft:apple 5"))
        // %player% is replaced by the opener's name before the command is run.
        assertContains(out, "[command] give OpenCmd minecraft:apple 5")
        assertEquals(listOf("[inv OpenCmd] 0*: 5x minecraft:apple"), inv("OpenCmd"))
    }

    @Test
    fun `a command pack runs every command`() {
        val out = open("OpenCmdPack", "o4pcpk", CratePrize(type = "command_pack", weight = 1.0, pack = listOf(
            PrizePackEntry(command = "give %player% minecraft:apple 1"), PrizePackEntry(material = "minecraft:stone"),
            PrizePackEntry(command = "give %player% minecraft:bread 2"))))
        // The stone entry has no command, so only the two give commands run, in list order.
        assertEquals(listOf("[command] give OpenCmdPack minecraft:apple 1", "[command] give OpenCmdPack minecraft:bread 2"),
            out.filter { it.startsWith("[command] give") })
    }

    @Test
    fun `a random command runs one command chosen by weight`() {
        val out = open("OpenCmdRand", "o4pcrn", CratePrize(type = "command_random", weight = 1.0, randomList = listOf(
            WeightedPrizeEntry(0.0, command = "give %player% minecraft:stone 1"), WeightedPrizeEntry(3.0, command = "give %player% minecraft:coal 7"))))
        // Against weights 0 and 3, the coal command is the only one that can be chosen.
        assertEquals(listOf("[command] give OpenCmdRand minecraft:coal 7"), out.filter { it.startsWith("[command] give") })
    }

    @Test
    fun `with a full inventory the prize goes to the prize storage`() {
        val id = player("OpenFull")
        // Filling the inventory with stone leaves no room for either prize.
        run(":fill OpenFull minecraft:stone")
        // The earlier size is recorded so that entries stored by previous runs are ignored.
        val before = CrateStorageManager.getStoredPrizes(id).size
        val item = open("OpenFull", "o4pfull", gem)
        val cmd = open("OpenFull", "o4pfullc", CratePrize(type = "command", weight = 1.0, command = "give %player% minecraft:apple 1"))
        for (out in listOf(item, cmd)) assertContains(out, "[to OpenFull] Your inventory is full: the prize was put in your prize storage.")
        // The command prize was stored rather than run.
        assertFalse(cmd.any { it.startsWith("[command] give") })
        // Stored entries keep the item's material and the command with %player% still unexpanded.
        assertEquals(listOf("minecraft:diamond", "give %player% minecraft:apple 1"),
            CrateStorageManager.getStoredPrizes(id).drop(before).map { it.material ?: it.command })
    }

    @Test
    fun `a prize for the storage leaves an unreadable storage file as it was`() {
        val id = player("OpenBadStore")
        run(":fill OpenBadStore minecraft:stone")
        // The file holds truncated JSON that cannot be parsed.
        val file = File("config/shadowcrates/data/item_storage/$id.json").apply { parentFile.mkdirs(); writeText("[{\"type\": \"item\"") }
        open("OpenBadStore", "o4pbad", gem)
        // Storing the prize left the unparsable file's text untouched.
        assertEquals("[{\"type\": \"item\"", file.readText())
        // Deleting the file keeps later runs from starting with it.
        file.delete()
    }

    @Test
    fun `weighted choice skips zero weights and an empty prize list answers noPrizeFound`() {
        val stone = CratePrize(type = "item", weight = 0.0, material = "minecraft:stone")
        val cfg = CratesConfig.CrateConfig(crateID = "o4w", prizes = listOf(stone, gem, stone.copy(weight = null)))
        // Across 300 draws, stone with weight 0 and stone with a null weight are never picked over
        // the gem.
        repeat(300) { assertEquals(gem, CrateManager.getRandomPrize(cfg)) }
        // A list holding only a zero-weight prize gives null.
        assertNull(CrateManager.getRandomPrize(cfg.copy(prizes = listOf(stone))))
        val at = crate("o4pnone", prizes = emptyList())
        player("OpenNone")
        // An empty prize list is answered with the noPrizeFound message.
        assertContains(run("crate key give o4pnone 1 OpenNone", ":right OpenNone $at"), "[to OpenNone] No prize found in o4pnone.")
    }

    @Test
    fun `after the prize come the broadcasts, the log line and the stats`() {
        val id = player("OpenAfter")
        // A second player is online to show that the global broadcast reaches others.
        player("OpenWatch")
        val stats = File("config/shadowcrates/data/stats/$id.json")
        // The stats file can survive earlier runs, so the previous total is read first and one
        // added below.
        val opened = if (stats.exists()) JsonParser.parseString(stats.readText()).asJsonObject["totalOpened"].asInt else 0
        val out = open("OpenAfter", "o4after", gem)
        assertContains(out, "[to OpenWatch] G OpenAfter won Gem from o4after")
        assertContains(out, "[to OpenAfter] G OpenAfter won Gem from o4after")
        assertContains(out, "[to OpenAfter] P Gem from o4after")
        // The custom command receives the prize and crate names with their colour codes kept.
        assertContains(out, "[command] say C OpenAfter &bGem &bo4after")
        val log = File("config/shadowcrates/crate_logs/crate-${LocalDate.now()}.txt").readLines()
        // After the only virtual key is used, the log line reports keysLeft=0.
        assertTrue(log.any { it.endsWith("[OpenAfter] opened \"o4after\" → prize=\"&bGem\" via virtual key (keysLeft=0)") })
        val json = JsonParser.parseString(stats.readText()).asJsonObject
        assertEquals(opened + 1, json["totalOpened"].asInt)
        // The per-crate count is 1, as this crate id is opened only here.
        assertEquals(1, json["cratesOpened"].asJsonObject["o4after"].asInt)
        assertEquals("&bGem", json["lastWonPrize"].asString)
    }

    @Test
    fun `no log line is written when logCrates is off`() {
        val file = File("config/shadowcrates/config.json")
        val saved = file.readText()
        try {
            // Saving first writes the current config to the file, so the exact "logCrates": true
            // text can be replaced.
            CratesConfig.saveConfig()
            file.writeText(saved.replace("\"logCrates\": true", "\"logCrates\": false"))
            run("crate reload")
            // The reload must have picked up the edited flag before the open.
            assertFalse(CratesConfig.config.logSystems.logCrates)
            open("OpenNoLog", "o4nolog", gem)
            val log = File("config/shadowcrates/crate_logs/crate-${LocalDate.now()}.txt")
            // The log file may not exist yet, so only a line for this player would count as a
            // failure.
            assertFalse(log.exists() && log.readLines().any { "[OpenNoLog] opened" in it })
        } finally {
            // The finally block writes back the original text and reloads, so the other tests see
            // the original config.
            CratesConfig.saveConfig()
            file.writeText(saved)
            run("crate reload")
        }
    }
}
