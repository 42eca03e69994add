/*
 * Tests each storage backend the mod can switch to by rewriting the database section of
 * config.json and reinitializing the database manager on the server thread. StorageKit holds the
 * shared steps: it saves the live config, edits the file and swaps the store. In a finally it
 * writes the old file back and reinitializes, so later tests run on JSON again. backend() sends
 * keys and a block binding through commands and checks them on the adapter, then uses the adapter
 * directly for prizes, locations and stats. Two more tests cover an older SQLite table and the
 * fallback to JSON when a store cannot connect.
 */
package org.rensalix.shadowcrates

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.random.Random
import kotlin.reflect.KClass
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.minecraft.class_2338
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.config.CratesConfig.CratePrize
import org.rensalix.shadowcrates.database.CratesDatabaseAdapter
import org.rensalix.shadowcrates.database.CratesDatabaseManager
import org.rensalix.shadowcrates.database.MariaDBCratesAdapter
import org.rensalix.shadowcrates.database.MongoCratesAdapter
import org.rensalix.shadowcrates.database.MySQLCratesAdapter
import org.rensalix.shadowcrates.database.SQLiteCratesAdapter
import org.rensalix.shadowcrates.manager.CrateManager

/** Switching the storage named in config.json; every switch is undone in a finally. */
internal object StorageKit {
    private val configFile = File("config/shadowcrates/config.json")
    const val DIM = "minecraft:overworld"

    /**
     * submitAndWait holds the test thread until task has finished on the server thread, so a test
     * can read the results right after.
     */
    fun onServer(task: () -> Unit) = TestHost.host.server().submitAndWait(Runnable { task() })

    /** A joined op player with a fresh name (its UUID is new on every run, also in the shared MariaDB). */
    fun player(prefix: String): Pair<String, UUID> {
        // nextInt(100000, 999999) adds six digits, e.g. prefix Sb gives Sb483920, so names from
        // different runs rarely collide.
        val name = prefix + Random.nextInt(100000, 999999)
        return name to TestHost.host.join(name, true).method_5667()
    }

    /**
     * x and z each fall in 20000..29999 and y is fixed at 70, the same 70 the tests pass to :look.
     */
    fun spot(): class_2338 = class_2338(Random.nextInt(20000, 30000), 70, Random.nextInt(20000, 30000))

    /** A crate with virtual keys, saved to crates.json. */
    fun virtualCrate(id: String) {
        TestHost.run("crate create $id")
        onServer {
            val crate = CratesConfig.crates.getValue(id)
            // Only the key item's isVirtualKey changes in the copy; saveConfig then writes the
            // changed crate to crates.json.
            CratesConfig.crates[id] = crate.copy(keyItem = crate.keyItem.copy(isVirtualKey = true))
            CratesConfig.saveConfig()
        }
    }

    /** Saves the live config (so crates only held in memory survive a reload), edits its database part; returns the file before. */
    fun writeDatabase(edit: JsonObject.() -> Unit): String {
        onServer { CratesConfig.saveConfig() }
        val original = configFile.readText()
        val json = JsonParser.parseString(original).asJsonObject
        json.getAsJsonObject("database").edit()
        // Only the database object is edited, but Gson writes the whole file back in compact form,
        // so the exact original text is returned for restore.
        configFile.writeText(json.toString())
        return original
    }

    fun restore(original: String) = configFile.writeText(original)

    fun JsonObject.use(type: String) { addProperty("enabled", true); addProperty("type", type) }

    /**
     * The mariadb test reuses this same mysql section, and the fallback test passes a closed port
     * instead of 3306.
     */
    fun JsonObject.sql(port: Int = 3306) = add("mysql", JsonObject().apply {
        addProperty("host", "127.0.0.1"); addProperty("port", port); addProperty("database", "shadowcrates_test")
        addProperty("username", "shadowcrates"); addProperty("password", "shadowcrates")
    })

    /** Runs block on the store CratesDatabaseManager.initialize creates from the edited config, then back to JSON. */
    fun withStore(type: KClass<*>, edit: JsonObject.() -> Unit, block: (CratesDatabaseAdapter) -> Unit) {
        val original = writeDatabase(edit)
        try {
            // loadConfig runs first so that initialize reads the edited database section; the
            // finally runs the same steps on the restored file.
            onServer { CratesConfig.loadConfig(); CratesDatabaseManager.shutdown(); CratesDatabaseManager.initialize() }
            val adapter = CratesDatabaseManager.adapter
            assertTrue(type.isInstance(adapter), "store is $adapter")
            block(adapter!!)
        } finally {
            // Runs even when block fails; the reload on the old file returns to JSON and reloads
            // crate locations into CrateManager for later tests.
            restore(original)
            onServer {
                CratesConfig.loadConfig(); CratesDatabaseManager.shutdown(); CratesDatabaseManager.initialize()
                CrateManager.loadCrateLocations()
            }
        }
    }

    fun captureOut(block: () -> Unit): String {
        val old = System.out
        val buf = ByteArrayOutputStream()
        // UTF-8 lets the ❌ and ✅ markers in the mod's messages be matched later; the old stream
        // comes back even if block throws.
        System.setOut(PrintStream(buf, true, "UTF-8"))
        try { block() } finally { System.setOut(old) }
        return buf.toString("UTF-8")
    }
}

class StorageBackendTest {
    private val a = CratePrize(type = "command", weight = 1.0, command = "say a")
    private val b = CratePrize(type = "item", weight = 2.0, material = "minecraft:diamond", amount = 3, lore = listOf("B"))
    private val c = CratePrize(type = "command", weight = 3.0, command = "say c")

    /** Keys and a binding through the commands, then prizes, locations and stats straight on the adapter. */
    private fun backend(type: KClass<*>, edit: JsonObject.() -> Unit) {
        StorageKit.virtualCrate("storagebk")
        val (name, id) = StorageKit.player("Sb")
        val pos = StorageKit.spot()
        try {
            StorageKit.withStore(type, edit) { s ->
                TestHost.run("crate key give storagebk 3 $name", "crate key give storagebk 2 $name")
                // Gives of 3 and 2 must add up, so both the count command and getAllVirtualKeys
                // report 5 from the adapter.
                assertContains(TestHost.run("crate key count $name storagebk"), "[feedback] $name has 5 storagebk key(s).")
                assertEquals(mapOf("storagebk" to 5), s.getAllVirtualKeys(id))
                assertContains(s.getAllKeyUUIDsFromDb(), id)
                s.clearVirtualKeys(id, "storagebk")
                assertEquals(0, s.getVirtualKeyCount(id, "storagebk"))

                listOf(a, b, c).forEach { s.saveStoredPrize(id, it) }
                assertEquals(listOf(a, b, c), s.getStoredPrizes(id))
                assertContains(s.getAllPrizeUUIDsFromDb(), id)
                // Index 1 is the second saved prize, b, so a and c remain in their original order.
                s.removeStoredPrize(id, 1)
                assertEquals(listOf(a, c), s.getStoredPrizes(id))
                s.clearStoredPrizes(id)
                assertEquals(emptyList(), s.getStoredPrizes(id))

                // :look points the player at the random spot before crate set runs as that player
                // and binds that block.
                val out = TestHost.run(":look $name ${pos.method_10263()} 70 ${pos.method_10260()}", ":as $name crate set storagebk")
                assertContains(out, "[to $name] Block bound to crate storagebk.")
                assertEquals("storagebk", s.getAllCrateLocations()[StorageKit.DIM to pos])
                s.removeCrateLocation(StorageKit.DIM, pos)
                assertNull(s.getAllCrateLocations()[StorageKit.DIM to pos])

                // The second save for the same player replaces the first, so loadStats returns
                // only totalOpened 2.
                s.saveStats(id, """{"totalOpened":1}""")
                s.saveStats(id, """{"totalOpened":2}""")
                assertEquals("""{"totalOpened":2}""", s.loadStats(id))
            }
        } finally {
            TestHost.run(":leave $name")
        }
    }

    @Test
    fun `sqlite store keeps keys, prizes, locations and stats`() =
        backend(SQLiteCratesAdapter::class) { with(StorageKit) { use("sqlite") } }

    @Test
    fun `mysql store through mysql-connector-j keeps keys, prizes, locations and stats`() =
        backend(MySQLCratesAdapter::class) { with(StorageKit) { use("mysql"); sql() } }

    @Test
    fun `mariadb store keeps keys, prizes, locations and stats`() =
        backend(MariaDBCratesAdapter::class) { with(StorageKit) { use("mariadb"); sql() } }

    @Test
    fun `mongodb store on mongo-java-server keeps keys, prizes, locations and stats`() {
        // Port 0 is passed and the real port is read back from localAddress; shutdownNow stops the
        // server however the test ends.
        val mongo = host.Host.startMongo(0)
        try {
            backend(MongoCratesAdapter::class) {
                with(StorageKit) { use("mongodb") }
                add("mongodb", JsonObject().apply {
                    addProperty("host", "127.0.0.1"); addProperty("port", mongo.localAddress.port)
                    addProperty("database", "storagetest")
                })
            }
        } finally {
            mongo.shutdownNow()
        }
    }

    @Test
    fun `an older SQLite file gains its search columns, and each crate name keeps one key row`() {
        val id = UUID.randomUUID()
        val db = File("config/shadowcrates/shadowcrates.db").apply { delete() }
        java.sql.DriverManager.getConnection("jdbc:sqlite:$db").use { c -> c.createStatement().use {
            it.execute("CREATE TABLE virtual_keys (playerId TEXT NOT NULL, crateName TEXT NOT NULL, amount INTEGER NOT NULL, PRIMARY KEY (playerId, crateName))")
            // The stored name has a capital and an accent while the lookups below use epico, so
            // both spellings must reach this row.
            it.execute("INSERT INTO virtual_keys VALUES ('$id', 'Épico', 4)")
        } }
        try {
            StorageKit.withStore(SQLiteCratesAdapter::class, { with(StorageKit) { use("sqlite") } }) { s ->
                assertEquals(4, s.getVirtualKeyCount(id, "epico"))
                s.saveVirtualKey(id, "epico", 6)
                assertEquals(6, s.getVirtualKeyCount(id, "Épico"))
                // Saving 6 under epico updated the old row: Épico reads 6 and the map holds the
                // single key epico, not two entries.
                assertEquals(mapOf("epico" to 6), s.getAllVirtualKeys(id))
            }
        } finally {
            db.delete()
        }
    }

    @Test
    fun `a store that cannot connect falls back to JSON and keeps the JSON data`() {
        StorageKit.virtualCrate("storagebk")
        val (name, _) = StorageKit.player("Sf")
        // The port is bound and closed at once, so nothing listens there and each connection
        // attempt below fails.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        try {
            TestHost.run("crate key give storagebk 2 $name")
            val stores = mapOf<String, JsonObject.() -> Unit>(
                "mysql" to { with(StorageKit) { sql(closed) } },
                "mariadb" to { with(StorageKit) { sql(closed) } },
                "mongodb" to { add("mongodb", JsonObject().apply {
                    // serverSelectionTimeoutMS=300 makes the MongoDB driver give up after 300 ms
                    // instead of waiting much longer.
                    addProperty("connectionString", "mongodb://127.0.0.1:$closed/?serverSelectionTimeoutMS=300") }) })
            for ((type, edit) in stores) {
                val original = StorageKit.writeDatabase { with(StorageKit) { use(type) }; edit() }
                try {
                    val out = StorageKit.captureOut {
                        assertContains(TestHost.run("crate reload"), "[feedback] ShadowCrates reloaded.")
                    }
                    assertContains(out, "[ShadowCrates] ❌ Failed to connect to database: $type")
                    assertContains(out, "[ShadowCrates] ✅ Fallback activated. Using local JSON storage.")
                    // After the fallback no adapter remains, and the 2 keys given before the
                    // switch are still counted from JSON.
                    assertFalse(CratesDatabaseManager.isUsingDatabase)
                    assertNull(CratesDatabaseManager.adapter)
                    assertContains(TestHost.run("crate key count $name storagebk"), "[feedback] $name has 2 storagebk key(s).")
                } finally {
                    StorageKit.restore(original)
                    TestHost.run("crate reload")
                }
            }
        } finally {
            TestHost.run(":leave $name")
        }
    }
}
