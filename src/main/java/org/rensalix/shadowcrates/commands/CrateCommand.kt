/*
 * Registers the /crate command tree, which covers crate creation and deletion, placing crates on
 * blocks, reloading, item storage, virtual keys, backups and remote opening. Each subcommand is
 * its own `dispatcher.register` call on the literal "crate", and the dispatcher merges these into
 * one tree. Every branch has a `requires` guard on `PermissionsSystem`, and each handler calls the
 * manager objects and reports through message keys from `CratesConfig`. Handlers return 1 on
 * success and 0 when they stop early, for example on an unknown crate, a missing player source or
 * a denied permission.
 */
package org.rensalix.shadowcrates.commands

import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import java.util.concurrent.CompletableFuture
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2350
import net.minecraft.class_239
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3965
import org.rensalix.shadowcrates.backup.BackupManager
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.gui.CrateKeyStorageGui
import org.rensalix.shadowcrates.gui.CrateStorageGui
import org.rensalix.shadowcrates.manager.CrateKeyStorageManager
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.manager.CrateStorageManager
import org.rensalix.shadowcrates.placeholders.ShadowCratesPlaceholderHandler
import org.rensalix.shadowcrates.scheduler.CrateIdleParticles
import org.rensalix.shadowcrates.utils.PermissionsSystem

/**
 * Stateless apart from its two fields, so `register` can be called while the object holds no crate
 * data; all crate state lives in the manager objects it calls.
 */
object CrateCommand {
    /**
     * One checker is shared by every `requires` guard and the in-handler checks. Each node is
     * checked with the same third argument, 4.
     */
    private val permissions = PermissionsSystem()
    
    /**
     * Completes every crate-name argument with the keys of `CratesConfig.getCrates()`.
     * `supplyAsync` runs the lookup on the common fork-join pool rather than the calling thread.
     */
    private val crateNameSuggestions = SuggestionProvider<class_2168> { _, builder ->
        CompletableFuture.supplyAsync {
            // Every configured name is offered. Nothing here compares it with the partly typed
            // input, so narrowing the list is left to whatever shows the suggestions.
            CratesConfig.getCrates().keys.forEach { builder.suggest(it) }
            builder.build()
        }
    }

    /**
     * Must run before the command registration event fires, or none of these commands will exist.
     */
    fun register() {
        // The lambda runs on each firing of the event and rebuilds the whole tree on the
        // dispatcher it is given, which keeps repeated registrations consistent.
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->

            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("create")
                        .requires { source -> permissions.hasPermission(source, "crate.create", 4) }
                        .then(
                            class_2170.method_9244("name", StringArgumentType.string())
                                .executes { context ->
                                    val name = StringArgumentType.getString(context, "name")
                                    // There is no existence check here. What happens with a name
                                    // that is already taken depends on `createCrate`, and the
                                    // success message is sent either way.
                                    CrateManager.createCrate(name)
                                    // The message is passed as a lambda, so it is only built when
                                    // `method_9226` evaluates it.
                                    context.source.method_9226(
                                        { CratesConfig.getMessage("crateCreated", "crate" to name) },
                                        false
                                    )
                                    // A Brigadier command result of 1 marks success. The other
                                    // handlers use the same value.
                                    1
                                }
                        )
                )
            )

            // A second `register` on "crate" adds "delete" as a sibling of "create", because
            // Brigadier merges children that share a literal name.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("delete")
                        .requires { source -> permissions.hasPermission(source, "crate.delete", 4) }
                        .then(
                            class_2170.method_9244("name", StringArgumentType.string())
                                .suggests(crateNameSuggestions)
                                .executes { context ->
                                    val name = StringArgumentType.getString(context, "name")
                                    // `deleteCrate` signals an unknown name through its Boolean
                                    // result, so no separate lookup is needed first.
                                    if (!CrateManager.deleteCrate(name)) {
                                        context.source.method_9213(
                                            CratesConfig.getMessage("crateNotFound", "crate" to name)
                                        )
                                        // Returns 0 so the command counts as failed after the
                                        // error message is sent.
                                        return@executes 0
                                    }
                                    context.source.method_9226(
                                        { CratesConfig.getMessage("crateRemoved", "crate" to name) },
                                        false
                                    )
                                    1
                                }
                        )
                )
            )

            // Reload takes no arguments, so its guard and its handler sit on the literal itself.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("reload")
                        .requires { source -> permissions.hasPermission(source, "crate.reload", 4) }
                        .executes { context ->
                            CrateManager.reloadAll()
                            // Particle caches are cleared after `reloadAll`, so they are rebuilt
                            // from the reloaded data instead of the old crates.
                            CrateIdleParticles.invalidateAllCaches()
                            // Passes the server from the source so the particle task can be
                            // started if the reloaded crates need it.
                            CrateIdleParticles.startIfNeeded(context.source.method_9211())
                            context.source.method_9226(
                                { CratesConfig.getMessage("cratesReloaded") },
                                false
                            )
                            1
                        }
                )
            )

            // `set` binds the crate to the block the player is looking at, so it only works for
            // player sources.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("set")
                        .requires { source -> permissions.hasPermission(source, "crate.set", 4) }
                        .then(
                            class_2170.method_9244("name", StringArgumentType.string())
                                .suggests(crateNameSuggestions)
                                .executes { context ->
                                    val player = context.source.method_44023() ?: return@executes 0
                                    val crateName = StringArgumentType.getString(context, "name")

                                    // The name is checked before the ray trace, so an unknown
                                    // crate is reported even when nothing is targeted.
                                    if (CrateManager.getCrate(crateName) == null) {
                                        player.method_7353(
                                            CratesConfig.getMessage("crateNotFound", "crate" to crateName),
                                            false
                                        )
                                        return@executes 0
                                    }


                                    // Traces from the player with a distance of 5.0. The later
                                    // checks decide whether the result is a usable block hit.
                                    val hit = player.method_5745(5.0, 0.0f, false)
                                    // Anything other than a `class_3965` of type `field_1332` ends
                                    // the command with 0 and no message.
                                    if (hit !is class_3965 || hit.method_17783() != class_239.class_240.field_1332) return@executes 0
                                    val side = hit.method_17780()
                                    // The block is set only if the hit side is one of these six
                                    // listed values.
                                    val validSide = side in listOf(
                                        class_2350.field_11036, class_2350.field_11033,
                                        class_2350.field_11043, class_2350.field_11035,
                                        class_2350.field_11034, class_2350.field_11039
                                    )
                                    // If the side is not listed, nothing is set and no message is
                                    // sent, but the handler still reaches `return 1`.
                                    if (validSide) {
                                        val blockPos = hit.method_17777()
                                        val world = player.method_37908() as class_3218

                                        // The cast assumes the player's world is a `class_3218`.
                                        // `setCrateBlock` receives that world together with the
                                        // hit position.
                                        CrateManager.setCrateBlock(blockPos, crateName, world)

                                        player.method_7353(
                                            CratesConfig.getMessage("crateSet", "crate" to crateName),
                                            false
                                        )
                                    }
                                    // Returned whether or not a block was set, once the name check
                                    // and the hit check have passed.
                                    1
                                }
                        )
                )
            )

            // `unset` mirrors `set`: the same name check and the same ray trace. It then clears
            // the block only if it already holds the named crate.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("unset")
                        .requires { source -> permissions.hasPermission(source, "crate.unset", 4) }
                        .then(
                            class_2170.method_9244("name", StringArgumentType.string())
                                .suggests(crateNameSuggestions)
                                .executes { context ->
                                    val player = context.source.method_44023() ?: return@executes 0
                                    val crateName = StringArgumentType.getString(context, "name")

                                    if (CrateManager.getCrate(crateName) == null) {
                                        player.method_7353(
                                            CratesConfig.getMessage("crateNotFound", "crate" to crateName),
                                            false
                                        )
                                        return@executes 0
                                    }


                                    val hit = player.method_5745(5.0, 0.0f, false)
                                    if (hit !is class_3965 || hit.method_17783() != class_239.class_240.field_1332) return@executes 0
                                    val blockPos = hit.method_17777()
                                    val world = player.method_37908()
                                    // `getCrateAt` gives the crate name stored at that position,
                                    // or null when none is stored there.
                                    val currentCrate = CrateManager.getCrateAt(blockPos, world)
                                    // Kotlin's nullable `String?.equals` returns false for null,
                                    // so an empty block falls through to `crateNotFound`. The
                                    // match ignores case, so a block holding "Vote" is unset by
                                    // `/crate unset vote`.
                                    if (currentCrate.equals(crateName, ignoreCase = true)) {
                                        CrateManager.unsetCrateBlock(blockPos, world as class_3218)
                                        player.method_7353(
                                            CratesConfig.getMessage("crateUnsetBreak", "crate" to crateName),
                                            false
                                        )
                                    } else {
                                        player.method_7353(
                                            CratesConfig.getMessage("crateNotFound", "crate" to crateName),
                                            false
                                        )
                                    }
                                    // Returns 1 even when the `crateNotFound` branch ran, as long
                                    // as a block was hit.
                                    1
                                }
                        )
                )
            )

            // Bare `/crate storage` opens the storage screen, and `clear` below is a child of the
            // same literal with its own, stricter permission.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("storage")
                        .requires { source -> permissions.hasPermission(source, "crate.storage", 4) }
                        .executes { context ->
                            val player = context.source.method_44023() ?: return@executes 0
                            // Needs a player source, because the screen opens for the command's
                            // own player.
                            CrateStorageGui.openStorageGui(player)
                            1
                        }
                        .then(
                            class_2170.method_9247("clear")
                                .requires { source -> permissions.hasPermission(source, "crate.storage.clear", 4) }
                                .executes { context ->
                                    val player = context.source.method_44023() ?: return@executes 0
                                    // Clears the caller's own storage, keyed by UUID, and also
                                    // passes the display name to `clearAll`.
                                    CrateStorageManager.clearAll(player.method_5667(), player.method_5477().string)
                                    player.method_7353(
                                        CratesConfig.getMessage("storageCleared"),
                                        false
                                    )
                                    1
                                }
                                .then(
                                    class_2170.method_9244("player", class_2186.method_9308())
                                        .requires { source -> permissions.hasPermission(source, "crate.storage.clear.other", 4) }
                                        .executes { context ->
                                            val targets = class_2186.method_9312(context, "player")
                                            // Each player matched by the selector is cleared in
                                            // turn, so `@a` empties every online player's storage.
                                            targets.forEach { CrateStorageManager.clearAll(it.method_5667(), it.method_5477().string) }
                                            // The message names all cleared players joined into
                                            // one string. For two players, "player" becomes
                                            // something like "Alex, Sam".
                                            context.source.method_9226(
                                                { CratesConfig.getMessage("storageCleared", "player" to targets.joinToString { it.method_5477().string }) },
                                                false
                                            )
                                            1
                                        }
                                )
                        )
                )
            )

            // `give` needs a crate name, an amount of at least 1 (enforced by
            // `IntegerArgumentType.integer(1)`) and a player selector, in that order.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("key")
                        .then(
                            class_2170.method_9247("give")
                                .requires { source -> permissions.hasPermission(source, "crate.key.give", 4) }
                                .then(
                                    class_2170.method_9244("crateName", StringArgumentType.string())
                                        .suggests(crateNameSuggestions)
                                        .then(
                                            class_2170.method_9244("amount", IntegerArgumentType.integer(1))
                                                .then(
                                                    class_2170.method_9244("player", class_2186.method_9308())
                                                        .executes { context ->
                                                            val crateName = StringArgumentType.getString(context, "crateName")
                                                            // Because of the minimum of 1, a zero or negative
                                                            // amount is rejected by parsing before this handler
                                                            // runs.
                                                            val amount = IntegerArgumentType.getInteger(context, "amount")
                                                            val targets = class_2186.method_9312(context, "player")
                                                            val crate = CrateManager.getCrate(crateName)
                                                            if (crate == null) {
                                                                context.source.method_9213(
                                                                    CratesConfig.getMessage("crateNotFound", "crate" to crateName)
                                                                )
                                                                return@executes 0
                                                            }
                                                            // Every target receives the same amount. With three
                                                            // players and an amount of 5, `giveKey` runs three
                                                            // times with 5 each.
                                                            targets.forEach { CrateManager.giveKey(crate, it, amount) }
                                                            // A single target picks `gaveKey` with that player's
                                                            // name. Any other size picks `gaveKeyMany` with the
                                                            // count instead, so three players give "count" =
                                                            // "3".
                                                            val msg = if (targets.size == 1) {
                                                                CratesConfig.getMessage("gaveKey", "player" to targets.first().method_5477().string, "crate" to crateName, "amount" to amount.toString())
                                                            } else {
                                                                CratesConfig.getMessage("gaveKeyMany", "count" to targets.size.toString(), "crate" to crateName, "amount" to amount.toString())
                                                            }
                                                            context.source.method_9226({ msg }, false)
                                                            1
                                                        }
                                                )
                                        )
                                )
                        )
                )
            )

            // Registered separately, this adds `storage` under the shared "key" literal, next to
            // `give`, `clear`, `count` and `giveall`.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("key")
                        .then(
                            class_2170.method_9247("storage")
                                .requires { source -> permissions.hasPermission(source, "crate.key.storage", 4) }
                                .executes { context ->
                                    val player = context.source.method_44023() ?: return@executes 0
                                    CrateKeyStorageGui.openKeyStorageGui(player)
                                    1
                                }
                        )
                )
            )

            // The `requires` guard lets in anyone holding any of the three clear nodes. Each
            // branch below then checks its own node inside the handler.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("key")
                        .then(
                            class_2170.method_9247("clear")
                                .requires { source ->
                                    permissions.hasPermission(source, "crate.key.clear", 4) ||
                                            permissions.hasPermission(source, "crate.key.clear.all", 4) ||
                                            permissions.hasPermission(source, "crate.key.clear.other", 4)
                                }
                                .then(
                                    class_2170.method_9244("player", class_2186.method_9308())
                                        .then(
                                            class_2170.method_9247("all")
                                                .executes { context ->
                                                    if (!permissions.hasPermission(context.source, "crate.key.clear.all", 4)) {
                                                        // A caller who passed the outer guard only through
                                                        // another node gets `noPermission` here, and the
                                                        // command returns 0.
                                                        context.source.method_9213(CratesConfig.getMessage("noPermission"))
                                                        return@executes 0
                                                    }
                                                    // Brigadier tries the literal "all" before the
                                                    // `crateName` argument, so `/crate key clear
                                                    // <player> all` always takes this branch.
                                                    val targets = class_2186.method_9312(context, "player")
                                                    // Counts crate entries cleared across all targets,
                                                    // but only the single-target message reports it. One
                                                    // player with keys for two crates gives "count" =
                                                    // "2".
                                                    var totalCleared = 0
                                                    targets.forEach { target ->
                                                        val keys = CrateKeyStorageManager.getAll(target.method_5667())
                                                        // Clears each crate id found in the player's stored
                                                        // keys one at a time, passing the display name
                                                        // along.
                                                        keys.keys.forEach { crateId ->
                                                            CrateKeyStorageManager.clearKey(target.method_5667(), crateId, target.method_5477().string)
                                                            totalCleared++
                                                        }
                                                    }
                                                    // For several targets the message gives the number
                                                    // of players, not the total of cleared entries.
                                                    val msg = if (targets.size == 1) {
                                                        CratesConfig.getMessage("virtualKeyClearedAll", "player" to targets.first().method_5477().string, "count" to totalCleared.toString())
                                                    } else {
                                                        CratesConfig.getMessage("virtualKeyClearedAllMany", "count" to targets.size.toString())
                                                    }
                                                    context.source.method_9226({ msg }, false)
                                                    1
                                                }
                                        )
                                        .then(
                                            class_2170.method_9244("crateName", StringArgumentType.string())
                                                .suggests(crateNameSuggestions)
                                                .executes { context ->
                                                    if (!permissions.hasPermission(context.source, "crate.key.clear", 4)) {
                                                        // Needs "crate.key.clear" specifically. Holding only
                                                        // ".all" or ".other" passes the outer guard but
                                                        // stops here.
                                                        context.source.method_9213(CratesConfig.getMessage("noPermission"))
                                                        return@executes 0
                                                    }
                                                    // `crateName` is not checked against `CratesConfig`,
                                                    // so any string is passed to `clearKey` as given.
                                                    val targets = class_2186.method_9312(context, "player")
                                                    val crateName = StringArgumentType.getString(context, "crateName")
                                                    targets.forEach { target ->
                                                        CrateKeyStorageManager.clearKey(target.method_5667(), crateName, target.method_5477().string)
                                                    }
                                                    // One target gives `virtualKeyCleared` with that
                                                    // player's name. More targets give
                                                    // `virtualKeyClearedMany` with the player count.
                                                    val msg = if (targets.size == 1) {
                                                        CratesConfig.getMessage("virtualKeyCleared", "player" to targets.first().method_5477().string, "crate" to crateName)
                                                    } else {
                                                        CratesConfig.getMessage("virtualKeyClearedMany", "count" to targets.size.toString(), "crate" to crateName)
                                                    }
                                                    context.source.method_9226({ msg }, false)
                                                    1
                                                }
                                        )
                                )
                        )
                )
            )

            // `count` reports stored virtual keys. It reads data only and sends one feedback line
            // per matched player.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("key")
                        .then(
                            class_2170.method_9247("count")
                                .requires { source -> permissions.hasPermission(source, "crate.key.count", 4) }
                                .then(
                                    class_2170.method_9244("player", class_2186.method_9308())
                                        .then(
                                            class_2170.method_9244("crateName", StringArgumentType.string())
                                                .suggests(crateNameSuggestions)
                                                .executes { context ->
                                                    val targets = class_2186.method_9312(context, "player")
                                                    val crateName = StringArgumentType.getString(context, "crateName")
                                                    // The crate name is passed straight to `getKeyCount`
                                                    // without checking that the crate exists.
                                                    targets.forEach { target ->
                                                        val count = CrateKeyStorageManager.getKeyCount(target.method_5667(), crateName)
                                                        // One message is sent per target, so a selector that
                                                        // matches four players produces four lines.
                                                        context.source.method_9226({
                                                            CratesConfig.getMessage("virtualKeyCount", "player" to target.method_5477().string, "crate" to crateName, "amount" to count.toString())
                                                        }, false)
                                                    }
                                                    1
                                                }
                                        )
                                )
                        )
                )
            )

            // `giveall` hands out keys for every configured crate. Its argument order is amount
            // then player, with no crate name.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("key")
                        .then(
                            class_2170.method_9247("giveall")
                                .requires { source -> permissions.hasPermission(source, "crate.key.giveall", 4) }
                                .then(
                                    class_2170.method_9244("amount", IntegerArgumentType.integer(1))
                                        .then(
                                            class_2170.method_9244("player", class_2186.method_9308())
                                                .executes { context ->
                                                    val amount = IntegerArgumentType.getInteger(context, "amount")
                                                    val targets = class_2186.method_9312(context, "player")
                                                    // Nested loops call `giveKey` once per target per
                                                    // crate. Two players, an amount of 3 and four crates
                                                    // give eight calls of 3 keys each.
                                                    targets.forEach { target ->
                                                        CratesConfig.getCrates().values.forEach { crate ->
                                                            CrateManager.giveKey(crate, target, amount)
                                                        }
                                                    }
                                                    // The single-target message puts the crate total
                                                    // under "count". The many-target message puts the
                                                    // player total under "count" and the crate total
                                                    // under "crates".
                                                    val msg = if (targets.size == 1) {
                                                        CratesConfig.getMessage("gaveAllKeys", "player" to targets.first().method_5477().string, "amount" to amount.toString(), "count" to CratesConfig.getCrates().size.toString())
                                                    } else {
                                                        CratesConfig.getMessage("gaveAllKeysMany", "count" to targets.size.toString(), "amount" to amount.toString(), "crates" to CratesConfig.getCrates().size.toString())
                                                    }
                                                    context.source.method_9226({ msg }, false)
                                                    1
                                                }
                                        )
                                )
                        )
                )
            )

            // The "crate.backup" guard on the `backup` literal covers both `now` and `restore`.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("backup")
                        .requires { source -> permissions.hasPermission(source, "crate.backup", 4) }
                        .then(
                            class_2170.method_9247("now")
                                .executes { context ->
                                    BackupManager.createBackupNow()
                                    context.source.method_9226(
                                        { CratesConfig.getMessage("backupCreated") },
                                        false
                                    )
                                    1
                                }
                        )
                        .then(
                            class_2170.method_9247("restore")
                                .executes { context ->
                                    val ok = try {
                                        // The order matters: restore the data first, then reload
                                        // crate locations from it, then clear cached placeholder
                                        // stats so they are rebuilt from the restored data.
                                        BackupManager.restoreLatestBackup()
                                        CrateManager.loadCrateLocations()
                                        ShadowCratesPlaceholderHandler.clearCachedStats()
                                        true
                                    } catch (e: IllegalStateException) {
                                        // Only a missing backup is answered here; any other
                                        // failure reaches the command manager as an error.
                                        false
                                    }
                                    // `ok` is false only when the catch below ran. The success and
                                    // failure paths each send one message.
                                    if (ok) {
                                        context.source.method_9226({ CratesConfig.getMessage("backupRestored") }, false)
                                    } else {
                                        context.source.method_9213(
                                            CratesConfig.getMessage("noBackupFound")
                                        )
                                    }
                                    // The command result follows `ok`, so a missing backup returns
                                    // 0.
                                    if (ok) 1 else 0
                                }
                        )
                )
            )

            // `open` opens a crate for other players without a block. It needs a player selector
            // and a crate name that exists in `CrateManager`.
            dispatcher.register(class_2170.method_9247("crate")
                .then(
                    class_2170.method_9247("open")
                        .requires { source -> permissions.hasPermission(source, "crate.open", 4) }
                        .then(
                            class_2170.method_9244("player", class_2186.method_9308())
                                .then(
                                    class_2170.method_9244("crateName", StringArgumentType.string())
                                        .suggests(crateNameSuggestions)
                                        .executes { context ->
                                            val targets = class_2186.method_9312(context, "player")
                                            val crateName = StringArgumentType.getString(context, "crateName")

                                            val crate = CrateManager.getCrate(crateName)
                                            if (crate == null) {
                                                context.source.method_9213(
                                                    CratesConfig.getMessage("crateNotFound", "crate" to crateName)
                                                )
                                                return@executes 0
                                            }

                                            // Only targets for whom `openCrateRemotely` returns
                                            // true are counted, so the message reflects actual
                                            // openings.
                                            var openedCount = 0
                                            // Remembers the last player whose opening succeeded.
                                            // This name is used when exactly one opening
                                            // succeeded, even if several players were targeted.
                                            var openedPlayer: class_3222? = null
                                            // Each target is tried independently, and one failure
                                            // does not stop the rest.
                                            targets.forEach { target ->
                                                if (CrateManager.openCrateRemotely(target, crate)) {
                                                    openedCount++
                                                    openedPlayer = target
                                                }
                                            }

                                            // When no opening succeeds, no feedback is sent at
                                            // all.
                                            if (openedCount > 0) {
                                                val msg = if (openedCount == 1) {
                                                    // Three targets with one success name that one
                                                    // player. The `targets.first()` fallback is only
                                                    // reached if `openedPlayer` is null.
                                                    CratesConfig.getMessage("crateOpenedForPlayer", "player" to (openedPlayer ?: targets.first()).method_5477().string, "crate" to crate.crateName)
                                                } else {
                                                    CratesConfig.getMessage("crateOpenedForPlayers", "count" to openedCount.toString(), "crate" to crate.crateName)
                                                }
                                                context.source.method_9226({ msg }, false)
                                            }
                                            // Returns 1 even when `openedCount` is 0, once the
                                            // crate has been found.
                                            1
                                        }
                                )
                        )
                )
            )
        }
    }
}
