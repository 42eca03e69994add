// Stand-in for Minecraft's CommandRegistryAccess (class_7157): only what ShadowCrates calls.
package net.minecraft;

/** Registry lookup plus enabled features, handed to argument types that read registry ids. */
public final class class_7157 implements class_7225.class_7874 {
    private final class_7225.class_7874 lookup;
    private final class_7699 features;

    private class_7157(class_7225.class_7874 lookup, class_7699 features) {
        this.lookup = lookup;
        this.features = features;
    }

    /** of(registries, enabledFeatures) */
    public static class_7157 method_46722(class_7225.class_7874 lookup, class_7699 features) {
        return new class_7157(lookup, features);
    }

    @Override
    public <E> class_2378<E> method_30530(class_5321<class_2378<E>> key) {
        return lookup.method_30530(key);
    }
}
