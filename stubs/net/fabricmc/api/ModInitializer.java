// Stand-in for Fabric's ModInitializer: the main entrypoint interface.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
