/*
 * Keeps the crate definitions, the map from world block positions to crate ids, and two locks that
 * stop a player or a block from running two openings at once, and drives each opening from click
 * to reward. A click on a bound block first passes a permission check. A left click opens the
 * preview. A right click takes either the block-locked path (openCrate) or the player-locked
 * remote path (openCrateRemotely). Both paths charge the open cost, roll a weighted prize, play
 * the open sound and hand off to an animation scheduler. finalizeCrateOpen ends an opening: it
 * clears both locks, then grants or stores the reward, logs it and sends messages, and until it
 * runs the locks stay held. Block bindings are kept in memory and mirrored to the database adapter
 * or to a JSON file, depending on CratesDatabaseManager.isUsingDatabase.
 */
package org.rensalix.shadowcrates.manager

import com.google.gson.reflect.TypeToken
import com.mojang.brigadier.StringReader
import java.io.File
import java.nio.file.Paths
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import net.minecraft.class_1799
import net.minecraft.class_2287
import net.minecraft.class_2338
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_5321
import net.minecraft.class_7157
import net.minecraft.server.MinecraftServer
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.config.CratesConfig.AttributeConfig
import org.rensalix.shadowcrates.config.CratesConfig.CommandDisplayItem
import org.rensalix.shadowcrates.config.CratesConfig.CrateConfig
import org.rensalix.shadowcrates.config.CratesConfig.CrateKeyItem
import org.rensalix.shadowcrates.config.CratesConfig.CratePrize
import org.rensalix.shadowcrates.config.CratesConfig.EnchantmentConfig
import org.rensalix.shadowcrates.database.CratesDatabaseManager
import org.rensalix.shadowcrates.gui.CratePreviewGui
import org.rensalix.shadowcrates.scheduler.CrateAnimationScheduler
import org.rensalix.shadowcrates.scheduler.CrateCSGOAnimationScheduler
import org.rensalix.shadowcrates.scheduler.CrateIdleParticles
import org.rensalix.shadowcrates.scheduler.CrateInstantAnimationScheduler
import org.rensalix.shadowcrates.scheduler.CrateMeteorAnimationScheduler
import org.rensalix.shadowcrates.scheduler.CratePickAnimationScheduler
import org.rensalix.shadowcrates.scheduler.CrateSlotMachineAnimationScheduler
import org.rensalix.shadowcrates.scheduler.CrateSuctionVortexAnimationScheduler
import org.rensalix.shadowcrates.scheduler.CrateWheelAnimationScheduler
import org.rensalix.shadowcrates.utils.PermissionsSystem

/**
 * Central orchestration for crate definitions, world block associations and opening flows.
 *
 * The scheduler handles visual effects; this object is responsible for:
 * - loading/saving crate configs and block bindings,
 * - permission + requirement checks,
 * - consuming keys/money/items,
 * - prize resolution and reward granting,
 * - broadcasting messages and placeholders.
 */
object CrateManager {

    /**
     * Single checker reused for every crate permission test in onBlockInteract, which passes level
     * 4 alongside the permission node.
     */
    private val permissions = PermissionsSystem()

    /**
     * Fallback location model used for file storage (when database is disabled).
     */
    data class CrateBlockLocation(
        val x: Int, val y: Int, val z: Int,
        val dimension: String,
        val crateName: String
    )

    /**
     * Map of crate block positions by dimension to configured crate id.
     *
     * Key: (dimension, blockPos)
     * Value: lowercase crate id
     */
    private val crateLocations = mutableMapOf<Pair<String, class_2338>, String>()

    /**
     * Current in-use lock by block position.
     */
    private val crateInUseBy = mutableMapOf<class_2338, UUID>()

    /**
     * Built from a relative path, so it resolves against the process working directory; load and
     * save both call mkdirs on it, so it need not exist beforehand.
     */
    private val dataFolder = Paths.get("config", "shadowcrates", "data").toFile()
    /**
     * Holds a JSON array of CrateBlockLocation records and is only read or written when database
     * mode is off.
     */
    private val crateLocationsFile = File(dataFolder, "crate_locations.json")

    /**
     * Players with an opening in progress.
     */
    internal val playersOpening: MutableSet<UUID> = Collections.newSetFromMap(ConcurrentHashMap<UUID, Boolean>())

    /**
     * Loads crate block locations from DB or file, depending on runtime mode.
     */
    fun loadCrateLocations() {
        // Clearing first means a reload drops bindings that are no longer in storage; if the
        // adapter is null or returns null, the map stays empty.
        crateLocations.clear()

        if (CratesDatabaseManager.isUsingDatabase) {
            CratesDatabaseManager.adapter?.getAllCrateLocations()?.let {
                crateLocations.putAll(it)
            }
        } else {
            // A missing file just means no bindings yet, so the method returns with an empty map
            // rather than creating the file.
            dataFolder.mkdirs()
            if (!crateLocationsFile.exists()) return

            val json = crateLocationsFile.readText()
            // The anonymous TypeToken subclass keeps the List element type available at runtime,
            // so Gson builds CrateBlockLocation objects instead of generic maps.
            val type = object : TypeToken<List<CrateBlockLocation>>() {}.type
            // Gson returns null for empty input, and that case returns with the map still empty.
            val locList = CratesConfig.gson.fromJson<List<CrateBlockLocation>>(
                json,
                type
            ) ?: return

            locList.forEach {
                val pos = class_2338(it.x, it.y, it.z)
                // Ids are lowercased so they match getCrate, which also lowercases; if the file
                // lists the same dimension and position twice, the later entry wins.
                crateLocations[Pair(it.dimension, pos)] = it.crateName.lowercase()
            }
        }
    }

    /**
     * Persists file-backed locations. Skipped in DB mode.
     */
    private fun saveCrateLocations() {
        // In database mode, setCrateBlock and unsetCrateBlock write single rows through the
        // adapter, so this whole-file rewrite is skipped.
        if (CratesDatabaseManager.isUsingDatabase) return

        dataFolder.mkdirs()
        // Each map key is split back into its position coordinates and dimension string, e.g. key
        // ("minecraft:overworld", position 10, 64, -5) with value "vote" becomes {x:10, y:64,
        // z:-5, dimension:"minecraft:overworld", crateName:"vote"}.
        val list = crateLocations.map { (k, v) ->
            CrateBlockLocation(k.second.method_10263(), k.second.method_10264(), k.second.method_10260(), k.first, v)
        }
        val json = CratesConfig.gson.toJson(list)
        // The whole file is rewritten on every set or unset, so the cost of each change grows with
        // the number of bound blocks.
        crateLocationsFile.writeText(json)
    }

    /**
     * Looks up a crate by case-insensitive id.
     */
    fun getCrate(name: String): CrateConfig? = CratesConfig.crates[name.lowercase()]

    /**
     * Returns a defensive copy of current crate block map.
     */
    fun snapshotCrateLocations(): Map<Pair<String, class_2338>, String> =
        crateLocations.toMap()

    /**
     * Creates a default crate with the given name.
     * Persisted immediately via [CratesConfig.saveConfig].
     */
    fun createCrate(name: String) {
        // Only the map key is lowercased. crateID, the names and the permission node keep the
        // caller's casing, so "Vote" is stored under "vote" with permission "crate.Vote". An
        // existing crate whose lowercased id matches is replaced without warning.
        CratesConfig.crates[name.lowercase()] = CrateConfig(
            crateID = name,
            crateName = "&b$name Crate",
            screenName = "&b$name Crate",
            requirePermission = true,
            permission = "crate.$name",
            openSound = "minecraft:block.chest.open",
            rewardSound = "minecraft:entity.player.levelup",
            movingItemSound = "minecraft:entity.item.pickup",
            particleType = "minecraft:happy_villager",
            animationType = "default",
            animationSteps = 40,
            animationInterval = 200L,
            idleParticles = CratesConfig.IdleParticleConfig(
                enabled = true,
                particleType = "minecraft:happy_villager",
                animation = "ring",
                radius = 1.0,
                yOffset = 1.05,
                speed = 0.5,
                count = 18
            ),
            openCost = CratesConfig.CrateOpenCost(
                mode = "key",
                moneyPrice = "500.0",
                moneyCurrency = "money",
                moneyProvider = "auto",
                itemMaterial = "minecraft:paper",
                itemAmount = 1,
                itemDetectByMaterialOnly = true
            ),
            keyItem = CrateKeyItem(
                false,
                "minecraft:tripwire_hook",
                1,
                1,
                "&a$name Key",
                listOf("&7This is a key to open crate $name"),
                true,
                true
            ),
            prizes = listOf(
                CratePrize(
                    type = "item",
                    weight = 40.0,
                    material = "minecraft:diamond_sword",
                    amount = 1,
                    displayname = "&bLegendary Sword",
                    lore = listOf("&7A powerful diamond sword!", "&eExclusive crate reward"),
                    enchants = listOf(
                        EnchantmentConfig("minecraft:sharpness", 5),
                        EnchantmentConfig("minecraft:unbreaking", 3)
                    ),
                    attributes = listOf(
                        AttributeConfig("minecraft:generic.attack_damage", 10.0, "add", "mainhand"),
                        AttributeConfig("minecraft:generic.attack_speed", -0.2, "add", "mainhand")
                    ),
                    unbreakable = true,
                    hideTooltip = true,
                    enchantEffect = true,
                    customModelData = 1234,
                    messageGlobal = true,
                    messagePlayer = true,
                    broadcastGlobal = "&6[Crate] &e%player% &7won &6%prizes% &7from &b%cratename%&7!",
                    broadcastPlayer = "&aYou opened &b%cratename% &aand received &6%prizes%&a!"
                ),
                CratePrize(
                    type = "command",
                    weight = 60.0,
                    command = "give %player% minecraft:cooked_beef 16",
                    displayItem = CommandDisplayItem(
                        material = "minecraft:cooked_beef",
                        amount = 16,
                        displayname = "&6Tasty Steak",
                        lore = listOf("&7Receive 16 cooked beef!"),
                        enchantEffect = false,
                        hideTooltip = true,
                        customModelData = 1234
                    ),
                    messageGlobal = true,
                    messagePlayer = true,
                    broadcastGlobal = "&6[Crate] &e%player% &7won &6%prizes% &7from &b%cratename%&7!",
                    broadcastPlayer = "&aYou opened &b%cratename% &aand received &6%prizes%&a!"
                )
            )
        )
        // The new entry is written out at once. The two default prizes weigh 40 and 60, so
        // getRandomPrize picks the sword for about 40 of every 100 rolls.
        CratesConfig.saveConfig()
    }

    /**
     * Deletes crate config from memory and config file.
     */
    fun deleteCrate(name: String): Boolean {
        // Both the check and the removal use the lowercased name, so deletion ignores case.
        // Returning false first means the config is not rewritten when nothing changed. Block
        // bindings that still point at the removed id stay in crateLocations, and because getCrate
        // then returns null, onBlockInteract ignores clicks on those blocks.
        if (!CratesConfig.crates.containsKey(name.lowercase())) return false
        CratesConfig.crates.remove(name.lowercase())
        CratesConfig.saveConfig()
        return true
    }

    /**
     * Reloads runtime config and crate block/locations state.
     */
    fun reloadAll() {
        // The old storage type and the runtime database flag are read before loadConfig replaces
        // CratesConfig.config, because afterwards only the new values can be seen.
        val oldStorageType = CratesConfig.config.database.type.lowercase()
        val wasDatabaseEnabled = CratesDatabaseManager.isUsingDatabase

        CratesConfig.loadConfig()

        val newStorageType = CratesConfig.config.database.type.lowercase()
        val isDatabaseEnabled = CratesConfig.config.database.enabled
        // Compares the runtime isUsingDatabase with the newly loaded enabled flag, and the old
        // type string with the new one, ignoring case; a change in either requests migration.
        val needsDataMigration = (oldStorageType != newStorageType) || (wasDatabaseEnabled != isDatabaseEnabled)

        // reinitialize is called on every reload and receives needsDataMigration; the success line
        // is printed only when migration was requested and reinitialize returned true.
        val migrationSuccess = CratesDatabaseManager.reinitialize(needsDataMigration)
        if (needsDataMigration && migrationSuccess) {
            println("[ShadowCrates] ✅ Storage system migrated successfully!")
        }

        // Locations are reloaded last, so they come from whichever storage reinitialize left in
        // use.
        loadCrateLocations()
    }

    /**
     * Binds a crate id to a world block and persists the mapping.
     */
    fun setCrateBlock(pos: class_2338, crateName: String, world: net.minecraft.class_1937) {
        // Returns without binding when world.field_9236 is true; past this point the world is cast
        // to class_3218, and its registry key gives the dimension string.
        if (world.field_9236) return
        // The dimension string together with the position forms the map key, so the same
        // coordinates in two dimensions can hold different crates.
        val dim = (world as class_3218).method_27983().method_29177().toString()
        val key = Pair(dim, pos)
        crateLocations[key] = crateName.lowercase()

        // Database mode stores just this one row, while file mode rewrites the whole location
        // file.
        if (CratesDatabaseManager.isUsingDatabase) {
            CratesDatabaseManager.adapter?.saveCrateLocation(dim, pos, crateName.lowercase())
        } else {
            saveCrateLocations()
        }
    }

    /**
     * Removes crate block association for position and world.
     */
    fun unsetCrateBlock(pos: class_2338, world: net.minecraft.class_1937) {
        // There is no early return here as in setCrateBlock, so callers must pass a class_3218 for
        // the cast to succeed. Removing an unbound position leaves the map unchanged, but in file
        // mode the file is still rewritten.
        val dim = (world as class_3218).method_27983().method_29177().toString()
        val key = Pair(dim, pos)
        crateLocations.remove(key)

        if (CratesDatabaseManager.isUsingDatabase) {
            CratesDatabaseManager.adapter?.removeCrateLocation(dim, pos)
        } else {
            saveCrateLocations()
        }
    }

    /**
     * Returns configured crate id at world position, if any.
     */
    fun getCrateAt(pos: class_2338, world: net.minecraft.class_1937): String? {
        // Uses the same (dimension, position) key as setCrateBlock and returns null for unbound
        // blocks, which callers treat as "not a crate"; the world must be a class_3218.
        val dim = (world as class_3218).method_27983().method_29177().toString()
        val key = Pair(dim, pos)
        return crateLocations[key]
    }

    /**
     * Handles block interaction entry:
     * - left-click: preview where allowed,
     * - right-click: open flow or remote animation flow.
     */
    fun onBlockInteract(player: class_3222, pos: class_2338, isRightClick: Boolean) {
        val server = player.field_13995
        // This runs before the crate lookup, so it happens for any block passed in, bound or not.
        CrateIdleParticles.startIfNeeded(server)

        val world = player.method_37908()
        val crateName = getCrateAt(pos, world) ?: return
        val cfg = getCrate(crateName) ?: return

        // Permission is checked only when the crate requires it and the node is non-blank; a
        // missing command source returns silently without any message.
        if (cfg.requirePermission && cfg.permission.isNotBlank()) {
            val source = player.method_5671() ?: return
            if (!permissions.hasPermission(source, cfg.permission, 4)) {
                player.method_7353(CratesConfig.getMessage("noPermission"), false)
                return
            }
        }

        // A left click only opens the preview GUI and returns, so previews never charge a cost or
        // take a lock.
        if (!isRightClick) {
            CratePreviewGui.openCratePreview(player, cfg, 1)
            return
        }

        // csgo, wheel, slots and pick are sent to openCrateRemotely, which marks the player rather
        // than the block. Several players can therefore run those at the same crate at once. Other
        // types stay block-locked.
        if (isGuiAnimation(cfg.animationType)) {
            openCrateRemotely(player, cfg)
            return
        }

        openCrate(player, cfg, pos)
    }

    /**
     * GUI-based animations are opened through the remote flow.
     */
    private fun isGuiAnimation(type: String): Boolean {
        // Compared after lowercasing, so "CSGO" in config counts as a GUI type.
        return when (type.lowercase()) {
            "csgo", "wheel", "slots", "pick" -> true
            else -> false
        }
    }

    /**
     * Block-bound open flow with a per-position lock, used for non-GUI animations.
     */
    private fun openCrate(player: class_3222, crate: CrateConfig, pos: class_2338) {
        val server = player.field_13995

        CrateIdleParticles.startIfNeeded(server)

        // Refuses players listed in playersOpening, which the remote flow fills, so a block
        // opening cannot start while a remote one runs.
        if (playersOpening.contains(player.method_5667())) {
            player.method_7353(CratesConfig.getMessage("alreadyOpening"), false)
            return
        }

        // Another player's lock on this block refuses the click. The player's own lock passes this
        // test but is caught by the next check.
        val inUse = crateInUseBy[pos]
        if (inUse != null && inUse != player.method_5667()) {
            player.method_7353(CratesConfig.getMessage("inUse"), false)
            return
        }

        // A player may hold at most one block lock anywhere; containsValue scans every entry in
        // the map.
        if (crateInUseBy.containsValue(player.method_5667())) {
            player.method_7353(CratesConfig.getMessage("alreadyOpening"), false)
            return
        }

        // The lock is taken before payment, so a second click arriving during payment sees it;
        // each early return below releases it again.
        crateInUseBy[pos] = player.method_5667()

        // The consume methods send their own failure messages, so this branch only releases the
        // lock.
        if (!consumeOpenRequirement(player, crate)) {
            crateInUseBy.remove(pos)
            return
        }

        // The roll happens after payment; when no prize has a positive weight, this branch
        // releases the lock and sends noPrizeFound.
        val prize = getRandomPrize(crate)
        if (prize == null) {
            crateInUseBy.remove(pos)
            player.method_7353(CratesConfig.getMessage("noPrizeFound", "crate" to crate.crateName), false)
            return
        }

        // The open sound plays at the player's position, not at the crate block.
        playSound(player, crate.openSound)

        // Unknown types and "default" go to CrateAnimationScheduler, the only scheduler that
        // receives animationSteps and animationInterval. GUI types reach this method only when it
        // is called directly, since onBlockInteract routes them to the remote flow first.
        when (crate.animationType.lowercase()) {
            "meteor" -> CrateMeteorAnimationScheduler.startMeteorAnimation(server, player, crate, prize, pos)
            "vortex" -> CrateSuctionVortexAnimationScheduler.startSuctionVortexAnimation(server, player, crate, prize, pos)
            "csgo" -> CrateCSGOAnimationScheduler.startCSGOAnimation(server, player, crate, prize, pos)
            "pick" -> CratePickAnimationScheduler.startPickAnimation(server, player, crate, prize, pos)
            "slots" -> CrateSlotMachineAnimationScheduler.startSlotMachineAnimation(server, player, crate, prize, pos)
            "wheel" -> CrateWheelAnimationScheduler.startWheelAnimation(server, player, crate, prize, pos)
            "instant" -> CrateInstantAnimationScheduler.startInstantAnimation(server, player, crate, prize, pos)
            else -> CrateAnimationScheduler.startCrateAnimation(server, player, crate, prize, crate.animationSteps, crate.animationInterval, pos)
        }
    }

    /**
     * Remote animation flow (no block position interaction required).
     */
    fun openCrateRemotely(player: class_3222, crate: CrateConfig): Boolean {
        val anim = crate.animationType.lowercase()
        // meteor is the only type in this list that is not a GUI type; vortex, instant and unknown
        // types are refused here with crateInvalidAnimation.
        val validRemoteAnimations = listOf("csgo", "slots", "wheel", "pick", "meteor")

        if (!validRemoteAnimations.contains(anim)) {
            player.method_7353(CratesConfig.getMessage("crateInvalidAnimation"), false)
            return false
        }

        // A player holding a block lock or already in playersOpening is refused, so the two flows
        // never overlap for one player.
        if (crateInUseBy.containsValue(player.method_5667()) ||
            playersOpening.contains(player.method_5667())
        ) {
            player.method_7353(CratesConfig.getMessage("alreadyOpening"), false)
            return false
        }

        // The player is marked before payment so that repeated triggers during payment are
        // refused; every failure path below removes the mark.
        playersOpening.add(player.method_5667())

        if (!consumeOpenRequirement(player, crate)) {
            playersOpening.remove(player.method_5667())
            return false
        }

        val prize = getRandomPrize(crate)
        if (prize == null) {
            playersOpening.remove(player.method_5667())
            player.method_7353(CratesConfig.getMessage("noPrizeFound", "crate" to crate.crateName), false)
            return false
        }

        playSound(player, crate.openSound)

        // The player's own block position is passed as pos, so finalizeCrateOpen later removes any
        // crateInUseBy entry at that position rather than at a crate block.
        val pos = player.method_24515()
        val server = player.field_13995

        // anim is already limited to the five names checked above, so the when needs no else
        // branch.
        when (anim) {
            "meteor" -> CrateMeteorAnimationScheduler.startMeteorAnimation(server, player, crate, prize, pos)
            "csgo" -> CrateCSGOAnimationScheduler.startCSGOAnimation(server, player, crate, prize, pos)
            "pick" -> CratePickAnimationScheduler.startPickAnimation(server, player, crate, prize, pos)
            "slots" -> CrateSlotMachineAnimationScheduler.startSlotMachineAnimation(server, player, crate, prize, pos)
            "wheel" -> CrateWheelAnimationScheduler.startWheelAnimation(server, player, crate, prize, pos)
        }

        // true means the cost was taken and an animation started; every false return happened
        // after the player was sent a reason.
        return true
    }

    /**
     * Finalizes reward granting + broadcast fan-out after animation selection.
     */
    fun finalizeCrateOpen(
        player: class_3222,
        crate: CrateConfig,
        prize: CratePrize,
        pos: class_2338
    ) {
        // Both locks are cleared first, before any reward branch can return early, so a stored
        // prize never leaves the player or block locked.
        playersOpening.remove(player.method_5667())
        crateInUseBy.remove(pos)

        // Stats are updated before the reward is granted, so openings whose prize is stored are
        // counted too.
        org.rensalix.shadowcrates.placeholders.ShadowCratesPlaceholderHandler.updateStats(
            player, crate.crateID, displaynameOrMaterial(prize)
        )

        playSound(player, crate.rewardSound)

        // A type outside the five names falls through with nothing granted, but still reaches the
        // log and the messages below.
        when (prize.type.lowercase()) {
            "item_pack" -> {
                // Free space is counted as the number of empty stacks in field_7547; partly filled
                // stacks the items could merge into are not counted.
                val freeSlots = player.method_31548().field_7547.count { it.method_7960() }
                // A pack is stored whole rather than split: 3 entries with 2 empty slots stores
                // it, while a null pack needs 0 slots and grants nothing.
                if (freeSlots < (prize.pack?.size ?: 0)) {
                    CrateStorageManager.savePrize(
                        player.method_5667(),
                        prize,
                        player.method_5477().getString()
                    )
                    player.method_7353(CratesConfig.getMessage("inventoryFullStored"), false)
                    // Returning here skips the open log and all three messages for prizes sent to
                    // storage.
                    return
                }
                // Each pack entry becomes its own stack through the pack builder and is inserted
                // one at a time.
                prize.pack?.forEach { packEntry ->
                    val stack = createPrizeItemStackFromPack(packEntry, player)
                    player.method_31548().method_7394(stack)
                }
            }

            "command_random" -> {
                // The sub-entry is drawn before the slot check, so when space is short, the
                // command already chosen is what gets stored.
                val selected = prize.randomList?.let { selectWeighted(it) }
                val cmd = selected?.command
                // Defaults to 1; with 2 configured and 1 empty slot, the chosen command is stored
                // instead of run.
                val storageClaimFreeSlots = prize.storageClaimFreeSlots ?: 1
                val freeSlots = player.method_31548().field_7547.count { it.method_7960() }
                if (freeSlots < storageClaimFreeSlots) {
                    if (cmd != null) {
                        // The stored prize is a plain "command" prize carrying the chosen command
                        // together with the parent's display item and message settings, so the
                        // stored copy holds one fixed command.
                        val concrete = CratesConfig.CratePrize(
                            type = "command",
                            command = cmd,
                            displayItem = prize.displayItem,
                            messageGlobal = prize.messageGlobal,
                            messagePlayer = prize.messagePlayer,
                            messageCustom = prize.messageCustom,
                            broadcastGlobal = prize.broadcastGlobal,
                            broadcastPlayer = prize.broadcastPlayer,
                            broadcastCustom = prize.broadcastCustom
                        )
                        CrateStorageManager.savePrize(
                            player.method_5667(), concrete, player.method_5477().getString()
                        )
                        player.method_7353(CratesConfig.getMessage("inventoryFullStored"), false)
                        return
                    } else {
                        player.method_7353(CratesConfig.getMessage("noPrizeFound", "crate" to crate.crateName), false)
                        return
                    }
                }
                if (cmd != null) {
                    val mgr = player.field_13995.method_3734()
                    val src = player.field_13995.method_3739()
                    // Runs as the server command source; %player% is replaced with the player's
                    // name, the only placeholder substituted in prize commands.
                    mgr.method_44252(src, cmd.replace("%player%", player.method_5477().getString()))
                } else {
                    player.method_7353(CratesConfig.getMessage("noPrizeFound", "crate" to crate.crateName), false)
                    return
                }
            }

            "item_random" -> {
                // Same weighted draw as command_random; a null randomList, an empty pool or an
                // entry without material all end in noPrizeFound with nothing given.
                val selected = prize.randomList?.let { selectWeighted(it) }
                if (selected != null && selected.material != null) {
                    val freeSlots = player.method_31548().field_7547.count { it.method_7960() }
                    if (freeSlots < 1) {
                        // A concrete "item" prize is stored with enchantEffect null;
                        // createPrizeItemStack only adds the glint when the flag is true, so
                        // stored random items get no forced glint.
                        val concrete = CratesConfig.CratePrize(
                            type = "item",
                            material = selected.material,
                            amount = selected.amount ?: 1,
                            displayname = selected.displayname,
                            lore = selected.lore,
                            enchants = selected.enchants,
                            attributes = selected.attributes,
                            enchantEffect = null,
                            unbreakable = selected.unbreakable,
                            hideTooltip = selected.hideTooltip,
                            customModelData = selected.customModelData,
                            messageGlobal = prize.messageGlobal,
                            messagePlayer = prize.messagePlayer,
                            messageCustom = prize.messageCustom,
                            broadcastGlobal = prize.broadcastGlobal,
                            broadcastPlayer = prize.broadcastPlayer,
                            broadcastCustom = prize.broadcastCustom
                        )
                        CrateStorageManager.savePrize(
                            player.method_5667(), concrete, player.method_5477().getString()
                        )
                        player.method_7353(CratesConfig.getMessage("inventoryFullStored"), false)
                        return
                    }
                    // Built through the pack builder, which sets name and lore only when present
                    // and never adds a glint; a null amount becomes 1 there.
                    val stack = createPrizeItemStackFromPack(
                        CratesConfig.PrizePackEntry(
                            material = selected.material,
                            amount = selected.amount,
                            displayname = selected.displayname,
                            lore = selected.lore,
                            enchants = selected.enchants,
                            attributes = selected.attributes,
                            unbreakable = selected.unbreakable,
                            hideTooltip = selected.hideTooltip,
                            customModelData = selected.customModelData
                        ),
                        player
                    )
                    player.method_31548().method_7394(stack)
                } else {
                    player.method_7353(CratesConfig.getMessage("noPrizeFound", "crate" to crate.crateName), false)
                    return
                }
            }

            "item" -> {
                // tryGivePrizeItem builds the stack and returns false only when no empty slot
                // exists, in which case the whole prize is stored.
                val ok = tryGivePrizeItem(player, prize)
                if (!ok) {
                    CrateStorageManager.savePrize(
                        player.method_5667(),
                        prize,
                        player.method_5477().getString()
                    )
                    player.method_7353(CratesConfig.getMessage("inventoryFullStored"), false)
                    return
                }
            }

            "command" -> {
                // Command prizes also need one empty slot even though no item is given here, so
                // with a full inventory they are stored instead of run.
                val freeSlots = player.method_31548().field_7547.count { it.method_7960() }
                if (freeSlots < 1) {
                    CrateStorageManager.savePrize(
                        player.method_5667(),
                        prize,
                        player.method_5477().getString()
                    )
                    player.method_7353(CratesConfig.getMessage("inventoryFullStored"), false)
                    return
                }
                // A null command runs nothing, yet the log and the messages below still go out.
                val cmd = prize.command
                if (cmd != null) {
                    val mgr = player.field_13995.method_3734()
                    val src = player.field_13995.method_3739()
                    mgr.method_44252(src, cmd.replace("%player%", player.method_5477().getString()))
                }
            }

            "command_pack" -> {
                // Needs only one empty slot no matter how many commands the pack holds.
                val freeSlots = player.method_31548().field_7547.count { it.method_7960() }
                if (freeSlots < 1) {
                    CrateStorageManager.savePrize(
                        player.method_5667(),
                        prize,
                        player.method_5477().getString()
                    )
                    player.method_7353(CratesConfig.getMessage("inventoryFullStored"), false)
                    return
                }
                val pack = prize.pack
                if (pack != null) {
                    for (packEntry in pack) {
                        // Entries without a command are skipped; the others run in list order,
                        // each with %player% replaced.
                        val cmd = packEntry.command ?: continue
                        val mgr = player.field_13995.method_3734()
                        val src = player.field_13995.method_3739()
                        mgr.method_44252(src, cmd.replace("%player%", player.method_5477().getString()))
                    }
                }
            }
        }

        // The key count is read after the key was taken, so it shows what is left. Both it and the
        // logged key type depend only on keyItem.isVirtualKey, even when the crate was paid with
        // money or items.
        val keysLeft = if (crate.keyItem.isVirtualKey)
            CrateKeyStorageManager.getKeyCount(player.method_5667(), crate.crateID)
        else null

        CrateLogManager.logOpen(
            player,
            crate.crateID,
            displaynameOrMaterial(prize),
            if (crate.keyItem.isVirtualKey) "virtual" else "item",
            keysLeft
        )

        // Sent to every player in the player list. %player%, %cratename% and %prizes% are replaced
        // before processAllFormats runs, so the substituted values pass through it too.
        if (prize.messageGlobal && !prize.broadcastGlobal.isNullOrBlank()) {
            val raw = prize.broadcastGlobal
                .replace("%player%", player.method_5477().getString())
                .replace("%cratename%", crate.crateName)
                .replace("%prizes%", displaynameOrMaterial(prize))
            player.field_13995.method_3760().method_14571().forEach { target ->
                target.method_7353(
                    org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(raw),
                    false
                )
            }
        }

        // The personal message replaces only %cratename% and %prizes%; any %player% in it is left
        // as typed.
        if (prize.messagePlayer && !prize.broadcastPlayer.isNullOrBlank()) {
            val formatted = prize.broadcastPlayer
                .replace("%cratename%", crate.crateName)
                .replace("%prizes%", displaynameOrMaterial(prize))
            player.method_7353(org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(formatted), false)
        }

        // broadcastCustom is run as a server command rather than sent as chat, with the same three
        // placeholders replaced.
        if (prize.messageCustom && !prize.broadcastCustom.isNullOrBlank()) {
            val formattedCmd = prize.broadcastCustom
                .replace("%player%", player.method_5477().getString())
                .replace("%prizes%", displaynameOrMaterial(prize))
                .replace("%cratename%", crate.crateName)
            val mgr = player.field_13995.method_3734()
            val src = player.field_13995.method_3739()
            mgr.method_44252(src, formattedCmd)
        }
    }

    /**
     * Builds an output item stack for pack entries.
     */
    fun createPrizeItemStackFromPack(
        entry: CratesConfig.PrizePackEntry,
        player: class_3222
    ): class_1799 {
        // A missing material falls back to "minecraft:paper" and a missing amount to 1.
        val matStr = entry.material ?: "minecraft:paper"
        val amt = entry.amount ?: 1

        // The vanilla parser is tried first so that bracketed component syntax in the material
        // string is applied; it returns null on any failure.
        var stack: class_1799? =
            parseWithVanilla(player.field_13995, matStr, amt)

        // If the parser rejects the string, the fallback drops everything from '[' on and looks up
        // the bare id, so "minecraft:diamond[...]" still yields a diamond; an unknown id yields
        // paper.
        if (stack == null) {
            val itemReg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41197)
            val base = stripAfterBracket(matStr)
            val baseId = class_2960.method_60654(base)
            val item = itemReg.method_17966(baseId).orElse(null)
                ?: itemReg.method_10223(class_2960.method_60654("minecraft:paper"))
            stack = class_1799(item as net.minecraft.class_1792, amt)
        }

        // st is the non-null stack from whichever attempt succeeded; each component set below
        // overrides the same component from the parsed string.
        val st = stack

        entry.customModelData?.let { data ->
            st.method_57379(net.minecraft.class_9334.field_49637, net.minecraft.class_9280(data))
        }
        // Tooltip hiding and unbreakable are only added when explicitly true; null or false leaves
        // the stack as parsed.
        if (entry.hideTooltip == true) {
            st.method_57379(net.minecraft.class_9334.field_49638, net.minecraft.class_3902.field_17274)
        }
        if (entry.unbreakable == true) {
            st.method_57379(net.minecraft.class_9334.field_49630, net.minecraft.class_9300(true))
        }

        // Name and lore are set only when configured, so a stack from a component string keeps its
        // own when the entry has none.
        entry.displayname?.let { name ->
            st.method_57379(
                net.minecraft.class_9334.field_49631,
                org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(name)
                    .method_10862(net.minecraft.class_2583.field_24360.method_10978(false))
            )
        }

        entry.lore?.let { loreList ->
            val loreComponents = loreList.map {
                org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(it).method_10862(
                    net.minecraft.class_2583.field_24360.method_10978(false)
                )
            }
            st.method_57379(net.minecraft.class_9334.field_49632, net.minecraft.class_9290(loreComponents))
        }

        // The builder starts from field_49385 rather than from the stack's current value, so
        // configured enchantments replace any from the component string. Names not found in the
        // registry are skipped silently.
        entry.enchants?.let { enchList ->
            val reg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41265)
            val builder = net.minecraft.class_9304.class_9305(net.minecraft.class_9304.field_49385)
            enchList.forEach { enchConf ->
                val enchOpt = reg.method_40264(
                    class_5321.method_29179(
                        net.minecraft.class_7924.field_41265,
                        class_2960.method_60654(enchConf.name)
                    )
                )
                enchOpt.ifPresent { ench -> builder.method_57550(ench, enchConf.level) }
            }
            st.method_57379(net.minecraft.class_9334.field_49633, builder.method_57549())
        }

        entry.attributes?.let { attrList ->
            val reg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41251)
            val builder = net.minecraft.class_9285.method_57480()
            attrList.forEach { attrConf ->
                val entryOpt = reg.method_40264(
                    class_5321.method_29179(
                        net.minecraft.class_7924.field_41251,
                        class_2960.method_60654(attrConf.name)
                    )
                )
                // Unknown operations count as "add" and unknown slots map to field_49216. The
                // modifier id is the attribute name itself, e.g. "minecraft:generic.attack_damage"
                // with amount 10.0, "add", "mainhand".
                entryOpt.ifPresent { attrHolder ->
                    val op = when (attrConf.operation.lowercase()) {
                        "multiply_base" -> net.minecraft.class_1322.class_1323.field_6330
                        "multiply_total" -> net.minecraft.class_1322.class_1323.field_6331
                        "add" -> net.minecraft.class_1322.class_1323.field_6328
                        else -> net.minecraft.class_1322.class_1323.field_6328
                    }
                    val slot = when (attrConf.slot.lowercase()) {
                        "mainhand" -> net.minecraft.class_9274.field_49217
                        "offhand" -> net.minecraft.class_9274.field_49218
                        "head" -> net.minecraft.class_9274.field_49223
                        "chest" -> net.minecraft.class_9274.field_49222
                        "legs" -> net.minecraft.class_9274.field_49221
                        "feet" -> net.minecraft.class_9274.field_49220
                        else -> net.minecraft.class_9274.field_49216
                    }
                    val modifier = net.minecraft.class_1322(
                        class_2960.method_60654(attrConf.name),
                        attrConf.amount,
                        op
                    )
                    builder.method_57487(attrHolder, modifier, slot)
                }
            }
            // Set whenever the list is non-null, even if it is empty or no names resolve, which
            // gives the stack an empty modifier component.
            st.method_57379(net.minecraft.class_9334.field_49636, builder.method_57486())
        }

        return st
    }

    /**
     * Builds the output item stack for non-pack prizes.
     */
    fun createPrizeItemStack(prize: CratePrize, player: class_3222): class_1799 {
        // Same parse-then-registry fallback as the pack builder, with paper and amount 1 as
        // defaults.
        val matStr = prize.material ?: "minecraft:paper"
        val amt = prize.amount ?: 1

        var stack: class_1799? =
            parseWithVanilla(player.field_13995, matStr, amt)

        if (stack == null) {
            val reg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41197)
            val base = stripAfterBracket(matStr)
            val baseId = class_2960.method_60654(base)
            val item = reg.method_17966(baseId).orElse(null)
                ?: reg.method_10223(class_2960.method_60654("minecraft:paper"))
            stack = class_1799(item as net.minecraft.class_1792, amt)
        }

        val st = stack

        // Unlike the pack builder, this always sets a name and lore, so a prize without
        // displayname shows "&eUnknown Prize", and a missing lore list replaces parsed lore with
        // none.
        val display = prize.displayname ?: "&eUnknown Prize"
        val loreList = prize.lore ?: emptyList()

        prize.customModelData?.let { data ->
            st.method_57379(net.minecraft.class_9334.field_49637, net.minecraft.class_9280(data))
        }
        if (prize.unbreakable == true) {
            st.method_57379(net.minecraft.class_9334.field_49630, net.minecraft.class_9300(true))
        }
        if (prize.hideTooltip == true) {
            st.method_57379(net.minecraft.class_9334.field_49638, net.minecraft.class_3902.field_17274)
        }

        st.method_57379(
            net.minecraft.class_9334.field_49631,
            org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(display)
                .method_10862(net.minecraft.class_2583.field_24360.method_10978(false))
        )

        val loreComponents = loreList.map {
            org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(it).method_10862(
                net.minecraft.class_2583.field_24360.method_10978(false)
            )
        }
        st.method_57379(net.minecraft.class_9334.field_49632, net.minecraft.class_9290(loreComponents))

        val enchReg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41265)
        // The builder starts from the enchantments the parsed stack already has, so configured
        // ones are added on top of those from the component string; the pack builder starts from
        // field_49385 instead.
        val enchBuilder = net.minecraft.class_9304.class_9305(
            st.method_57824(net.minecraft.class_9334.field_49633) ?: net.minecraft.class_9304.field_49385
        )
        prize.enchants?.forEach { enchConf ->
            val enchOpt = enchReg.method_40264(
                class_5321.method_29179(
                    net.minecraft.class_7924.field_41265,
                    class_2960.method_60654(enchConf.name)
                )
            )
            enchOpt.ifPresent { ench -> enchBuilder.method_57550(ench, enchConf.level) }
        }
        st.method_57379(net.minecraft.class_9334.field_49633, enchBuilder.method_57549())

        // The glint component is only added when enchantEffect is true; otherwise any enchantments
        // show with their normal look.
        if (prize.enchantEffect == true) {
            st.method_57379(net.minecraft.class_9334.field_49641, true)
        }

        // An empty attribute list is skipped entirely here, whereas the pack builder still writes
        // an empty component for it.
        prize.attributes?.let { attrList ->
            if (attrList.isNotEmpty()) {
                val reg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41251)
                val builder = net.minecraft.class_9285.method_57480()
                attrList.forEach { attrConf ->
                    val entryOpt = reg.method_40264(
                        class_5321.method_29179(
                            net.minecraft.class_7924.field_41251,
                            class_2960.method_60654(attrConf.name)
                        )
                    )
                    entryOpt.ifPresent { attrHolder ->
                        val op = when (attrConf.operation.lowercase()) {
                            "multiply_base" -> net.minecraft.class_1322.class_1323.field_6330
                            "multiply_total" -> net.minecraft.class_1322.class_1323.field_6331
                            "add" -> net.minecraft.class_1322.class_1323.field_6328
                            else -> net.minecraft.class_1322.class_1323.field_6328
                        }
                        val slot = when (attrConf.slot.lowercase()) {
                            "mainhand" -> net.minecraft.class_9274.field_49217
                            "offhand" -> net.minecraft.class_9274.field_49218
                            "head" -> net.minecraft.class_9274.field_49223
                            "chest" -> net.minecraft.class_9274.field_49222
                            "legs" -> net.minecraft.class_9274.field_49221
                            "feet" -> net.minecraft.class_9274.field_49220
                            else -> net.minecraft.class_9274.field_49216
                        }
                        val modifier = net.minecraft.class_1322(
                            class_2960.method_60654(attrConf.name),
                            attrConf.amount,
                            op
                        )
                        builder.method_57487(attrHolder, modifier, slot)
                    }
                }
                st.method_57379(net.minecraft.class_9334.field_49636, builder.method_57486())
            }
        }

        return st
    }

    /**
     * Selects a base prize by its configured `weight`.
     *
     * Uses a simple weighted roll over all positive-weight prizes.
     */
    fun getRandomPrize(crate: CrateConfig): CratePrize? {
        // Prizes with a null or non-positive weight are dropped before summing, so they can never
        // be rolled.
        val validPrizes = crate.prizes.filter { (it.weight ?: 0.0) > 0.0 }
        val totalChance = validPrizes.sumOf { it.weight ?: 0.0 }

        if (totalChance <= 0.0) return null

        // The draw falls in [0, total). With weights 40 and 60 the total is 100: a draw of 40.0
        // returns the first prize because the test is <=, and 40.1 returns the second.
        val rand = Random.nextDouble(0.0, totalChance)
        var cumulative = 0.0

        for (prize in validPrizes) {
            cumulative += prize.weight ?: 0.0
            if (rand <= cumulative) return prize
        }

        // Reached only if floating-point rounding leaves the draw above the last running sum;
        // returns the final valid prize.
        return validPrizes.lastOrNull()
    }

    /**
     * Weighted selection helper for random subpools.
     */
    private fun selectWeighted(entries: List<CratesConfig.WeightedPrizeEntry>): CratesConfig.WeightedPrizeEntry? {
        // Same cumulative walk as getRandomPrize over non-null weights; an empty or
        // all-non-positive pool returns null, which callers report as noPrizeFound.
        val pool = entries.filter { it.weight > 0.0 }
        if (pool.isEmpty()) return null
        val total = pool.sumOf { it.weight }
        val r = Random.nextDouble(0.0, total)
        var acc = 0.0
        for (e in pool) {
            acc += e.weight
            if (r <= acc) return e
        }
        return pool.last()
    }

    /**
     * Validates main-hand key matches configured `keyItem` exactly.
     */
    private fun isHoldingCorrectKey(player: class_3222, crate: CrateConfig): Boolean {
        // Only the main hand is checked. An empty hand sends noKeyInHand, and consumeCrateKey then
        // also sends invalidKeyItem.
        val mainHand = player.method_6047()
        if (mainHand.method_7960()) {
            player.method_7353(CratesConfig.getMessage("noKeyInHand", "crate" to crate.crateName), false)
            return false
        }
        return isKeyItemEquivalent(mainHand, crate.keyItem, player)
    }

    /**
     * Compares a stack against key definition in material/name/cmd/lore.
     */
    private fun isKeyItemEquivalent(stack: class_1799, key: CrateKeyItem, player: class_3222): Boolean {
        // Checks stop at the first mismatch, in this order: registry id (ignoring case), name text
        // (ignoring case), model data, then lore.
        val itemReg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41197)
        val id = itemReg.method_10221(stack.method_7909())
        val stackMat = id?.toString()?.lowercase() ?: ""
        if (stackMat != key.material.lowercase()) return false

        val stackDisplayComp = stack.method_57824(net.minecraft.class_9334.field_49631)
        // Both names are compared as plain strings, so styling does not matter but the text must
        // match apart from case; a stack without a name component compares as "".
        val stackName = (stackDisplayComp as? class_2561)?.getString() ?: ""
        val keyName = org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(key.displayname).getString()
        if (!stackName.equals(keyName, true)) return false

        // Model data matters only when the key defines it; a key without it accepts any value.
        if (key.customModelData != null) {
            val stackModelComp = stack.method_57824(net.minecraft.class_9334.field_49637)
            val stackModelData = (stackModelComp as? net.minecraft.class_9280)?.comp_2382()
            if (stackModelData == null || stackModelData != key.customModelData) return false
        }

        // With key lore set, line counts must match exactly, and each line is compared after
        // removing section-sign codes and trimming, ignoring case. An empty key lore skips this
        // check.
        if (key.lore.isNotEmpty()) {
            val stackLoreComp = stack.method_57824(net.minecraft.class_9334.field_49632)
            val stackLoreLines = (stackLoreComp as? net.minecraft.class_9290)?.comp_2400()?.map { it.string } ?: emptyList()
            if (stackLoreLines.size != key.lore.size) return false
            for (i in key.lore.indices) {
                val keyLineRaw = org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(key.lore[i]).string
                val stackLineRaw = stackLoreLines[i]
                val cleanKeyLine = keyLineRaw.replace(Regex("§[0-9A-FK-OR]", RegexOption.IGNORE_CASE), "").trim()
                val cleanStackLine = stackLineRaw.replace(Regex("§[0-9A-FK-OR]", RegexOption.IGNORE_CASE), "").trim()
                if (!cleanStackLine.equals(cleanKeyLine, true)) return false
            }
        }

        return true
    }

    /**
     * Consumes exactly one key item from main hand.
     */
    private fun consumeKeyInHand(player: class_3222) {
        // Shrinks whatever stack is in the main hand by one; consumeCrateKey calls it only after
        // isHoldingCorrectKey passed.
        player.method_6047().method_7934(1)
    }

    /**
     * Plays a sound by registry id at player's world/position.
     */
    fun playSound(player: class_3222, soundId: String) {
        // The id is parsed and looked up in the sound registry; an id that is not registered
        // returns without playing.
        val soundEvent = player.field_13995
            .method_30611()
            .method_30530(net.minecraft.class_7924.field_41225)
            .method_10223(class_2960.method_60654(soundId)) ?: return

        val world = player.method_37908()
        val pos = player.method_24515()
        // Played at the player's block position with category field_15248 and a null first
        // argument.
        world.method_8396(null, pos, soundEvent, net.minecraft.class_3419.field_15248, 1.0f, 1.0f)
    }

    /**
     * Returns prize name with fallback logic suitable for logs/messages.
     */
    private fun displaynameOrMaterial(prize: CratePrize): String {
        // Item prizes prefer displayname, then material, then the display item's name. Command
        // prizes use the display item's name or the first 30 characters of the command followed by
        // "...", which is appended even when nothing was cut; e.g. "give %player%
        // minecraft:cooked_beef 16" becomes "give %player% minecraft:cooked...".
        return when (prize.type.lowercase()) {
            "item", "item_pack", "item_random" -> prize.displayname ?: prize.material ?: prize.displayItem?.displayname ?: "Unknown Item"
            "command", "command_pack", "command_random" -> prize.displayItem?.displayname ?: prize.command?.take(30)?.plus("...") ?: "Unknown Command"
            else -> "Unknown Prize"
        }
    }

    /**
     * Converts prize `displayItem` config into a preview ItemStack.
     */
    fun createDisplayItemStackFromPrize(prize: CratePrize, player: class_3222): class_1799 {
        // A prize without a displayItem falls back to its full reward stack, so the preview shows
        // the same stack that would be granted.
        val display = prize.displayItem ?: return createPrizeItemStack(prize, player)
        return createBasicPreviewItem(
            player,
            material = display.material ?: "minecraft:paper",
            amount = display.amount,
            name = display.displayname,
            lore = display.lore.orEmpty(),
            customModelData = display.customModelData,
            glint = display.enchantEffect,
            hideTooltip = display.hideTooltip ?: false
        )
    }

    /**
     * Shared UI/reward stack builder supporting vanilla ids, Cobblemon ids and plain ids.
     */
    fun createBasicPreviewItem(
        player: class_3222,
        material: String,
        amount: Int,
        name: String?,
        lore: List<String>,
        customModelData: Int?,
        glint: Boolean,
        hideTooltip: Boolean = false
    ): class_1799 {
        // Three sources are tried in order: the vanilla parser, then the integration factory for
        // "cobblemon:" ids when ModDetector reports it loaded, then the bare registry id with
        // paper as the last resort. Each path sets name, lore, glint and tooltip from the same
        // arguments.
        parseWithVanilla(player.field_13995, material, amount)?.let { st ->
            customModelData?.let { data -> st.method_57379(net.minecraft.class_9334.field_49637, net.minecraft.class_9280(data)) }
            // A null name becomes an empty name component rather than leaving the item's default
            // name.
            st.method_57379(net.minecraft.class_9334.field_49631,
                org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(name.orEmpty())
                    .method_10862(net.minecraft.class_2583.field_24360.method_10978(false)))
            val loreConv = lore.map { org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(it)
                .method_10862(net.minecraft.class_2583.field_24360.method_10978(false)) }
            st.method_57379(net.minecraft.class_9334.field_49632, net.minecraft.class_9290(loreConv))
            if (glint) st.method_57379(net.minecraft.class_9334.field_49641, true)
            if (hideTooltip) st.method_57379(net.minecraft.class_9334.field_49638, net.minecraft.class_3902.field_17274)
            return st
        }

        if (org.rensalix.shadowcrates.integration.ModDetector.isCobblemonLoaded() && material.startsWith("cobblemon:")) {
            // The factory takes a prize, so a command prize is built only to carry the display
            // data. Its hideTooltip is fixed to true, and the caller's flag is applied to the
            // result afterwards.
            val fake = CommandDisplayItem(
                material = material,
                amount = amount,
                displayname = name,
                lore = lore,
                enchantEffect = glint,
                hideTooltip = true,
                customModelData = customModelData
            )
            val prize = CratePrize(type = "command", displayItem = fake)
            val st = org.rensalix.shadowcrates.integration.CobblemonItemFactory.createCobblemonDisplayItem(prize, player)
            // A null result from the factory falls through to the registry path below.
            if (st != null) {
                if (hideTooltip)
                    st.method_57379(net.minecraft.class_9334.field_49638, net.minecraft.class_3902.field_17274)
                return st
            }
        }

        val itemReg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41197)
        val base = stripAfterBracket(material)
        // runCatching catches an id string that cannot be parsed, so it resolves to paper as well.
        val item = runCatching { itemReg.method_17966(class_2960.method_60654(base)).orElse(null) }.getOrNull()
            ?: itemReg.method_10223(class_2960.method_60654("minecraft:paper"))
        val st = class_1799(item as net.minecraft.class_1792, amount)
        customModelData?.let { data -> st.method_57379(net.minecraft.class_9334.field_49637, net.minecraft.class_9280(data)) }
        st.method_57379(net.minecraft.class_9334.field_49631,
            org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(name.orEmpty())
                .method_10862(net.minecraft.class_2583.field_24360.method_10978(false)))
        val loreConv = lore.map { org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(it)
            .method_10862(net.minecraft.class_2583.field_24360.method_10978(false)) }
        st.method_57379(net.minecraft.class_9334.field_49632, net.minecraft.class_9290(loreConv))
        if (glint) st.method_57379(net.minecraft.class_9334.field_49641, true)
        if (hideTooltip) st.method_57379(net.minecraft.class_9334.field_49638, net.minecraft.class_3902.field_17274)
        return st
    }

    /**
     * Gives key(s): virtual key is added to store; physical key is added to inventory.
     */
    fun giveKey(crate: CrateConfig, target: class_3222, amount: Int) {
        // Virtual keys are added to key storage with no inventory check and logged with true; the
        // giver is always logged as "system".
        if (crate.keyItem.isVirtualKey) {
            CrateKeyStorageManager.addVirtualKey(target.method_5667(), crate.crateID, amount, target.method_5477().getString())
            CrateLogManager.logKeyGive("system", target.method_5477().getString(), crate.crateID, amount, true)
            return
        }

        val keyStack = createKeyItemStack(crate.keyItem, amount, target)
        val freeSlots = target.method_31548().field_7547.count { it.method_7960() }
        // One empty slot is enough to attempt insertion for any amount; with none, the player is
        // told and nothing is given or logged.
        if (freeSlots <= 0) {
            target.method_7353(CratesConfig.getMessage("inventoryFull"), false)
            return
        }
        target.method_31548().method_7394(keyStack)
        CrateLogManager.logKeyGive("system", target.method_5477().getString(), crate.crateID, amount, false)
    }

    /**
     * Creates physical key stack from config.
     */
    fun createKeyItemStack(key: CrateKeyItem, amount: Int, player: class_3222): class_1799 {
        // Unlike prize stacks, this does a plain registry lookup without the component parser, so
        // key.material must be a bare id; an unknown id yields paper. The name, lore and model
        // data set here are what isKeyItemEquivalent later compares against.
        val itemReg = player.field_13995.method_30611().method_30530(net.minecraft.class_7924.field_41197)
        val mat = class_2960.method_60654(key.material)
        val item = itemReg.method_17966(mat).orElse(null) ?: itemReg.method_10223(class_2960.method_60654("minecraft:paper"))
        val st = class_1799(item as net.minecraft.class_1792, amount)

        key.customModelData?.let { data ->
            st.method_57379(net.minecraft.class_9334.field_49637, net.minecraft.class_9280(data))
        }

        st.method_57379(
            net.minecraft.class_9334.field_49631,
            org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(key.displayname)
                .method_10862(net.minecraft.class_2583.field_24360.method_10978(false))
        )

        val loreLines = key.lore.map {
            org.rensalix.shadowcrates.utils.CustomColorParser.processAllFormats(it).method_10862(
                net.minecraft.class_2583.field_24360.method_10978(false)
            )
        }
        st.method_57379(net.minecraft.class_9334.field_49632, net.minecraft.class_9290(loreLines))

        if (key.hideTooltip) {
            st.method_57379(net.minecraft.class_9334.field_49638, net.minecraft.class_3902.field_17274)
        }

        if (key.enchantEffect) {
            st.method_57379(net.minecraft.class_9334.field_49641, true)
        }

        return st
    }

    /**
     * Consumes one key according to key mode.
     */
    private fun consumeCrateKey(player: class_3222, crate: CrateConfig): Boolean {
        return if (crate.keyItem.isVirtualKey) {
            // The outcome is decided by consumeKey; on false, notEnoughKeys is sent.
            val ok = CrateKeyStorageManager.consumeKey(player.method_5667(), crate.crateID, player.method_5477().getString())
            if (!ok) player.method_7353(CratesConfig.getMessage("notEnoughKeys", "crate" to crate.crateName), false)
            ok
        } else {
            if (!isHoldingCorrectKey(player, crate)) {
                player.method_7353(CratesConfig.getMessage("invalidKeyItem", "crate" to crate.crateName), false)
                false
            } else {
                consumeKeyInHand(player)
                true
            }
        }
    }

    /**
     * Resolves one open cost mode and consumes/validates required currency or items.
     */
    private fun consumeOpenRequirement(player: class_3222, crate: CrateConfig): Boolean {
        // Any mode other than "money" or "item", including misspellings, is treated as key mode.
        return when (crate.openCost.mode.lowercase()) {
            "money" -> consumeMoney(player, crate)
            "item" -> consumeCostItem(player, crate)
            else -> consumeCrateKey(player, crate)
        }
    }

    /**
     * Routes money debit through [org.rensalix.shadowcrates.economy.EconomyRouter].
     */
    private fun consumeMoney(player: class_3222, crate: CrateConfig): Boolean {
        // A price that cannot be parsed becomes zero, and zero or negative prices open without
        // calling the economy, so both "abc" and "-5" succeed.
        val price = try {
            java.math.BigDecimal(crate.openCost.moneyPrice)
        } catch (_: Throwable) {
            java.math.BigDecimal.ZERO
        }
        if (price <= java.math.BigDecimal.ZERO) return true
        // Blank currency and provider default to "money" and "auto" before charging.
        val cur = crate.openCost.moneyCurrency.ifBlank { "money" }
        val provider = crate.openCost.moneyProvider.ifBlank { "auto" }
        val ok = org.rensalix.shadowcrates.economy.EconomyRouter.charge(
            player.method_5667(),
            price,
            cur,
            provider
        )
        // On failure, the price is shown with toPlainString, e.g. "500.0", together with the
        // currency and crate name.
        if (!ok) {
            player.method_7353(
                CratesConfig.getMessage(
                    "notEnoughMoney",
                    "currency" to cur,
                    "price" to price.toPlainString(),
                    "crate" to crate.crateName
                ),
                false
            )
        }
        return ok
    }

    /**
     * Consumes required cost items from inventory, supporting optional material-only matching.
     */
    private fun consumeCostItem(player: class_3222, crate: CrateConfig): Boolean {
        // A null material means there is no item cost and opening goes ahead; amounts below 1 are
        // raised to 1.
        val mat = crate.openCost.itemMaterial ?: return true
        val need = crate.openCost.itemAmount.coerceAtLeast(1)
        val materialOnly = crate.openCost.itemDetectByMaterialOnly
        val server = player.field_13995

        // ref is the parsed stack used for exact matching; it is null when the material string
        // does not parse.
        val ref = parseWithVanilla(server, mat, 1)

        val hand = player.method_6047()
        // The cost item must be held in the main hand, but the amount is counted and taken across
        // field_7547 as a whole.
        val matchesHand = matchesCostItem(hand, ref, mat, materialOnly, server)
        if (!matchesHand) {
            val matPretty = mat.substringBefore('[')
            player.method_7353(
                CratesConfig.getMessage("mustHoldCostItem", "item" to matPretty, "crate" to crate.crateName),
                false
            )
            return false
        }

        val inv = player.method_31548().field_7547
        // Nothing is taken unless the matching stacks hold enough in all.
        val ok = inv.filter { !it.method_7960() && matchesCostItem(it, ref, mat, materialOnly, server) }.sumOf { it.method_7947() } >= need
        // left starts at 0 on failure, so the loop takes nothing. On success it removes from
        // stacks in slot order: with need 5 and stacks of 3 and 4, it takes 3 and then 2.
        var left = if (ok) need else 0
        for (s in inv) {
            if (left <= 0) break
            if (!s.method_7960() && matchesCostItem(s, ref, mat, materialOnly, server)) {
                val take = minOf(left, s.method_7947())
                s.method_7934(take)
                left -= take
            }
        }
        if (!ok) {
            // Text from '[' on is dropped so the message shows just the item id.
            val matPretty = mat.substringBefore('[')
            player.method_7353(
                CratesConfig.getMessage(
                    "missingCostItem",
                    "amount" to need.toString(),
                    "item" to matPretty,
                    "crate" to crate.crateName
                ),
                false
            )
        }
        return ok
    }

    /**
     * Matches a stack against the configured cost item.
     */
    private fun matchesCostItem(
        stack: class_1799,
        ref: class_1799?,
        mat: String,
        materialOnly: Boolean,
        server: MinecraftServer
    ): Boolean {
        // An empty stack never matches. In material-only mode, registry ids are compared ignoring
        // case, using ref's id when it parsed and otherwise the text before '['.
        if (stack.method_7960()) return false
        if (materialOnly) {
            val reg = server.method_30611().method_30530(net.minecraft.class_7924.field_41197)
            val idS = reg.method_10221(stack.method_7909())?.toString()
            val idR = (ref?.let { reg.method_10221(it.method_7909())?.toString() } ?: mat.substringBefore('['))
            return idS != null && idS.equals(idR, true)
        } else {
            return if (ref != null) {
                // Exact mode needs the same item and equal component maps, so any extra component
                // on the stack, such as a custom name, stops it from matching.
                stack.method_7909() == ref.method_7909() && stack.method_57353() == ref.method_57353()
            } else {
                // When the string did not parse, exact mode falls back to the same id comparison
                // as material-only mode.
                val reg = server.method_30611().method_30530(net.minecraft.class_7924.field_41197)
                val idS = reg.method_10221(stack.method_7909())?.toString()
                val idR = mat.substringBefore('[')
                idS != null && idS.equals(idR, true)
            }
        }
    }

    /**
     * Returns true when inventory has at least one free slot and the prize was inserted.
     */
    fun tryGivePrizeItem(player: class_3222, prize: CratePrize): Boolean {
        // The stack is built before the space check; with no empty slot, nothing is inserted and
        // false tells the caller to store the prize.
        val stack = createPrizeItemStack(prize, player)
        val freeSlots = player.method_31548().field_7547.count { it.method_7960() }
        if (freeSlots < 1) return false
        player.method_31548().method_7394(stack)
        return true
    }

    /**
     * Resolves which crate instance is currently in use by the given player.
     */
    fun getCrateInUseEntry(
        uuid: UUID,
        server: MinecraftServer
    ): Pair<class_2338, CrateConfig>? {
        // Finds the block this player locks, then any binding at that position whatever its
        // dimension, with the first match winning. Remote openings add no block lock here, so they
        // return null.
        val entry = crateInUseBy.entries.firstOrNull { it.value == uuid } ?: return null
        val pos = entry.key
        val loc = crateLocations.entries.firstOrNull { it.key.second == pos } ?: return null
        val crateId = loc.value
        val cfg = getCrate(crateId) ?: return null
        return Pair(pos, cfg)
    }

    /**
     * Returns the world of the crate bound to this position, falling back to the overworld.
     */
    fun class_2338.keyWorld(server: MinecraftServer): class_3218 {
        // Finds the first binding at this position, ignoring dimension, and resolves its world.
        // Unbound positions, ids that method_12829 cannot parse and worlds the server does not
        // return all fall back to the overworld.
        val pair = crateLocations.keys.find { it.second == this } ?: return overworld(server)
        val dimKey = pair.first
        val ident = class_2960.method_12829(dimKey) ?: return overworld(server)
        return worldById(server, ident) ?: overworld(server)
    }

    /**
     * Resolves a dimension world by identifier.
     */
    private fun worldById(server: MinecraftServer, id: class_2960): class_3218? =
        server.method_3847(class_5321.method_29179(net.minecraft.class_7924.field_41223, id))

    private fun overworld(server: MinecraftServer): class_3218 = server.method_30002()

    /**
     * Forces end of crate usage for matching block position.
     */
    fun forceEndCrateUse(pos: class_2338) {
        // Only the block lock is released; the player's entry in playersOpening, if any, is left
        // alone.
        crateInUseBy.remove(pos)
    }

    /**
     * Returns all crate ids in lowercase.
     */
    fun getAllCrateIds(): List<String> = CratesConfig.crates.keys.map { it.lowercase() }

    /**
     * Checks whether a stack belongs to any physical key-item definition.
     */
    fun isKeyItemStack(stack: class_1799, player: class_3222): Boolean {
        // Only physical key definitions are tested, using the same comparison as opening; a match
        // with any crate's key returns true.
        return CratesConfig.crates.values.any { cfg ->
            val key = cfg.keyItem
            !key.isVirtualKey && isKeyItemEquivalent(stack, key, player)
        }
    }

    /**
     * Parses a vanilla item string with component arguments.
     */
    private fun parseWithVanilla(
        server: MinecraftServer,
        material: String,
        amount: Int
    ): class_1799? {
        // Builds an item-argument parser from the server's registries and enabled features, reads
        // an item with optional components such as
        // "minecraft:diamond_sword[minecraft:unbreakable={}]", and creates a stack of amount. Any
        // Throwable while reading or creating yields null, so callers fall back to the bare id.
        return try {
            val reader = StringReader(material)
            val access = class_7157.method_46722(server.method_30611(),
                server.method_27728().method_45560())
            val parser = class_2287.method_9776(access)
            val arg = parser.method_9778(reader)
            arg.method_9781(amount, true)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Removes trailing component spec (e.g. item[...]) for fallback ID lookups.
     */
    private fun stripAfterBracket(id: String): String = id.substringBefore('[').trim()
}
