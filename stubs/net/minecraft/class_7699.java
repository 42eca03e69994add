// Stand-in for Minecraft's FeatureSet (class_7699): only what ShadowCrates calls.
package net.minecraft;

import java.util.Set;
import java.util.TreeSet;

public final class class_7699 {
    private final Set<String> flags;

    public class_7699(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_7699 other && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureSet" + new TreeSet<>(flags);
    }
}
