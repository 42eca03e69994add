// Stand-in for fabric-permissions-api's Permissions: a static table of granted nodes per player UUID.
package me.lucko.fabric.api.permissions.v0;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class Permissions {
    private static final Map<UUID, Set<String>> GRANTED = new ConcurrentHashMap<>();

    private Permissions() {}

    /** True when the node is granted to the source's player; otherwise the source's permission level decides. */
    public static boolean check(class_2168 source, String permission, int defaultRequiredLevel) {
        class_3222 player = source.method_44023();
        if (player != null && isGranted(player.method_5667(), permission)) return true;
        return source.method_9259(defaultRequiredLevel);
    }

    public static void grant(UUID player, String node) {
        GRANTED.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(node);
    }

    public static void revoke(UUID player, String node) {
        Set<String> nodes = GRANTED.get(player);
        if (nodes != null) nodes.remove(node);
    }

    public static boolean isGranted(UUID player, String node) {
        Set<String> nodes = GRANTED.get(player);
        return nodes != null && nodes.contains(node);
    }

    public static void clear() { GRANTED.clear(); }
}
