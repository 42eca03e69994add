// Stand-in for Minecraft's DynamicRegistryManager (class_5455): only what ShadowCrates calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_5455 implements class_7225.class_7874 {
    /** The fixed vanilla registries: items, enchantments, attributes, sounds, particle types. */
    public static final class_5455 BUILTIN = new class_5455();

    private final Map<class_5321<?>, class_2378<?>> registries = new LinkedHashMap<>();

    /**
     * Only these five registries are held, so any other key, such as blocks or biomes, throws
     * here; Minecraft's server registry manager holds those too.
     */
    private class_5455() {
        registries.put(class_7924.field_41197, class_1802.REGISTRY);
        registries.put(class_7924.field_41265, class_1887.REGISTRY);
        registries.put(class_7924.field_41251, class_1320.REGISTRY);
        registries.put(class_7924.field_41225, class_3417.REGISTRY);
        registries.put(class_7924.field_41210, class_2398.REGISTRY);
    }

    /** get(registryKey) */
    @Override
    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<class_2378<E>> key) {
        class_2378<?> reg = registries.get(key);
        if (reg == null) throw new IllegalStateException("Missing registry: " + key);
        return (class_2378<E>) reg;
    }
}
