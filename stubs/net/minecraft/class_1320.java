// Stand-in for Minecraft's EntityAttribute (class_1320): only what ShadowCrates calls.
package net.minecraft;

/**
 * Attributes here carry no fallback value or translation key, unlike the game's, which are built
 * with both.
 */
public final class class_1320 {
    /** The attribute registry (also reachable as class_5455.BUILTIN.method_30530(class_7924.field_41251)). */
    public static final class_2378<class_1320> REGISTRY = new class_2378<>(class_7924.field_41251);

    static {
        for (String id : new String[] {"generic.attack_damage", "generic.attack_speed", "generic.attack_knockback",
                "generic.max_health", "generic.movement_speed", "generic.armor", "generic.armor_toughness",
                "generic.knockback_resistance", "generic.luck", "player.block_interaction_range",
                "player.entity_interaction_range"}) {
            REGISTRY.register(id, new class_1320());
        }
    }

    public class_1320() {}

    @Override
    public String toString() {
        class_2960 id = REGISTRY.method_10221(this);
        return id == null ? "unregistered_attribute" : id.toString();
    }
}
