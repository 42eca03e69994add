// Stand-in for Minecraft's RegistryWrapper (class_7225): only what ShadowCrates calls.
package net.minecraft;

public interface class_7225 {
    /** WrapperLookup: finds a registry by its key. */
    interface class_7874 {
        /** The registry for the key; throws IllegalStateException if this lookup has none. */
        <E> class_2378<E> method_30530(class_5321<class_2378<E>> key);
    }
}
