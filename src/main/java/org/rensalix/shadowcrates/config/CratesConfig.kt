/*
 * Loads, holds and writes back the plugin's configuration as four pretty-printed JSON files, and
 * turns message keys into formatted text. loadConfig reads each file through the shared gson into
 * the data classes below, falls back to defaults for absent files and lowercases crate ids. It
 * then calls saveConfig, so every file on disk holds the full merged result. The crates map and
 * the config, menu and message fields are shared state read after loading; getMessage combines the
 * merged messages with %name% substitution and CustomColorParser.
 */
package org.rensalix.shadowcrates.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import net.minecraft.class_5250
import org.rensalix.shadowcrates.utils.CustomColorParser

/**
 * Settings, messages, crates and menus, each kept in its own JSON file under config/shadowcrates.
 * Every data class parameter has a default, so Gson fills a key missing from a file with it.
 */
object CratesConfig {

    val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    /**
     * A relative path, resolved against the server's working directory.
     */
    private val folder = File("config/shadowcrates")
    private val configFile = File(folder, "config.json")
    private val messagesFile = File(folder, "messages.json")
    private val cratesFile = File(folder, "crates.json")
    private val menusFile = File(folder, "menus.json")

    var config = MainConfig()
        private set
    /**
     * Holds DEFAULT_MESSAGES overlaid with messages.json; set only by loadConfig.
     */
    private var messages: Map<String, String> = emptyMap()

    /**
     * Lowercase crate id to crate.
     */
    @JvmField
    val crates: MutableMap<String, CrateConfig> = linkedMapOf()

    var menuPreviewConfig = CratePreviewMenuConfig()
        private set
    var menuKeyStorageConfig = CrateKeyStorageMenuConfig()
        private set
    private var menuStorageConfig = CrateStorageMenuConfig()

    fun getCrates(): Map<String, CrateConfig> = crates

    fun getMenuStorageConfig(): CrateStorageMenuConfig = menuStorageConfig

    /**
     * Reads every file, writing defaults for those that are missing. Messages missing from the
     * file keep their default text.
     */
    fun loadConfig() {
        folder.mkdirs()
        // An absent file yields null and so a default MainConfig; Gson also returns null for an
        // empty file, giving the same default, while malformed JSON throws out of loadConfig.
        config = read(configFile, object : TypeToken<MainConfig>() {}.type) ?: MainConfig()
        // Defaults go in first and the file's entries override them, so a messages.json holding
        // only "inUse" keeps every other default text and replaces that one; keys not among the
        // defaults are kept as well.
        messages = DEFAULT_MESSAGES.toMutableMap().apply {
            putAll(read<Map<String, String>>(messagesFile, object : TypeToken<Map<String, String>>() {}.type) ?: emptyMap())
        }
        val loadedCrates = read<Map<String, CrateConfig>>(cratesFile, object : TypeToken<Map<String, CrateConfig>>() {}.type)
        // Cleared before refilling, so a reload drops crates removed from the file instead of
        // keeping them.
        crates.clear()
        // Two ids that differ only in case, like "Box" and "box", collapse to one key, and the one
        // iterated last wins.
        loadedCrates?.forEach { (id, crate) -> crates[id.lowercase()] = crate }
        val menus = read(menusFile, object : TypeToken<MenusConfig>() {}.type) ?: MenusConfig()
        menuPreviewConfig = menus.preview
        menuStorageConfig = menus.storage
        menuKeyStorageConfig = menus.keyStorage
        // Writing back creates any missing file, adds keys missing from each file with their
        // defaults, and rewrites crates.json with lowercase ids.
        saveConfig()
    }

    fun saveConfig() {
        folder.mkdirs()
        // Each writeText replaces its whole file; the four writes run one after another, so a
        // failure midway leaves earlier files updated and later ones not.
        configFile.writeText(gson.toJson(config))
        messagesFile.writeText(gson.toJson(messages))
        cratesFile.writeText(gson.toJson(crates))
        menusFile.writeText(gson.toJson(MenusConfig(menuPreviewConfig, menuStorageConfig, menuKeyStorageConfig)))
    }

    /**
     * The type token carries the generic type, such as Map<String, CrateConfig>, that T alone
     * loses at runtime.
     */
    private fun <T> read(file: File, type: Type): T? =
        if (file.exists()) gson.fromJson<T>(file.readText(), type) else null

    /**
     * The message for key with each %name% replaced by its value, formatted by CustomColorParser.
     */
    fun getMessage(key: String, vararg placeholders: Pair<String, String>): class_5250 {
        // An unknown key is shown as the key itself, so getMessage("typo") yields the text "typo".
        var text = messages[key] ?: key
        // Pairs are applied in order and each replaces every occurrence; for gaveKey with amount
        // 2, crate cmdphys and player Alex the text becomes "&aGave &e2 &acmdphys key(s) to
        // &eAlex&a." before colour parsing. A value that itself contains a later %name% is
        // replaced too.
        placeholders.forEach { (name, value) -> text = text.replace("%$name%", value) }
        return CustomColorParser.processAllFormats(text)
    }

    data class MainConfig(
        val database: DatabaseConfig = DatabaseConfig(),
        val logSystems: LogSystemsConfig = LogSystemsConfig()
    )

    data class DatabaseConfig(
        val enabled: Boolean = false,
        val type: String = "json",
        val mysql: MySQLConfig = MySQLConfig(),
        val mongodb: MongoConfig = MongoConfig()
    )

    data class MySQLConfig(
        val host: String = "127.0.0.1",
        val port: Int = 3306,
        val database: String = "shadowcrates",
        val username: String = "shadowcrates",
        val password: String = ""
    ) {
        /** Only a loopback host may be reached without TLS. */
        val isLoopback: Boolean get() = host in setOf("127.0.0.1", "localhost", "::1")
    }

    data class MongoConfig(
        val connectionString: String? = null,
        val host: String = "127.0.0.1",
        val port: Int = 27017,
        val database: String = "shadowcrates",
        val username: String? = null,
        val password: String? = null,
        val authDb: String = "admin"
    )

    data class LogSystemsConfig(val logCrates: Boolean = true)

    /**
     * These defaults are also what Gson applies for any key missing from a crate entry in
     * crates.json.
     */
    data class CrateConfig(
        val crateID: String = "",
        val crateName: String = "",
        val screenName: String = "",
        val requirePermission: Boolean = false,
        val permission: String = "",
        val openSound: String = "",
        val rewardSound: String = "",
        val movingItemSound: String = "",
        val particleType: String = "minecraft:happy_villager",
        val animationType: String = "default",
        val animationSteps: Int = 40,
        val animationInterval: Long = 200L,
        val animationFillers: Boolean = true,
        val idleParticles: IdleParticleConfig = IdleParticleConfig(),
        val openCost: CrateOpenCost = CrateOpenCost(),
        val keyItem: CrateKeyItem = CrateKeyItem(),
        val prizes: List<CratePrize> = emptyList()
    )

    data class IdleParticleConfig(
        val enabled: Boolean = false,
        val particleType: String = "minecraft:happy_villager",
        val animation: String = "orbit",
        val radius: Double = 1.0,
        val yOffset: Double = 1.0,
        val speed: Double = 0.5,
        val count: Int = 12
    )

    data class CrateOpenCost(
        val mode: String = "key",
        val moneyPrice: String = "0",
        val moneyCurrency: String = "money",
        val moneyProvider: String = "auto",
        val itemMaterial: String? = null,
        val itemAmount: Int = 1,
        val itemDetectByMaterialOnly: Boolean = true
    )

    data class CrateKeyItem(
        val isVirtualKey: Boolean = false,
        val material: String = "minecraft:tripwire_hook",
        val amount: Int = 1,
        val customModelData: Int? = null,
        val displayname: String = "",
        val lore: List<String> = emptyList(),
        val hideTooltip: Boolean = false,
        val enchantEffect: Boolean = false
    )

    /**
     * Nullable fields stay null when the key is absent from JSON, so readers can tell "not set"
     * from a value; the three message flags default to false instead.
     */
    data class CratePrize(
        val type: String = "item",
        val weight: Double? = null,
        val material: String? = null,
        val amount: Int? = null,
        val displayname: String? = null,
        val lore: List<String>? = null,
        val enchants: List<EnchantmentConfig>? = null,
        val attributes: List<AttributeConfig>? = null,
        val unbreakable: Boolean? = null,
        val hideTooltip: Boolean? = null,
        val enchantEffect: Boolean? = null,
        val customModelData: Int? = null,
        val command: String? = null,
        val displayItem: CommandDisplayItem? = null,
        val pack: List<PrizePackEntry>? = null,
        val randomList: List<WeightedPrizeEntry>? = null,
        val storageClaimFreeSlots: Int? = null,
        val messageGlobal: Boolean = false,
        val messagePlayer: Boolean = false,
        val messageCustom: Boolean = false,
        val broadcastGlobal: String? = null,
        val broadcastPlayer: String? = null,
        val broadcastCustom: String? = null
    )

    data class CommandDisplayItem(
        val material: String? = null,
        val amount: Int = 1,
        val displayname: String? = null,
        val lore: List<String>? = null,
        val enchantEffect: Boolean = false,
        val hideTooltip: Boolean? = null,
        val customModelData: Int? = null
    )

    data class PrizePackEntry(
        val material: String? = null,
        val amount: Int? = null,
        val displayname: String? = null,
        val lore: List<String>? = null,
        val enchants: List<EnchantmentConfig>? = null,
        val attributes: List<AttributeConfig>? = null,
        val unbreakable: Boolean? = null,
        val hideTooltip: Boolean? = null,
        val customModelData: Int? = null,
        val command: String? = null
    )

    data class WeightedPrizeEntry(
        val weight: Double = 0.0,
        val command: String? = null,
        val material: String? = null,
        val amount: Int? = null,
        val displayname: String? = null,
        val lore: List<String>? = null,
        val enchants: List<EnchantmentConfig>? = null,
        val attributes: List<AttributeConfig>? = null,
        val unbreakable: Boolean? = null,
        val hideTooltip: Boolean? = null,
        val customModelData: Int? = null
    )

    data class EnchantmentConfig(val name: String = "", val level: Int = 1)

    data class AttributeConfig(
        val name: String = "",
        val amount: Double = 0.0,
        val operation: String = "add",
        val slot: String = "any"
    )

    /**
     * A button object in JSON that omits a field gets these defaults, not the ones the menu
     * classes pass, so a closeButton written as {"slot": 22} becomes paper with an empty name.
     */
    data class ButtonConfig(
        val slot: Int = 0,
        val material: String = "minecraft:paper",
        val name: String = "",
        val customModelData: Int? = null
    )

    /**
     * With size 27, previewSlots 10..16 give 7 prize slots per page and fillerSlots cover 0..9 and
     * 17..26, 20 slots in all. In chanceText the % after %value% is a literal percent sign, so
     * with %value% replaced by 12.50 it reads "Chance: 12.50%".
     */
    data class CratePreviewMenuConfig(
        val size: Int = 27,
        val previewSlots: List<Int> = (10..16).toList(),
        val fillersEnabled: Boolean = true,
        val fillerSlots: List<Int> = (0..9).toList() + (17..26).toList(),
        val fillItem: String = "minecraft:gray_stained_glass_pane",
        val fillerName: String = " ",
        val fillerCustomModelData: Int? = null,
        val closeButton: ButtonConfig = ButtonConfig(22, "minecraft:barrier", "&cClose"),
        val previousPageButton: ButtonConfig = ButtonConfig(18, "minecraft:arrow", "&ePrevious page"),
        val nextPageButton: ButtonConfig = ButtonConfig(26, "minecraft:arrow", "&eNext page"),
        val chanceFormat: String = "TWO_DECIMALS",
        val chanceText: String = "&7Chance: &e%value%%"
    )

    /**
     * The 54-slot default splits into 45 storage slots (0..44), six fillers, and 45, 49 and 53 for
     * previous page, close and next page, so every slot is used exactly once.
     */
    data class CrateStorageMenuConfig(
        val size: Int = 54,
        val title: String = "&8Prize Storage",
        val storageSlots: List<Int> = (0..44).toList(),
        val fillerSlots: List<Int> = listOf(46, 47, 48, 50, 51, 52),
        val fillItem: String = "minecraft:gray_stained_glass_pane",
        val fillerName: String = " ",
        val fillerCustomModelData: Int? = null,
        val closeButton: ButtonConfig = ButtonConfig(49, "minecraft:barrier", "&cClose"),
        val previousPageButton: ButtonConfig = ButtonConfig(45, "minecraft:arrow", "&ePrevious page"),
        val nextPageButton: ButtonConfig = ButtonConfig(53, "minecraft:arrow", "&eNext page")
    )

    /**
     * Same 54-slot layout as the storage menu, with keySlots in place of storageSlots.
     */
    data class CrateKeyStorageMenuConfig(
        val size: Int = 54,
        val title: String = "&8Key Storage",
        val keySlots: List<Int> = (0..44).toList(),
        val fillersEnabled: Boolean = true,
        val fillerSlots: List<Int> = listOf(46, 47, 48, 50, 51, 52),
        val fillItem: String = "minecraft:gray_stained_glass_pane",
        val fillerName: String = " ",
        val fillerCustomModelData: Int? = null,
        val closeButton: ButtonConfig = ButtonConfig(49, "minecraft:barrier", "&cClose"),
        val previousPageButton: ButtonConfig = ButtonConfig(45, "minecraft:arrow", "&ePrevious page"),
        val nextPageButton: ButtonConfig = ButtonConfig(53, "minecraft:arrow", "&eNext page")
    )

    /**
     * All three menus live in one menus.json under the keys preview, storage and keyStorage.
     */
    data class MenusConfig(
        val preview: CratePreviewMenuConfig = CratePreviewMenuConfig(),
        val storage: CrateStorageMenuConfig = CrateStorageMenuConfig(),
        val keyStorage: CrateKeyStorageMenuConfig = CrateKeyStorageMenuConfig()
    )

    /**
     * loadConfig lays messages.json over these; the %name% markers must match the pair names
     * callers pass to getMessage, and & codes are left for CustomColorParser.
     */
    private val DEFAULT_MESSAGES = mapOf(
        "crateCreated" to "&aCrate &e%crate% &acreated.",
        "crateRemoved" to "&aCrate &e%crate% &aremoved.",
        "crateNotFound" to "&cCrate &e%crate% &cnot found.",
        "cratesReloaded" to "&aShadowCrates reloaded.",
        "crateSet" to "&aBlock bound to crate &e%crate%&a.",
        "crateUnsetBreak" to "&aBlock unbound from crate &e%crate%&a.",
        "crateInvalidAnimation" to "&cThis crate's animation cannot be opened remotely.",
        "crateOpenedForPlayer" to "&aOpened &e%crate% &afor &e%player%&a.",
        "crateOpenedForPlayers" to "&aOpened &e%crate% &afor &e%count% &aplayers.",
        "gaveKey" to "&aGave &e%amount% &a%crate% key(s) to &e%player%&a.",
        "gaveKeyMany" to "&aGave &e%amount% &a%crate% key(s) to &e%count% &aplayers.",
        "gaveAllKeys" to "&aGave &e%amount% &akey(s) of &e%count% &acrates to &e%player%&a.",
        "gaveAllKeysMany" to "&aGave &e%amount% &akey(s) of &e%crates% &acrates to &e%count% &aplayers.",
        "virtualKeyCount" to "&e%player% &ahas &e%amount% &a%crate% key(s).",
        "virtualKeyCleared" to "&aCleared &e%player%&a's %crate% keys.",
        "virtualKeyClearedMany" to "&aCleared %crate% keys of &e%count% &aplayers.",
        "virtualKeyClearedAll" to "&aCleared &e%count% &akey(s) of &e%player%&a.",
        "virtualKeyClearedAllMany" to "&aCleared all keys of &e%count% &aplayers.",
        "storageCleared" to "&aPrize storage cleared.",
        "storageClaim" to "&aPrize claimed from storage.",
        "backupCreated" to "&aBackup created.",
        "backupRestored" to "&aLatest backup restored.",
        "noBackupFound" to "&cNo backup found.",
        "noPermission" to "&cYou do not have permission.",
        "noPrizeFound" to "&cNo prize found in &e%crate%&c.",
        "notEnoughKeys" to "&cYou have no keys for &e%crate%&c.",
        "noKeyInHand" to "&cHold a key for &e%crate% &cin your hand.",
        "invalidKeyItem" to "&cThat is not a key for &e%crate%&c.",
        "notEnoughMoney" to "&cYou need &e%price% %currency% &cto open &e%crate%&c.",
        "mustHoldCostItem" to "&cHold &e%item% &cto open &e%crate%&c.",
        "missingCostItem" to "&cYou need &e%amount%x %item% &cto open &e%crate%&c.",
        "inventoryFull" to "&cYour inventory is full.",
        "inventoryFullStored" to "&eYour inventory is full: the prize was put in your prize storage.",
        "alreadyOpening" to "&cYou are already opening a crate.",
        "inUse" to "&cThis crate is in use."
    )
}
