// Stand-in for Minecraft's ParticleType (class_2396): only what ShadowCrates calls.
package net.minecraft;

public abstract class class_2396<T extends class_2394> {
    /** The id the particle registry holds this type under. */
    @Override
    public String toString() {
        class_2960 id = class_2398.REGISTRY.method_10221(this);
        return id == null ? "unregistered_particle" : id.toString();
    }
}
