// Stand-in for Minecraft's ParticleTypes (class_2398): only what ShadowCrates calls.
package net.minecraft;

public final class class_2398 {
    private class_2398() {}

    /** The particle type registry (also reachable as class_5455.BUILTIN.method_30530(class_7924.field_41210)). */
    public static final class_2378<class_2396<?>> REGISTRY = new class_2378<>(class_7924.field_41210);

    public static final class_2400 field_11211 = register("happy_villager");
    public static final class_2400 field_11215 = register("portal");
    public static final class_2400 field_11221 = register("explosion_emitter");
    public static final class_2400 field_11240 = register("flame");
    public static final class_2400 field_11239 = register("large_smoke");
    public static final class_2400 field_11251 = register("smoke");
    public static final class_2400 field_27783 = register("small_flame");

    static {
        // Only these ids and the fields above are registered in this stub, unlike Minecraft, which
        // registers every vanilla particle type.
        for (String id : new String[] {"angry_villager", "cloud", "crit", "enchanted_hit", "enchant", "end_rod",
                "firework", "heart", "note", "soul_fire_flame", "totem_of_undying", "witch", "explosion",
                "lava", "dragon_breath", "glow", "electric_spark", "composter", "campfire_cosy_smoke"}) {
            register(id);
        }
    }

    private static class_2400 register(String id) {
        return REGISTRY.register(id, new class_2400());
    }
}
