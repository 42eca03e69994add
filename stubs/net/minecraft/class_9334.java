// Stand-in for Minecraft's DataComponentTypes (class_9334): only what ShadowCrates calls.
package net.minecraft;

public final class class_9334 {
    private class_9334() {}

    /**
     * The number is this stub's print order; Minecraft's component types carry no such value.
     */
    public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name", 0);
    public static final class_9331<class_9290> field_49632 = new class_9331<>("lore", 1);
    public static final class_9331<class_9280> field_49637 = new class_9331<>("custom_model_data", 2);
    public static final class_9331<class_9300> field_49630 = new class_9331<>("unbreakable", 3);
    public static final class_9331<class_3902> field_49638 = new class_9331<>("hide_tooltip", 4);
    public static final class_9331<class_9304> field_49633 = new class_9331<>("enchantments", 5);
    public static final class_9331<class_9285> field_49636 = new class_9331<>("attribute_modifiers", 6);
    public static final class_9331<Boolean> field_49641 = new class_9331<>("enchantment_glint_override", 7);
}
