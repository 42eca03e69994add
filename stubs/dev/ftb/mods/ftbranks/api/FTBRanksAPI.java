// Stand-in for FTB Ranks' FTBRanksAPI: permission values from a static table keyed by player UUID and node.
package dev.ftb.mods.ftbranks.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3222;

public final class FTBRanksAPI {
    private static final Map<UUID, Map<String, PermissionValue>> VALUES = new ConcurrentHashMap<>();

    private FTBRanksAPI() {}

    /** The node's value for the player, or PermissionValue.EMPTY (all optionals empty) when unset. */
    public static PermissionValue getPermissionValue(class_3222 player, String node) {
        Map<String, PermissionValue> nodes = VALUES.get(player.method_5667());
        PermissionValue value = nodes == null ? null : nodes.get(node);
        return value == null ? PermissionValue.EMPTY : value;
    }

    /** Sets a node (Boolean, Number, or a String parsed as one of those); null removes it. */
    public static void set(UUID player, String node, Object value) {
        if (value == null) {
            Map<String, PermissionValue> nodes = VALUES.get(player);
            if (nodes != null) nodes.remove(node);
            return;
        }
        VALUES.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(node, PermissionValue.of(value));
    }

    public static void clear() { VALUES.clear(); }
}
