// Stand-in for Minecraft's Items (class_1802): only what ShadowCrates calls.
package net.minecraft;

/**
 * Fills the item registry with a fixed set of vanilla items, each holding only a max stack count.
 * An unknown id gets null from this registry, whereas the game's item registry is defaulted and
 * falls back to air.
 */
public final class class_1802 {
    private class_1802() {}

    /** The item registry (also reachable as class_5455.BUILTIN.method_30530(class_7924.field_41197)). */
    public static final class_2378<class_1792> REGISTRY = new class_2378<>(class_7924.field_41197);

    public static final class_1792 field_8162 = register("air", 64);         // AIR (the item of EMPTY stacks)
    public static final class_1792 field_8639 = register("firework_rocket", 64);
    public static final class_1792 field_8354 = register("fire_charge", 64);

    static {
        for (String id : new String[] {"paper", "tripwire_hook", "cooked_beef", "chest", "ender_chest", "barrier",
                "arrow", "spectral_arrow", "stone", "dirt", "oak_log", "diamond", "emerald", "gold_ingot",
                "iron_ingot", "netherite_ingot", "coal", "redstone", "lapis_lazuli", "nether_star", "golden_apple",
                "enchanted_golden_apple", "experience_bottle", "name_tag", "book", "bread", "apple", "stick",
                "player_head", "hopper", "lever", "compass", "clock", "diamond_block", "emerald_block", "gold_block",
                "iron_block", "beacon", "torch"}) {
            register(id, 64);
        }
        for (String color : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
                "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            register(color + "_stained_glass_pane", 64);
        }
        for (String id : new String[] {"ender_pearl", "snowball", "egg", "oak_sign"}) {
            register(id, 16);
        }
        for (String id : new String[] {"diamond_sword", "netherite_sword", "iron_sword", "diamond_pickaxe",
                "diamond_axe", "bow", "crossbow", "trident", "elytra", "totem_of_undying", "diamond_helmet",
                "diamond_chestplate", "diamond_leggings", "diamond_boots", "enchanted_book", "shield"}) {
            register(id, 1);
        }
    }

    /** Registers an extra item (e.g. a mod's item) under the given id; returns it. */
    public static class_1792 register(String id, class_1792 item) {
        return REGISTRY.register(id, item);
    }

    private static class_1792 register(String id, int maxCount) {
        return register(id, new class_1792(maxCount));
    }
}
