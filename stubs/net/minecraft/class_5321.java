// Stand-in for Minecraft's RegistryKey (class_5321): only what ShadowCrates calls.
package net.minecraft;

public final class class_5321<T> {
    private static final class_2960 ROOT = class_2960.method_60655("minecraft", "root");

    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    /** of(registryRef, id): the key of an entry inside a registry. */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registryRef, class_2960 value) {
        return new class_5321<>(registryRef.value, value);
    }

    /** ofRegistry(id): the key of a registry itself. */
    public static <T> class_5321<class_2378<T>> method_29180(class_2960 registryId) {
        return new class_5321<>(ROOT, registryId);
    }

    /** getValue: the entry id. */
    public class_2960 method_29177() {
        return value;
    }

    /** getRegistry: the id of the registry this key belongs to. */
    public class_2960 method_41185() {
        return registry;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5321<?> other && registry.equals(other.registry) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + value + "]";
    }
}
