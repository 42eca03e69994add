/*
 * Drives each /crate subcommand through TestHost and checks both the replies and the files left
 * under config/shadowcrates: crates.json, crate_locations.json, key and item storage, stats and
 * backups. The companion holds shared helpers and setUp, which CommandRulesTest also calls, so
 * players joined and crates created here stay for the whole run. Each test tidies the keys, items
 * and bindings it adds in its last lines or in a finally block.
 */
package org.rensalix.shadowcrates

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.minecraft.class_2338
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.manager.CrateStorageManager
import org.rensalix.shadowcrates.placeholders.ShadowCratesPlaceholderHandler

/** One test per `/crate` job, run through the dispatcher as the server console or as a player. */
class CommandTest {
    companion object {
        /**
         * Folder from which locations, key storage, item storage and stats are read back from
         * disk.
         */
        val data = File("config/shadowcrates/data")

        fun uuid(name: String): UUID = TestHost.host.player(name).method_5667()
        fun run(vararg lines: String) = TestHost.run(*lines)
        fun cratesJson(): JsonObject = JsonParser.parseString(File("config/shadowcrates/crates.json").readText()).asJsonObject
        /**
         * A missing locations file reads as an empty array rather than failing.
         */
        fun locations(): JsonArray = File(data, "crate_locations.json").let {
            if (it.exists()) JsonParser.parseString(it.readText()).asJsonArray else JsonArray()
        }
        /**
         * Matches on x, y and z only, ignoring dimension, and returns the bound crate id or null.
         */
        fun boundAt(x: Int, y: Int, z: Int) = locations().map { it.asJsonObject }
            .firstOrNull { it["x"].asInt == x && it["y"].asInt == y && it["z"].asInt == z }?.get("crateName")?.asString
        fun keyCount(player: String, crate: String): String =
            run("crate key count $player $crate").last { it.startsWith("[feedback]") }

        /** Joins the players and creates the crates; cmdvirt is switched to virtual keys. */
        fun setUp(players: Map<String, Boolean>, vararg crates: String) {
            // Joins only missing players, so two test classes calling setUp share the same ones.
            players.forEach { (name, op) -> if (TestHost.host.player(name) == null) TestHost.host.join(name, op) }
            crates.forEach { run("crate create $it") }
            // Rewritten in memory and then saved, so both CratesConfig.crates and crates.json see
            // the virtual key.
            CratesConfig.crates["cmdvirt"]?.let {
                CratesConfig.crates["cmdvirt"] = it.copy(keyItem = it.keyItem.copy(isVirtualKey = true))
                CratesConfig.saveConfig()
            }
        }

        @JvmStatic
        @BeforeAll
        fun start() = setUp(mapOf("CmdOp" to true, "CmdAlex" to false, "CmdBob" to false),
            "cmdphys", "cmdvirt", "cmdset", "cmdother")
    }

    @Test
    fun `create and delete write the crates file`() {
        assertContains(run("crate create CmdBox"), "[feedback] Crate CmdBox created.")
        // The map key is lowercased while crateID keeps the case typed at create.
        assertEquals("CmdBox", cratesJson()["cmdbox"].asJsonObject["crateID"].asString)
        assertContains(run("crate delete CMDBOX"), "[feedback] Crate CMDBOX removed.")
        assertFalse(cratesJson().has("cmdbox"))
        // A second delete finds nothing, so the first really removed it.
        assertContains(run("crate delete cmdbox"), "[error] Crate cmdbox not found.")
    }

    @Test
    fun `reload reads hand edits of crates and locations`() {
        run("crate create cmdreload")
        val crates = cratesJson()
        // The edit goes straight to the file; only crate reload can bring it into memory.
        crates["cmdreload"].asJsonObject.addProperty("crateName", "Edited by hand")
        File("config/shadowcrates/crates.json").writeText(crates.toString())
        val locs = locations()
        locs.add(JsonParser.parseString("""{"x":300,"y":70,"z":300,"dimension":"minecraft:overworld","crateName":"cmdreload"}"""))
        File(data, "crate_locations.json").writeText(locs.toString())
        val pos = class_2338(300, 70, 300)
        try {
            assertContains(run("crate reload"), "[feedback] ShadowCrates reloaded.")
            assertEquals("Edited by hand", CrateManager.getCrate("cmdreload")!!.crateName)
            // The hand-added location is live after reload as well.
            assertEquals("cmdreload", CrateManager.getCrateAt(pos, TestHost.host.overworld()))
        } finally {
            // Cleanup sits in finally so a failed assertion does not leave the binding or crate
            // for later tests.
            CrateManager.unsetCrateBlock(pos, TestHost.host.overworld())
            run("crate delete cmdreload")
        }
    }

    @Test
    fun `set binds the looked-at block, saves it for a restart, and unset removes only its own crate`() {
        val pos = class_2338(200, 70, 200)
        val world = TestHost.host.overworld()
        run(":look CmdOp none") // a raycast miss ends set and unset with no message
        assertEquals(listOf("[command CmdOp] crate set cmdset", "[command CmdOp] crate unset cmdset"),
            run(":as CmdOp crate set cmdset", ":as CmdOp crate unset cmdset"))
        run(":look CmdOp 200 70 200")
        assertContains(run(":as CmdOp crate set cmdset"), "[to CmdOp] Block bound to crate cmdset.")
        assertEquals("cmdset", boundAt(200, 70, 200))
        // Reloading from disk proves the binding was saved, not only held in memory.
        CrateManager.loadCrateLocations() // what the entrypoint runs at start
        assertEquals("cmdset", CrateManager.getCrateAt(pos, world))

        // Unset with another crate id leaves the binding; the name must match the crate the block
        // is bound to.
        assertContains(run(":as CmdOp crate unset cmdother"), "[to CmdOp] Crate cmdother not found.")
        assertEquals("cmdset", CrateManager.getCrateAt(pos, world))
        assertContains(run(":as CmdOp crate unset CMDSET"), "[to CmdOp] Block unbound from crate CMDSET.")
        assertNull(CrateManager.getCrateAt(pos, world))
        assertNull(boundAt(200, 70, 200))
    }

    @Test
    fun `key give puts a configured physical key in the inventory, or answers inventoryFull`() {
        run(":clear CmdAlex")
        val out = run("crate key give cmdphys 2 CmdAlex", ":inv CmdAlex")
        assertContains(out, "[feedback] Gave 2 cmdphys key(s) to CmdAlex.")
        val key = out.single { it.startsWith("[inv CmdAlex]") }
        // The name, lore and model data come from what crate create writes for the key, since
        // CrateKeyItem's own defaults leave them empty.
        assertTrue(key.startsWith("[inv CmdAlex] 0*: 2x minecraft:tripwire_hook"), key)
        listOf("custom_name=cmdphys Key", "lore=[This is a key to open crate cmdphys]", "custom_model_data=1")
            .forEach { assertContains(key, it) }

        // With every slot filled, the give is refused as a whole: the first stack stays at 2
        // instead of taking the new key.
        run(":fill CmdAlex minecraft:stone")
        val full = run("crate key give cmdphys 1 CmdAlex", ":inv CmdAlex")
        assertContains(full, "[to CmdAlex] Your inventory is full.")
        assertTrue(full.any { it.startsWith("[inv CmdAlex] 0*: 2x minecraft:tripwire_hook") }, full.toString())
        run(":clear CmdAlex")
    }

    @Test
    fun `key give stores virtual keys, count reads them, clear removes them`() {
        run(":clear CmdAlex", "crate key clear CmdAlex cmdvirt")
        assertContains(run("crate key give cmdvirt 3 CmdAlex"), "[feedback] Gave 3 cmdvirt key(s) to CmdAlex.")
        val file = File(data, "keys_storage/${uuid("CmdAlex")}.json")
        // Virtual keys are kept as crate id to count in a per-player JSON file, and nothing
        // reaches the inventory.
        assertEquals(3, JsonParser.parseString(file.readText()).asJsonObject["cmdvirt"].asInt)
        assertEquals("[inv CmdAlex] (empty)", run(":inv CmdAlex").single())
        assertEquals("[feedback] CmdAlex has 3 cmdvirt key(s).", keyCount("CmdAlex", "cmdvirt"))

        assertContains(run("crate key clear CmdAlex cmdvirt"), "[feedback] Cleared CmdAlex's cmdvirt keys.")
        // Clearing removes the entry rather than setting it to 0.
        assertFalse(JsonParser.parseString(file.readText()).asJsonObject.has("cmdvirt"))
        run("crate key give cmdvirt 1 CmdAlex", "crate key give cmdphys 1 CmdAlex")
        // "all" clears every stored crate id; the physical key is not in key storage
        assertContains(run("crate key clear CmdAlex all"), "[feedback] Cleared 1 key(s) of CmdAlex.")
        assertEquals("[feedback] CmdAlex has 0 cmdvirt key(s).", keyCount("CmdAlex", "cmdvirt"))
        run(":clear CmdAlex")
    }

    @Test
    fun `key give leaves an unreadable key file as it was`() {
        // The content lacks its closing brace, so it cannot be parsed.
        val file = File(data, "keys_storage/${uuid("CmdBob")}.json").apply { parentFile.mkdirs(); writeText("{\"cmdvirt\": 7, \"cmdother\": 3") }
        assertFalse(run("crate key give cmdvirt 1 CmdBob").any { it.startsWith("[feedback] Gave") })
        // The file must stay exactly as it was, so its stored counts are not lost to a rewrite.
        assertEquals("{\"cmdvirt\": 7, \"cmdother\": 3", file.readText())
        file.delete()
    }

    @Test
    fun `key giveall gives keys of every crate`() {
        run(":clear CmdBob", "crate key clear CmdBob all")
        // Counts every crate in the shared config, including ones other tests created.
        val count = CratesConfig.getCrates().size
        val out = run("crate key giveall 2 CmdBob", ":inv CmdBob")
        assertContains(out, "[feedback] Gave 2 key(s) of $count crates to CmdBob.")
        assertTrue(out.any { it.contains("2x minecraft:tripwire_hook {custom_name=cmdphys Key") }, out.toString())
        assertTrue(out.any { it.contains("2x minecraft:tripwire_hook {custom_name=cmdset Key") }, out.toString())
        // cmdvirt's keys go to key storage, not the inventory.
        assertEquals("[feedback] CmdBob has 2 cmdvirt key(s).", keyCount("CmdBob", "cmdvirt"))
        run(":clear CmdBob", "crate key clear CmdBob all")
    }

    @Test
    fun `storage clear deletes the own or a named player's stored prizes`() {
        val prize = CratesConfig.CratePrize(type = "item", material = "minecraft:paper", amount = 1)
        CrateStorageManager.savePrize(uuid("CmdOp"), prize)
        CrateStorageManager.savePrize(uuid("CmdAlex"), prize)
        assertTrue(File(data, "item_storage/${uuid("CmdOp")}.json").exists())

        // Without a target the console has no storage of its own and gets no answer.
        assertEquals(listOf("[command] crate storage clear"), run("crate storage clear")) // the console has no storage
        assertContains(run(":as CmdOp crate storage clear"), "[to CmdOp] Prize storage cleared.")
        assertTrue(CrateStorageManager.getStoredPrizes(uuid("CmdOp")).isEmpty())
        assertEquals(1, CrateStorageManager.getStoredPrizes(uuid("CmdAlex")).size)
        // The console may clear a named player's storage.
        assertContains(run("crate storage clear CmdAlex"), "[feedback] Prize storage cleared.")
        assertTrue(CrateStorageManager.getStoredPrizes(uuid("CmdAlex")).isEmpty())
    }

    @Test
    fun `backup now saves keys, prizes, stats and locations, restore brings the newest back`() {
        val alex = uuid("CmdAlex")
        val backups = File("config/shadowcrates/backups")
        // A backup dated long ago: the timestamped names sort as text in time order, so a backup
        // made now sorts after it, and restore must pick that newer one, not this one with 99
        // keys.
        val older = File(backups, "backup-2000-01-01_00-00-00/keys_storage").apply { mkdirs() }
        File(older, "$alex.json").writeText("""{"cmdvirt": 99}""")
        try {
            run("crate key clear CmdAlex cmdvirt", "crate key give cmdvirt 5 CmdAlex", ":look CmdOp 210 70 210", ":as CmdOp crate set cmdset")
            CrateStorageManager.savePrize(alex, CratesConfig.CratePrize(type = "item", material = "minecraft:paper"))
            File(data, "stats").mkdirs()
            File(data, "stats/$alex.json").writeText("""{"totalOpened": 7}""")

            assertContains(run("crate backup now"), "[feedback] Backup created.")
            val newest = backups.listFiles()!!.filter { it.name.startsWith("backup-") }.maxBy { it.name }
            assertTrue(newest.name.matches(Regex("backup-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d")), newest.name)
            for (f in listOf("keys_storage/$alex.json", "item_storage/$alex.json", "stats/$alex.json", "crate_locations.json"))
                assertTrue(File(newest, f).exists(), f)
            assertContains(File(newest, "crate_locations.json").readText(), "\"cmdset\"")

            // State changes after the backup so restore has something to undo.
            run("crate key clear CmdAlex cmdvirt", ":as CmdOp crate unset cmdset")
            ShadowCratesPlaceholderHandler.updateStats(TestHost.host.player("CmdAlex"), "cmdvirt", "x") // cached, 8 on disk
            CrateStorageManager.clearAll(alex)
            assertContains(run("crate backup restore"), "[feedback] Latest backup restored.")
            // Restore must reload bindings into memory, not just copy the file.
            assertTrue("cmdset" in CrateManager.snapshotCrateLocations().values, "restored binding is live")
            assertEquals("[feedback] CmdAlex has 5 cmdvirt key(s).", keyCount("CmdAlex", "cmdvirt"))
            assertEquals(1, CrateStorageManager.getStoredPrizes(alex).size)
            // The cached count must be dropped too, so the placeholder shows the restored 7.
            assertContains(run(":placeholder CmdAlex shadowcrates:total_opened"), "[placeholder] shadowcrates:total_opened = 7")
        } finally {
            File(backups, "backup-2000-01-01_00-00-00").deleteRecursively()
            run(":as CmdOp crate unset cmdset", "crate key clear CmdAlex cmdvirt")
            CrateStorageManager.clearAll(alex)
        }
    }

    @Test
    fun `backup now with a file it cannot copy answers an error, not Backup created`() {
        // A symbolic link to a file that does not exist, so copying the folder fails on it.
        val broken = File(data, "keys_storage/${UUID.randomUUID()}.json").toPath()
        java.nio.file.Files.createDirectories(broken.parent)
        java.nio.file.Files.createSymbolicLink(broken, File(data, "missing.json").absoluteFile.toPath())
        try {
            val out = run("crate backup now")
            assertFalse("[feedback] Backup created." in out, out.toString())
            assertTrue(out.any { it.startsWith("[error]") }, out.toString())
        } finally {
            java.nio.file.Files.delete(broken)
        }
    }

    @Test
    fun `backup restore without any backup answers noBackupFound`() {
        val backups = File("config/shadowcrates/backups")
        val aside = File("config/shadowcrates/backups-aside-cmd")
        // renameTo reports failure with false, and only a folder that was actually moved is moved
        // back.
        val moved = backups.exists() && backups.renameTo(aside)
        try {
            assertContains(run("crate backup restore"), "[error] No backup found.")
        } finally {
            if (moved) aside.renameTo(backups)
        }
    }

    @Test
    fun `open answers crateNotFound and crateInvalidAnimation`() {
        assertContains(run("crate open CmdAlex cmdnope"), "[error] Crate cmdnope not found.")
        val out = run("crate open CmdAlex cmdphys")
        // The refusal goes to the target player, and the console gets no feedback line.
        assertContains(out, "[to CmdAlex] This crate's animation cannot be opened remotely.")
        assertFalse(out.any { it.startsWith("[feedback]") }, out.toString())
    }

    @Test
    fun `storage and key storage open their GUIs for a player only`() {
        // From the console, storage opens nothing and answers nothing.
        assertEquals(listOf("[command] crate storage"), run("crate storage"))
        // Each screen is closed right after opening so the next command starts with no menu open.
        val out = run(":as CmdOp crate storage", ":close CmdOp", ":as CmdOp crate key storage", ":close CmdOp")
        assertContains(out, "[screen CmdOp] opened \"Prize Storage\"")
        assertContains(out, "[screen CmdOp] opened \"Key Storage\"")
    }
}
