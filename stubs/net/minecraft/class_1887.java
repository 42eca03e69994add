// Stand-in for Minecraft's Enchantment (class_1887): only what ShadowCrates calls.
package net.minecraft;

/**
 * Enchantments here hold no data, such as a max level; each is only an id in the registry.
 */
public final class class_1887 {
    /** The enchantment registry (also reachable as class_5455.BUILTIN.method_30530(class_7924.field_41265)). */
    public static final class_2378<class_1887> REGISTRY = new class_2378<>(class_7924.field_41265);

    static {
        for (String id : new String[] {"sharpness", "smite", "bane_of_arthropods", "knockback", "fire_aspect",
                "looting", "sweeping_edge", "efficiency", "silk_touch", "unbreaking", "fortune", "power", "punch",
                "flame", "infinity", "protection", "fire_protection", "feather_falling", "thorns", "mending",
                "luck_of_the_sea"}) {
            REGISTRY.register(id, new class_1887());
        }
    }

    public class_1887() {}

    @Override
    public String toString() {
        class_2960 id = REGISTRY.method_10221(this);
        return id == null ? "unregistered_enchantment" : id.toString();
    }
}
