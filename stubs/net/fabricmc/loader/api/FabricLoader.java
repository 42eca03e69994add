// Stand-in for Fabric Loader's FabricLoader: loaded-mod set (filled by the host) and the config directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> loadedMods = ConcurrentHashMap.newKeySet();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }

    /** Host side: mark a mod id as loaded (or not). */
    public void setModLoaded(String id, boolean loaded) {
        if (loaded) loadedMods.add(id); else loadedMods.remove(id);
    }

    public Set<String> getLoadedModIds() {
        return Set.copyOf(loadedMods);
    }

    /** The game directory is the JVM's working directory; config lives in ./config. */
    public Path getGameDir() {
        return Path.of("").toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
