// Stand-in for Minecraft's RegistryKeys (class_7924): only what ShadowCrates calls.
package net.minecraft;

public final class class_7924 {
    private class_7924() {}

    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.method_29180(class_2960.method_60654("item"));
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.method_29180(class_2960.method_60654("enchantment"));
    public static final class_5321<class_2378<class_1320>> field_41251 = class_5321.method_29180(class_2960.method_60654("attribute"));
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.method_29180(class_2960.method_60654("dimension"));
    public static final class_5321<class_2378<class_3414>> field_41225 = class_5321.method_29180(class_2960.method_60654("sound_event"));
    public static final class_5321<class_2378<class_2396<?>>> field_41210 = class_5321.method_29180(class_2960.method_60654("particle_type"));
}
