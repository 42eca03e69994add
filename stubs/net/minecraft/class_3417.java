// Stand-in for Minecraft's SoundEvents (class_3417): only what ShadowCrates calls.
package net.minecraft;

public final class class_3417 {
    private class_3417() {}

    /** The sound registry (also reachable as class_5455.BUILTIN.method_30530(class_7924.field_41225)). */
    public static final class_2378<class_3414> REGISTRY = new class_2378<>(class_7924.field_41225);

    public static final class_3414 field_14698 = register("entity.firework_rocket.launch");
    public static final class_3414 field_15102 = register("entity.blaze.shoot");
    /** A registry reference (the mod reads it with comp_349()). */
    public static final class_6880.class_6883<class_3414> field_15152 = REGISTRY.entryOf(register("entity.generic.explode")).get();

    static {
        // Only these sounds and the fields above are registered in this stub, unlike Minecraft,
        // which registers every vanilla sound event.
        for (String id : new String[] {"block.chest.open", "block.chest.close", "block.ender_chest.open",
                "entity.player.levelup", "entity.item.pickup", "entity.experience_orb.pickup", "ui.button.click",
                "ui.toast.challenge_complete", "block.note_block.pling", "block.note_block.hat",
                "block.note_block.bell", "block.note_block.harp", "block.note_block.chime", "block.anvil.land",
                "block.lever.click", "entity.firework_rocket.blast", "entity.firework_rocket.twinkle",
                "entity.villager.yes", "entity.villager.no", "entity.ender_dragon.growl", "entity.wither.spawn",
                "entity.lightning_bolt.thunder", "block.amethyst_block.chime"}) {
            register(id);
        }
    }

    private static class_3414 register(String id) {
        class_2960 identifier = class_2960.method_60654(id);
        return REGISTRY.register(identifier, new class_3414(identifier));
    }
}
