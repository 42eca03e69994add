// Stand-in for Minecraft's PlayerManager (class_3324): the online player list.
package net.minecraft;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public List<class_3222> method_14571() { // getPlayerList
        return Collections.unmodifiableList(players);
    }

    public class_3222 method_14602(UUID uuid) { // getPlayer(uuid)
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    public class_3222 method_14566(String name) { // getPlayer(name), case-insensitive
        for (class_3222 p : players) if (p.getNameString().equalsIgnoreCase(name)) return p;
        return null;
    }

    public String[] method_14580() { // getPlayerNames
        return players.stream().map(class_3222::getNameString).toArray(String[]::new);
    }

    public int method_14574() { // getCurrentPlayerCount
        return players.size();
    }

    /**
     * Adding or removing only changes this list, with none of the join or leave handling that
     * Minecraft's player manager runs.
     */
    public void addPlayer(class_3222 player) {
        players.add(player);
    }

    public void removePlayer(class_3222 player) {
        players.remove(player);
    }

    /** broadcast(text, overlay): every player gets it, and the console log too. */
    public void method_43514(class_2561 message, boolean overlay) {
        server.log(message.getString());
        for (class_3222 p : players) p.method_7353(message, overlay);
    }
}
