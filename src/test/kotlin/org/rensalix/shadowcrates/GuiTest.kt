/*
 * Drives the crate preview, prize-storage and key-storage screens end to end through TestHost
 * console commands. Crates are written into CratesConfig and bound to blocks, and players join
 * through the host. Each test opens a screen, reads its slots back through the :gui dump and
 * clicks slots by index. Slot readings come from gui, which turns the dump into a slot-to-text
 * map, so a missing key means an empty slot. Prize and key storage sit in CrateStorageManager and
 * CrateKeyStorageManager, keyed by the player's method_5667 value, so tests that reuse a player
 * name clear that state first.
 */
package org.rensalix.shadowcrates

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.minecraft.class_1799
import net.minecraft.class_3222
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.config.CratesConfig.CratePrize
import org.rensalix.shadowcrates.database.SQLiteCratesAdapter
import org.rensalix.shadowcrates.manager.CrateKeyStorageManager
import org.rensalix.shadowcrates.manager.CrateStorageManager

/** The preview, prize-storage and key-storage GUIs, driven through block clicks, commands and slot clicks. */
class GuiTest {
    companion object {
        /**
         * Every crate id any test here writes; removeCrates deletes each one through the crate
         * delete command after the last test of the class.
         */
        private val CRATES = listOf("guiprev", "guiprev2", "guikeya", "guikeyb", "guikeyc", "guikeyd", "guikeyp")

        @JvmStatic
        @AfterAll
        fun removeCrates() {
            CRATES.forEach { TestHost.run("crate delete $it") }
        }
    }

    /**
     * A getter, so each use reads TestHost.host afresh rather than a value captured when the test
     * instance was built.
     */
    private val host get() = TestHost.host
    /**
     * Matches one dump line such as "[gui GuiPat] 10: 9x minecraft:paper {...}", capturing the
     * slot number and the item text after the colon.
     */
    private val slotLine = Regex("""\[gui \w+] (\d+): (.*)""")

    /**
     * Reuses a player already on the host, otherwise joins one; op only matters on that first
     * join, so a reused name keeps the op state it joined with.
     */
    private fun player(name: String, op: Boolean = true): class_3222 = host.player(name) ?: host.join(name, op)

    /** The open screen's non-empty slots as the console prints them. */
    private fun gui(name: String): Map<Int, String> =
        TestHost.run(":gui $name").mapNotNull { slotLine.matchEntire(it) }.associate { it.groupValues[1].toInt() to it.groupValues[2] }

    /**
     * Each entry of field_7547 as its string, in index order; as the shift-click test shows, the
     * tests read index 0 as the first hotbar slot and index 9 as the first main slot.
     */
    private fun inv(p: class_3222): List<String> = p.method_31548().field_7547.map { it.toString() }

    /**
     * Prizes currently held in storage for this player, looked up by method_5667.
     */
    private fun stored(p: class_3222) = CrateStorageManager.getStoredPrizes(p.method_5667())

    /**
     * A plain paper prize with the given name and stack size; weight stays null unless given, as
     * in the storage tests that never roll a prize.
     */
    private fun paper(name: String, amount: Int = 1, weight: Double? = null) =
        CratePrize(type = "item", weight = weight, material = "minecraft:paper", amount = amount, displayname = name)

    /**
     * Writes a crate straight into CratesConfig and saves it; an empty permission turns
     * requirePermission off, and the default prize list holds one paper prize of weight 1.
     */
    private fun putCrate(id: String, screen: String = "&b$id", permission: String = "", virtual: Boolean = true,
                         keyName: String = "$id Key", prizes: List<CratePrize> = listOf(paper("x", weight = 1.0))) {
        // The value is discarded: only the access to TestHost.host matters, and it happens before
        // CratesConfig is touched.
        host
        CratesConfig.crates[id] = CratesConfig.CrateConfig(crateID = id, screenName = screen,
            requirePermission = permission.isNotEmpty(), permission = permission,
            keyItem = CratesConfig.CrateKeyItem(isVirtualKey = virtual, displayname = keyName), prizes = prizes)
        CratesConfig.saveConfig()
    }

    /** guiprev (needs crate.guiprev) at 7001 64 7001 and guiprev2 at 7002 64 7001: nine prizes, weights 1..9 shuffled. */
    private fun previewCrates() {
        // Weight and amount both equal the prize number, so the total weight is 3+9+1+5+7+2+8+4+6
        // = 45, P9's chance is 9/45 = 20.00% and P1's is 1/45 = 2.22%.
        val prizes = listOf(3, 9, 1, 5, 7, 2, 8, 4, 6).map { paper("P$it", it, it.toDouble()) }
        putCrate("guiprev", "&bGui Preview", "crate.guiprev", prizes = prizes)
        putCrate("guiprev2", "Gui Preview 2", prizes = prizes)
        player("GuiPat")
        // crate set binds the block the player is looking at, so each :look must come right before
        // its crate set.
        TestHost.run(":look GuiPat 7001 64 7001", ":as GuiPat crate set guiprev", ":look GuiPat 7002 64 7001", ":as GuiPat crate set guiprev2")
    }

    /** Empties the inventory, fills it with stone and frees the first n main slots. */
    private fun leaveFree(p: class_3222, n: Int) {
        TestHost.run(":clear ${p.getNameString()}", ":fill ${p.getNameString()} minecraft:stone")
        // Runs on the server thread and waits for it; the first n entries of field_7547 are set to
        // class_1799.field_8037 after the stone fill, so exactly n slots are free for the claim
        // tests.
        host.server().submitAndWait(Runnable { repeat(n) { p.method_31548().field_7547[it] = class_1799.field_8037 } })
    }

    /** Runs block with menus.json edited and reloaded; restores the file and reloads afterwards. */
    private fun withMenus(edit: (JsonObject) -> Unit, block: () -> Unit) {
        val file = File("config/shadowcrates/menus.json")
        // The raw text is kept so the finally block can write the file back unchanged even when
        // block throws.
        val original = file.readText()
        val json = JsonParser.parseString(original).asJsonObject
        edit(json)
        file.writeText(json.toString())
        // The edited menus only take effect after a reload, and the restore needs a second reload
        // for the same reason.
        TestHost.run("crate reload")
        try {
            block()
        } finally {
            file.writeText(original)
            TestHost.run("crate reload")
        }
    }

    @Test
    fun `left click on a bound block opens the preview, which pages and closes`() {
        previewCrates()
        // The left click opens the preview, whose printed title drops the &b colour code of the
        // screen name.
        val out = TestHost.run(":left GuiPat 7001 64 7001")
        assertContains(out, "[screen GuiPat] opened \"Gui Preview\"")
        var s = gui("GuiPat")
        // Prizes are ordered by weight, highest first: P9 lands in slot 10 as a stack of 9 with
        // chance 9/45 = 20.00%.
        assertEquals("9x minecraft:paper {custom_name=P9, lore=[Chance: 20.00%]}", s[10])
        // Slots 10..16 are the seven prize slots of a page and hold P9 down to P3; the other
        // checked slots are border panes and buttons.
        assertEquals((9 downTo 3).map { "P$it" }, (10..16).map { s[it]!!.substringAfter("custom_name=").substringBefore(",") })
        assertContains(s[0]!!, "gray_stained_glass_pane")
        assertContains(s[22]!!, "Close")
        // Slot 26 is Next page only while a later page exists, and slot 18 stays a pane on the
        // first page.
        assertContains(s[26]!!, "Next page")
        assertContains(s[18]!!, "gray_stained_glass_pane")

        TestHost.run(":click GuiPat 26")
        s = gui("GuiPat")
        // Page 2 holds the remaining two prizes, P2 in slot 10 and P1 in slot 11 at 1/45 = 2.22%,
        // so slot 12 is empty.
        assertEquals("1x minecraft:paper {custom_name=P1, lore=[Chance: 2.22%]}", s[11])
        assertContains(s[10]!!, "P2")
        assertNull(s[12])
        // On the last page the buttons swap: Previous page appears at 18 and 26 falls back to a
        // pane.
        assertContains(s[18]!!, "Previous page")
        assertContains(s[26]!!, "gray_stained_glass_pane")

        TestHost.run(":click GuiPat 22")
        // Slot 22 closes the screen, after which field_7512 reads null.
        assertNull(host.player("GuiPat")!!.field_7512)
    }

    @Test
    fun `preview needs the crate permission, clamps its pages and gives way to another crate's preview`() {
        previewCrates()
        // A non-op without crate.guiprev is refused with a message and gets no screen.
        val noa = player("GuiNoa", op = false)
        assertContains(TestHost.run(":left GuiNoa 7001 64 7001"), "[to GuiNoa] You do not have permission.")
        assertNull(noa.field_7512)

        // Clicking 18 on page 1 hits a pane, so the page stays at 1 and P9 stays in slot 10.
        TestHost.run(":grant GuiNoa crate.guiprev", ":left GuiNoa 7001 64 7001", ":click GuiNoa 18")
        assertContains(gui("GuiNoa")[10]!!, "P9")
        // The second click on 26 hits a pane on the last page, so the preview stays on page 2
        // instead of moving past it.
        TestHost.run(":click GuiNoa 26", ":click GuiNoa 26")
        assertContains(gui("GuiNoa")[10]!!, "P2")

        // A second crate's preview replaces the open one and still pages and closes.
        assertContains(TestHost.run(":left GuiNoa 7002 64 7001"), "[screen GuiNoa] opened \"Gui Preview 2\"")
        // The new preview starts again at page 1, so a single click reaches its page 2.
        TestHost.run(":click GuiNoa 26")
        assertContains(gui("GuiNoa")[10]!!, "P2")
        TestHost.run(":click GuiNoa 22")
        assertNull(noa.field_7512)
    }

    @Test
    fun `chance lines follow the configured format and HIDDEN drops them`() {
        previewCrates()
        // Each format applied to P9's 9/45 chance: HIDDEN leaves the lore empty, INTEGER gives 20%
        // and ONE_DECIMAL 20.0%.
        for ((format, lore) in listOf("HIDDEN" to "[]", "INTEGER" to "[Chance: 20%]", "ONE_DECIMAL" to "[Chance: 20.0%]")) {
            withMenus({ it.getAsJsonObject("preview").addProperty("chanceFormat", format) }) {
                TestHost.run(":left GuiPat 7001 64 7001")
                assertEquals("9x minecraft:paper {custom_name=P9, lore=$lore}", gui("GuiPat")[10])
                // Closed inside the block so the next format opens a fresh screen under freshly
                // reloaded menus.
                TestHost.run(":close GuiPat")
            }
        }
    }

    @Test
    fun `crate storage shows stored prizes and a click claims one, unless the inventory is full`() {
        val p = player("GuiSam")
        // Storage persists per player, so both it and the inventory are emptied before the prizes
        // are saved.
        CrateStorageManager.clearAll(p.method_5667(), "GuiSam")
        TestHost.run(":clear GuiSam")
        CrateStorageManager.savePrize(p.method_5667(), paper("GS item", 3))
        // A command prize shows its displayItem in storage: 16 cooked beef named Steak.
        CrateStorageManager.savePrize(p.method_5667(), CratePrize(type = "command", command = "give %player% minecraft:cooked_beef 16",
            displayItem = CratesConfig.CommandDisplayItem(material = "minecraft:cooked_beef", amount = 16, displayname = "Steak")))

        assertContains(TestHost.run(":as GuiSam crate storage"), "[screen GuiSam] opened \"Prize Storage\"")
        var s = gui("GuiSam")
        assertContains(s[0]!!, "3x minecraft:paper {custom_name=GS item")
        assertContains(s[1]!!, "16x minecraft:cooked_beef {custom_name=Steak")
        assertContains(s[49]!!, "Close")
        // Two prizes fit one page, so both page-button slots 45 and 53 are empty, with Close at
        // 49.
        assertNull(s[45]); assertNull(s[53])

        // Claiming slot 0 moves the paper stack into the inventory and leaves the command prize,
        // which the redraw shifts into slot 0.
        assertContains(TestHost.run(":click GuiSam 0"), "[to GuiSam] Prize claimed from storage.")
        assertTrue(inv(p).any { it.startsWith("3x minecraft:paper {custom_name=GS item") }, inv(p).toString())
        assertEquals(listOf("command"), stored(p).map { it.type })
        s = gui("GuiSam")
        assertContains(s[0]!!, "Steak")
        assertNull(s[1])

        TestHost.run(":fill GuiSam minecraft:stone")
        // A full inventory blocks the claim and the prize stays stored.
        assertContains(TestHost.run(":click GuiSam 0"), "[to GuiSam] Your inventory is full.")
        assertEquals(1, stored(p).size)

        // Once the inventory is clear, the claim runs the give command, so 16 cooked beef arrive
        // and storage ends empty.
        TestHost.run(":clear GuiSam", ":click GuiSam 0")
        assertTrue(inv(p).any { it.startsWith("16x minecraft:cooked_beef") }, inv(p).toString())
        assertEquals(0, stored(p).size)
        assertNull(gui("GuiSam")[0])
        TestHost.run(":close GuiSam")
    }

    @Test
    fun `storage pages hold the storage slots, show buttons only where a page exists and clamp`() {
        val p = player("GuiLin")
        CrateStorageManager.clearAll(p.method_5667(), "GuiLin")
        TestHost.run(":clear GuiLin")
        // 46 prizes: the 45 storage slots 0..44 fill page 1 and S45 spills onto page 2.
        repeat(46) { CrateStorageManager.savePrize(p.method_5667(), paper("S$it")) }

        TestHost.run(":as GuiLin crate storage")
        var s = gui("GuiLin")
        assertContains(s[0]!!, "S0,")
        assertContains(s[44]!!, "S44,")
        assertContains(s[53]!!, "Next page")
        assertNull(s[45])

        // The second click on 53 hits an empty slot on the last page and leaves the screen there.
        TestHost.run(":click GuiLin 53", ":click GuiLin 53")
        s = gui("GuiLin")
        assertContains(s[0]!!, "S45,")
        assertNull(s[1])
        assertContains(s[45]!!, "Previous page")
        assertNull(s[53])

        // Claiming the last prize of page 2 leaves one page: the redraw clamps to it.
        TestHost.run(":click GuiLin 0")
        s = gui("GuiLin")
        assertContains(s[0]!!, "S0,")
        assertNull(s[45]); assertNull(s[53])
        // 45 prizes left fill exactly one page of 45 slots.
        assertEquals(45, stored(p).size)
        TestHost.run(":close GuiLin")
    }

    @Test
    fun `claims need free slots per prize type and deliver items or run commands`() {
        val p = player("GuiKim")
        val pack = CratePrize(type = "item_pack", pack = listOf(CratesConfig.PrizePackEntry(material = "minecraft:arrow", amount = 3),
            CratesConfig.PrizePackEntry(material = "minecraft:paper", amount = 2)))
        // storageClaimFreeSlots raises the free slots this command needs to 3, more than the
        // single sword it gives.
        val command = CratePrize(type = "command", command = "give %player% minecraft:diamond_sword", storageClaimFreeSlots = 3)
        val itemRandom = CratePrize(type = "item_random", randomList = listOf(CratesConfig.WeightedPrizeEntry(1.0, material = "minecraft:arrow", amount = 5)))
        val commandRandom = CratePrize(type = "command_random", randomList = listOf(CratesConfig.WeightedPrizeEntry(1.0, command = "say rnd %player%")))
        val commandPack = CratePrize(type = "command_pack", pack = listOf(CratesConfig.PrizePackEntry(command = "say cp1 %player%"),
            CratesConfig.PrizePackEntry(command = "say cp2 %player%")))
        /** Stores only this prize, (re)draws the storage page, leaves `free` empty slots and clicks the prize. */
        fun claim(prize: CratePrize, free: Int): List<String> {
            // Each call starts from a storage holding just this prize, so stored(p) afterwards
            // reflects only this claim.
            CrateStorageManager.clearAll(p.method_5667(), "GuiKim")
            CrateStorageManager.savePrize(p.method_5667(), prize)
            // The rest of the inventory holds stone, so free is exactly the number of empty slots
            // the claim sees.
            leaveFree(p, free)
            TestHost.run(":as GuiKim crate storage")
            return TestHost.run(":click GuiKim 0")
        }

        assertContains(claim(pack, 1), "[to GuiKim] Your inventory is full.") // a pack needs a slot per entry
        assertEquals(listOf("item_pack"), stored(p).map { it.type })
        claim(pack, 2)
        // The pack entries fill the two freed slots in order: arrows at index 0, paper at index 1.
        assertEquals(listOf("3x minecraft:arrow", "2x minecraft:paper"), inv(p).take(2))
        assertEquals(0, stored(p).size)
        assertContains(claim(command, 2), "[to GuiKim] Your inventory is full.") // storageClaimFreeSlots = 3
        assertEquals(1, stored(p).size)
        claim(command, 3)
        assertTrue(inv(p).any { it.startsWith("1x minecraft:diamond_sword") }, inv(p).toString())
        // The random types need one free slot here, and a single weighted entry makes the draw
        // certain.
        claim(itemRandom, 1)
        assertEquals("5x minecraft:arrow", inv(p)[0])
        assertContains(claim(commandRandom, 1), "[Server] rnd GuiKim")
        assertContains(claim(commandPack, 1), "[to GuiKim] Your inventory is full.") // a command pack needs a slot per command
        val out = claim(commandPack, 2)
        assertContains(out, "[Server] cp1 GuiKim")
        assertContains(out, "[Server] cp2 GuiKim")
        assertEquals(0, stored(p).size)
        TestHost.run(":close GuiKim", ":clear GuiKim")
    }

    /**
     * Writes four virtual-key crates and guikeyp with physical keys, then zeroes this player's
     * stored keys for every crate in CRATES and empties the inventory.
     */
    private fun keyCrates(p: class_3222) {
        putCrate("guikeya", keyName = "GKA Key")
        listOf("guikeyb", "guikeyc", "guikeyd").forEach { putCrate(it) }
        putCrate("guikeyp", virtual = false)
        CRATES.forEach { CrateKeyStorageManager.clearKey(p.method_5667(), it) }
        TestHost.run(":clear ${p.getNameString()}")
    }

    @Test
    fun `crate key storage shows each virtual key crate in stacks of 64`() {
        val p = player("GuiRae")
        keyCrates(p)
        // 150 virtual keys split into stacks of at most 64, so 64 + 64 + 22 fill slots 0..2;
        // guikeyp's two keys are not virtual and add no slot.
        TestHost.run("crate key give guikeya 150 GuiRae", "crate key give guikeyp 2 GuiRae")
        assertContains(TestHost.run(":as GuiRae crate key storage"), "[screen GuiRae] opened \"Key Storage\"")
        val s = gui("GuiRae")
        assertContains(s[0]!!, "64x minecraft:tripwire_hook {custom_name=GKA Key")
        assertContains(s[1]!!, "64x minecraft:tripwire_hook")
        assertContains(s[2]!!, "22x minecraft:tripwire_hook")
        assertNull(s[3])
        assertContains(s[49]!!, "Close")
        // Three stacks fit one page, so slot 53 has no Next page button.
        assertNull(s[53])
        TestHost.run(":click GuiRae 49")
        assertNull(p.field_7512)
        // SQLite keeps the case of the crate id as given
        CratesConfig.crates["guikeyb"] = CratesConfig.crates.getValue("guikeyb").copy(crateID = "GuiKeyB")
        // The block runs with storage switched to SQLiteCratesAdapter through use("sqlite").
        StorageKit.withStore(SQLiteCratesAdapter::class, { with(StorageKit) { use("sqlite") } }) {
            TestHost.run("crate key give GuiKeyB 3 GuiRae", ":as GuiRae crate key storage")
            // Slot 0 holds the three keys just given under GuiKeyB, shown with the guikeyb key
            // name.
            assertContains(gui("GuiRae")[0]!!, "3x minecraft:tripwire_hook {custom_name=guikeyb Key")
            TestHost.run(":close GuiRae")
        }
    }

    @Test
    fun `key storage pages count key stacks, with buttons only where a page exists`() {
        val p = player("GuiRae")
        keyCrates(p)
        // Four crates with one stack each, of 1, 2, 3 and 4 keys.
        TestHost.run("crate key give guikeya 1 GuiRae", "crate key give guikeyb 2 GuiRae", "crate key give guikeyc 3 GuiRae", "crate key give guikeyd 4 GuiRae")
        // keySlots set to [0,1,2] makes a page hold three stacks, so the four stacks need two
        // pages.
        withMenus({ it.getAsJsonObject("keyStorage").add("keySlots", JsonParser.parseString("[0,1,2]")) }) {
            TestHost.run(":as GuiRae crate key storage")
            var s = gui("GuiRae")
            assertEquals(listOf("1x", "2x", "3x"), (0..2).map { s[it]!!.substringBefore(" ") })
            assertContains(s[53]!!, "Next page")
            assertNull(s[45])
            // The second Next click hits an empty slot on page 2 and keeps the screen there.
            TestHost.run(":click GuiRae 53", ":click GuiRae 53")
            s = gui("GuiRae")
            assertContains(s[0]!!, "4x minecraft:tripwire_hook {custom_name=guikeyd Key")
            assertNull(s[1]); assertNull(s[53])
            assertContains(s[45]!!, "Previous page")
            // Previous page returns to page 1, where slot 0 holds guikeya's single key.
            TestHost.run(":click GuiRae 45")
            assertContains(gui("GuiRae")[0]!!, "1x")
            TestHost.run(":close GuiRae")
        }
    }

    @Test
    fun `a crate whose keys fill several slots pushes the next crates to the next page`() {
        val p = player("GuiRae")
        keyCrates(p)
        // guikeya's 70 keys take two stacks, 64 and 6, so with guikeyb's 2 the three page-1 slots
        // are full and guikeyc's 3 and guikeyd's 4 move to page 2.
        TestHost.run("crate key give guikeya 70 GuiRae", "crate key give guikeyb 2 GuiRae", "crate key give guikeyc 3 GuiRae", "crate key give guikeyd 4 GuiRae")
        withMenus({ it.getAsJsonObject("keyStorage").add("keySlots", JsonParser.parseString("[0,1,2]")) }) {
            TestHost.run(":as GuiRae crate key storage", ":click GuiRae 53")
            val s = gui("GuiRae")
            // Closed before the assertion, so a failing check does not leave the screen open.
            TestHost.run(":close GuiRae")
            assertEquals(listOf("3x", "4x"), (0..1).map { s[it]?.substringBefore(" ") })
        }
    }

    @Test
    fun `gui slots never give or take items and shift-clicks swap main inventory and hotbar`() {
        val p = player("GuiRae")
        keyCrates(p)
        // :hand puts 10 stone in the hand, which inv reads at index 0.
        TestHost.run("crate key give guikeya 5 GuiRae", ":hand GuiRae minecraft:stone 10", ":as GuiRae crate key storage")
        // Kept so the picked-up stack can be read through method_34255 after later clicks.
        val handler = p.field_7512!!
        // Size 54: main inventory 54..80, hotbar 81..89.
        TestHost.run(":click GuiRae 0", ":click GuiRae 0 shift")
        assertTrue(handler.method_34255().method_7960())
        assertContains(gui("GuiRae")[0]!!, "5x minecraft:tripwire_hook")
        // Entries equal to class_1799.field_8037's string are skipped, leaving only the stone: no
        // key reached the inventory.
        assertEquals(listOf("10x minecraft:stone"), inv(p).filter { it != class_1799.field_8037.toString() })

        // A shift-click on hotbar slot 81 sends the stone to the main inventory, which inv reads
        // from index 9.
        TestHost.run(":click GuiRae 81 shift")
        assertEquals("10x minecraft:stone", inv(p)[9])
        // A shift-click on main slot 54 sends it back to the hotbar, index 0.
        TestHost.run(":click GuiRae 54 shift")
        assertEquals("10x minecraft:stone", inv(p)[0])

        // A plain click picks the stone up, then a click on empty GUI slot 3 tries to drop it: the
        // slot stays empty and the stone stays picked up.
        TestHost.run(":click GuiRae 81", ":click GuiRae 3")
        assertNull(gui("GuiRae")[3])
        assertEquals("10x minecraft:stone", handler.method_34255().toString())
        TestHost.run(":close GuiRae")
        // Closing the screen puts the picked-up stone back at index 0.
        assertEquals("10x minecraft:stone", inv(p)[0])
    }
}
