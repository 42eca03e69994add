package org.rensalix.shadowcrates.utils

import dev.ftb.mods.ftbranks.api.FTBRanksAPI
import me.lucko.fabric.api.permissions.v0.Permissions
import net.minecraft.class_2168

class PermissionsSystem {

    /**
     * Checks for a permission, returning true if the first check is successful.
     * It checks for optional integrations and falls back to a permission level check if they are not present.
     */
    fun hasPermission(source: class_2168, node: String, level: Int): Boolean {
        // Checks run in order: LuckPerms, then FTB Ranks, then the permission level. The first
        // true result wins.
        if (hasLuckPermsPermission(source, node, level)) {
            return true
        }

        if (hasFtbRanksPermission(source, node)) {
            return true
        }

        return source.method_9259(level)
    }

    /**
     * Attempts to check with LuckPerms. Returns false if LuckPerms permission is not found or the class is not available.
     * @return `true` if the permission is found and granted by LuckPerms, `false` otherwise.
     */
    private fun hasLuckPermsPermission(source: class_2168, node: String, level: Int): Boolean {
        return try {
            // NoClassDefFoundError is caught so the check returns false when the library is
            // absent.
            Permissions.check(source, node, level)
        } catch (_: NoClassDefFoundError) {
            false
        }
    }

    /**
     * Attempts to check with FTB Ranks. Returns false if FTB permission is not found or the class is not available.
     * Correctly handles boolean values and number values where > 0 is true.
     * Returns false if the source is not a player.
     * @return `true` if the permission is granted by FTB, `false` otherwise.
     */
    private fun hasFtbRanksPermission(source: class_2168, node: String): Boolean {
        return try {
            // Sources that are not players get false here and fall through to the level check.
            val player = source.method_44023() ?: return false

            val permissionValue = FTBRanksAPI.getPermissionValue(player, node)

            when {
                // A boolean true grants the permission. Otherwise a number above 0 grants it, so 0
                // or -1 deny.
                permissionValue.asBoolean().orElse(false) -> true
                permissionValue.asNumber().map { it.toDouble() > 0.0 }.orElse(false) -> true
                else -> false
            }
        } catch (_: NoClassDefFoundError) {
            false
        } catch (_: Exception) {
            false
        }
    }
}
