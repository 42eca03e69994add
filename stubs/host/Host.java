// Host stand-in: boots the mod on the stand-in server and runs console lines (commands and ":" host verbs).
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import me.lucko.fabric.api.permissions.v0.Permissions;
import net.fabricmc.api.ModInitializer;
import net.impactdev.impactor.api.economy.EconomyService;
import org.rensalix.beconomy.api.BEconomy;
import org.rensalix.beconomy.api.EconomyAPI;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5455;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * One running stand-in server with the mod loaded. The mod's entrypoint runs once per JVM; each
 * boot() makes a fresh server (CommandRegistrationCallback and SERVER_STARTED fire again).
 */
public final class Host {
    public static final String HELP = String.join("\n",
            "Host verbs (a line without ':' is a server-console command, op level 4; a leading '/' is ignored):",
            "  :help                                   this list",
            "  :join NAME [op]                         a player joins (op = permission level 4, else 0)",
            "  :leave NAME                             the player leaves",
            "  :op NAME | :deop NAME                   set permission level 4 / 0",
            "  :players                                list online players",
            "  :as NAME <command>                      run a command as the player",
            "  :look NAME x y z | :look NAME none      set the block the player looks at",
            "  :tp NAME x y z                          move the player",
            "  :left NAME x y z                        left-click a block (AttackBlockCallback)",
            "  :right NAME x y z                       right-click a block (UseBlockCallback)",
            "  :click NAME SLOT [right|shift]          click a slot of the open screen",
            "  :close NAME                             close the open screen",
            "  :hand NAME ITEMID [count]               put an item in the player's main hand",
            "  :fill NAME ITEMID                       fill every empty inventory slot with full stacks",
            "  :clear NAME                             empty the player's inventory",
            "  :inv NAME                               print the inventory",
            "  :gui NAME                               print the open screen (title, non-empty slots)",
            "  :balance NAME AMOUNT [currency] [impactor|beconomy]   set a balance (no provider: both)",
            "  :grant NAME NODE | :revoke NAME NODE    grant / revoke a permission node",
            "  :mod ID [off]                           mark a mod id as loaded (or not; impactor/beconomy also",
            "                                          switch that economy's stand-in on/off)",
            "  :placeholder NAME ID                    resolve a placeholder for the player",
            "  :complete [NAME] <partial command>      print command completions",
            "  :world [N|clear]                        overworld entities and the last N spawns/particles/sounds",
            "  :mongo [port]                           start an in-memory MongoDB (mongo-java-server) on 127.0.0.1 (27017)",
            "  :wait MS                                wait (the server keeps ticking)",
            "  :stop  (or stop)                        stop the server and exit");

    private static Object entrypoint;
    private static String modId;

    private final MinecraftServer server;

    private Host(MinecraftServer server) {
        this.server = server;
    }

    /** Initializes the mod (first call only), creates and starts a server, fires SERVER_STARTED. */
    public static synchronized Host boot() {
        if (entrypoint == null) initializeMod();
        MinecraftServer server = new MinecraftServer();
        server.start();
        Host host = new Host(server);
        host.log("[server] started (mod " + modId + ")");
        return host;
    }

    private static void initializeMod() {
        FabricLoader loader = FabricLoader.getInstance();
        // Only these ids and the mod's own id are marked loaded here, while Fabric Loader reports
        // every mod it finds, so any other mod id must be switched on with :mod.
        for (String id : List.of("minecraft", "java", "fabricloader", "fabric-api")) loader.setModLoaded(id, true);
        ClassLoader cl = Host.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json not found on the classpath");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            modId = json.get("id").getAsString();
            loader.setModLoaded(modId, true);
            // Only the first main entrypoint is created and run, whereas Fabric Loader runs every
            // main entrypoint the mod lists.
            JsonElement first = json.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0);
            String className = first.isJsonObject() ? first.getAsJsonObject().get("value").getAsString() : first.getAsString();
            Class<?> type = Class.forName(className, true, cl);
            Object instance;
            try {
                instance = type.getField("INSTANCE").get(null); // Kotlin object
            } catch (NoSuchFieldException e) {
                instance = type.getDeclaredConstructor().newInstance();
            }
            ((ModInitializer) instance).onInitialize();
            entrypoint = instance;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("could not initialize the mod: " + e, e);
        }
    }

    /**
     * Starts an in-memory mongo-java-server on 127.0.0.1 (port 0: a free port). It announces MongoDB 4.2
     * (wire version 8), the oldest server the mod's MongoDB driver (5.x) accepts.
     */
    public static de.bwaldvogel.mongo.MongoServer startMongo(int port) {
        de.bwaldvogel.mongo.MongoServer mongo = new de.bwaldvogel.mongo.MongoServer(
                new de.bwaldvogel.mongo.backend.memory.MemoryBackend().version(new de.bwaldvogel.mongo.MongoVersion() {
                    public List<Integer> getVersionArray() { return List.of(4, 2, 0); }
                    public int getWireVersion() { return 8; }
                }));
        mongo.bind("127.0.0.1", port);
        return mongo;
    }

    public static Object modEntrypoint() {
        return entrypoint;
    }

    // ---- API for the console and tests ----

    public MinecraftServer server() {
        return server;
    }

    public class_3218 overworld() {
        return server.method_30002();
    }

    /** The online player with that name (case-insensitive), or null. */
    public class_3222 player(String name) {
        return server.player(name);
    }

    /** Every line printed so far by this server (commands, feedback, player messages, host lines). */
    public List<String> output() {
        return server.output();
    }

    public void clearOutput() {
        server.clearOutput();
    }

    public void log(String line) {
        server.log(line);
    }

    public boolean isStopped() {
        return !server.isRunning();
    }

    /** Fires SERVER_STOPPING and stops the server thread. */
    public void stop() {
        server.stop();
    }

    /** Sleeps on the caller's thread while the server keeps ticking. */
    public void waitMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Joins a player on the server thread and returns it. */
    public class_3222 join(String name, boolean op) {
        return server.submitAndWait(() -> doJoin(name, op));
    }

    public void runAll(String... lines) {
        for (String line : lines) run(line);
    }

    /**
     * Runs one console line on the server thread and waits for it: a server-console command, or a
     * host verb starting with ':'. ":wait" sleeps on the caller's thread; "stop"/":stop" stop.
     */
    public void run(String rawLine) {
        String line = rawLine.replace("\r", "").replace("\n", "").stripLeading();
        if (line.isBlank() || line.startsWith("#")) return;
        String trimmed = line.strip();
        if (trimmed.equals("stop") || trimmed.equals(":stop")) {
            stop();
            return;
        }
        if (!server.isRunning()) {
            log("[host] the server is stopped");
            return;
        }
        if (trimmed.startsWith(":wait")) {
            try {
                waitMs(Long.parseLong(trimmed.substring(5).strip()));
            } catch (NumberFormatException e) {
                log("[host] usage: :wait MS");
            }
            return;
        }
        try {
            if (line.startsWith(":")) {
                server.submitAndWait(() -> verb(line));
            } else {
                server.submitAndWait(() -> {
                    server.method_3734().method_44252(server.method_3739(), trimmed);
                });
            }
        } catch (RuntimeException e) {
            log("[host] error: " + e);
            e.printStackTrace();
        }
    }

    // ---- host verbs (run on the server thread) ----

    private void verb(String line) {
        String verb = line.split("\\s+", 2)[0].substring(1);
        String rest = line.length() > verb.length() + 2 ? line.substring(verb.length() + 2) : "";
        String[] a = rest.strip().isEmpty() ? new String[0] : rest.strip().split("\\s+");
        try {
            switch (verb) {
                case "help" -> {
                    for (String l : HELP.split("\n")) log(l);
                }
                case "join" -> {
                    need(a, 1, ":join NAME [op]");
                    doJoin(a[0], a.length > 1 && a[1].equalsIgnoreCase("op"));
                }
                case "leave" -> doLeave(player(a, ":leave NAME"));
                case "op", "deop" -> {
                    class_3222 p = player(a, ":" + verb + " NAME");
                    p.setPermissionLevel(verb.equals("op") ? 4 : 0);
                    log("[host] " + p.getNameString() + " permission level " + p.getPermissionLevel());
                }
                case "players" -> {
                    List<String> names = new ArrayList<>();
                    for (class_3222 p : server.method_3760().method_14571()) {
                        names.add(p.getNameString() + (p.getPermissionLevel() >= 4 ? " (op)" : ""));
                    }
                    log("[host] players: " + (names.isEmpty() ? "(none)" : String.join(", ", names)));
                }
                case "as" -> {
                    class_3222 p = player(a, ":as NAME <command>");
                    String cmd = rest.strip().substring(a[0].length()).strip();
                    if (cmd.isEmpty()) throw new Usage(":as NAME <command>");
                    server.method_3734().method_44252(p.method_5671(), cmd);
                }
                case "look" -> {
                    class_3222 p = player(a, ":look NAME x y z | :look NAME none");
                    if (a.length >= 2 && a[1].equalsIgnoreCase("none")) {
                        p.lookTarget = null;
                        log("[host] " + p.getNameString() + " looks at nothing");
                    } else {
                        p.lookTarget = pos(a, 1, ":look NAME x y z");
                        log("[host] " + p.getNameString() + " looks at " + p.lookTarget);
                    }
                }
                case "tp" -> {
                    class_3222 p = player(a, ":tp NAME x y z");
                    need(a, 4, ":tp NAME x y z");
                    p.method_5814(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                    log("[host] " + p.getNameString() + " is at " + p.method_19538());
                }
                case "left" -> {
                    class_3222 p = player(a, ":left NAME x y z");
                    class_2338 pos = pos(a, 1, ":left NAME x y z");
                    p.lookTarget = pos;
                    p.lookSide = class_2350.field_11036;
                    class_1269 r = AttackBlockCallback.EVENT.invoker()
                            .interact(p, p.method_37908(), class_1268.field_5808, pos, class_2350.field_11036);
                    log("[host] " + p.getNameString() + " left-clicked " + pos + " -> " + r.label());
                }
                case "right" -> {
                    class_3222 p = player(a, ":right NAME x y z");
                    class_2338 pos = pos(a, 1, ":right NAME x y z");
                    p.lookTarget = pos;
                    p.lookSide = class_2350.field_11036;
                    // The hit point is fixed at the centre of the block's top face with side UP,
                    // not traced from the player's view as in the game.
                    class_3965 hit = new class_3965(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0,
                            pos.method_10260() + 0.5), class_2350.field_11036, pos, false);
                    class_1269 r = UseBlockCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, hit);
                    log("[host] " + p.getNameString() + " right-clicked " + pos + " -> " + r.label());
                }
                case "click" -> {
                    class_3222 p = player(a, ":click NAME SLOT [right|shift]");
                    need(a, 2, ":click NAME SLOT [right|shift]");
                    int slot = Integer.parseInt(a[1]);
                    String mode = a.length > 2 ? a[2].toLowerCase() : "left";
                    class_1703 handler = p.field_7512;
                    if (handler == null) {
                        log("[host] " + p.getNameString() + " has no open screen");
                        return;
                    }
                    if (slot < 0 || slot >= handler.field_7761.size()) {
                        log("[host] slot " + slot + " is outside 0.." + (handler.field_7761.size() - 1));
                        return;
                    }
                    log("[host] " + p.getNameString() + " clicks slot " + slot + " (" + mode + ")");
                    switch (mode) {
                        case "right" -> handler.method_7593(slot, 1, class_1713.field_7790, p);
                        case "shift" -> handler.method_7593(slot, 0, class_1713.field_7794, p);
                        default -> handler.method_7593(slot, 0, class_1713.field_7790, p);
                    }
                }
                case "close" -> {
                    class_3222 p = player(a, ":close NAME");
                    if (p.field_7512 == null) log("[host] " + p.getNameString() + " has no open screen");
                    else p.method_7346();
                }
                case "hand" -> {
                    class_3222 p = player(a, ":hand NAME ITEMID [count]");
                    need(a, 2, ":hand NAME ITEMID [count]");
                    class_1792 item = item(a[1]);
                    int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                    class_1661 inv = p.method_31548();
                    inv.field_7547.set(inv.field_7545, new class_1799(item, count));
                    log("[host] " + p.getNameString() + " holds " + p.method_6047());
                }
                case "fill" -> {
                    class_3222 p = player(a, ":fill NAME ITEMID");
                    need(a, 2, ":fill NAME ITEMID");
                    class_1792 item = item(a[1]);
                    List<class_1799> main = p.method_31548().field_7547;
                    int filled = 0;
                    for (int i = 0; i < main.size(); i++) {
                        if (main.get(i).method_7960()) {
                            main.set(i, new class_1799(item, item.method_7882()));
                            filled++;
                        }
                    }
                    log("[host] filled " + filled + " slots of " + p.getNameString() + " with " + item);
                }
                case "clear" -> {
                    class_3222 p = player(a, ":clear NAME");
                    p.method_31548().method_5448();
                    log("[host] cleared the inventory of " + p.getNameString());
                }
                case "inv" -> printInventory(player(a, ":inv NAME"));
                case "gui" -> printGui(player(a, ":gui NAME"));
                case "balance" -> {
                    class_3222 p = player(a, ":balance NAME AMOUNT [currency] [impactor|beconomy]");
                    need(a, 2, ":balance NAME AMOUNT [currency] [impactor|beconomy]");
                    setBalance(p, a);
                }
                case "grant", "revoke" -> {
                    class_3222 p = player(a, ":" + verb + " NAME NODE");
                    need(a, 2, ":" + verb + " NAME NODE");
                    if (verb.equals("grant")) Permissions.grant(p.method_5667(), a[1]);
                    else Permissions.revoke(p.method_5667(), a[1]);
                    log("[host] " + (verb.equals("grant") ? "granted " : "revoked ") + a[1]
                            + (verb.equals("grant") ? " to " : " from ") + p.getNameString());
                }
                case "mod" -> {
                    need(a, 1, ":mod ID [off]");
                    boolean on = !(a.length > 1 && a[1].equalsIgnoreCase("off"));
                    FabricLoader.getInstance().setModLoaded(a[0], on);
                    if (a[0].equalsIgnoreCase("impactor")) EconomyService.setAvailable(on);
                    if (a[0].equalsIgnoreCase("beconomy")) BEconomy.setAvailable(on);
                    log("[host] mod " + a[0] + (on ? " loaded" : " not loaded"));
                }
                case "placeholder" -> {
                    class_3222 p = player(a, ":placeholder NAME ID");
                    need(a, 2, ":placeholder NAME ID");
                    PlaceholderResult r = Placeholders.resolve(class_2960.method_60654(a[1]), PlaceholderContext.of(p));
                    log("[placeholder] " + a[1] + " = " + (r == null ? "(no such placeholder)" : r.toString()));
                }
                case "complete" -> complete(rest);
                case "world" -> printWorld(a);
                case "mongo" -> log("[host] in-memory MongoDB listening on 127.0.0.1:"
                        + startMongo(a.length > 0 ? Integer.parseInt(a[0]) : 27017).getLocalAddress().getPort());
                default -> log("[host] unknown verb :" + verb + " (try :help)");
            }
        } catch (Usage u) {
            log("[host] " + u.getMessage());
        } catch (NumberFormatException e) {
            log("[host] not a number: " + e.getMessage());
        }
    }

    private class_3222 doJoin(String name, boolean op) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new Usage("invalid player name: " + name);
        if (server.player(name) != null) throw new Usage(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 p = new class_3222(server, server.method_30002(), uuid, name);
        p.setPermissionLevel(op ? 4 : 0);
        // A joining player is always placed at 0.5, 64, 0.5 rather than at the world spawn as on a
        // real server.
        p.method_5808(0.5, 64, 0.5, 0, 0);
        server.method_3760().addPlayer(p);
        log("[server] " + name + " joined the game (uuid " + uuid + (op ? ", op" : "") + ")");
        return p;
    }

    private void doLeave(class_3222 p) {
        if (p.field_7512 != null) p.method_7346();
        server.method_3760().removePlayer(p);
        p.method_5650(class_1297.class_5529.field_27002);
        log("[server] " + p.getNameString() + " left the game");
    }

    /** :balance NAME AMOUNT [currency] [impactor|beconomy]: without a provider both economies get the balance. */
    private void setBalance(class_3222 p, String[] a) {
        BigDecimal amount = new BigDecimal(a[1]);
        String currency = null;
        String provider = null;
        for (int i = 2; i < a.length; i++) {
            if (a[i].equalsIgnoreCase("impactor") || a[i].equalsIgnoreCase("beconomy")) provider = a[i].toLowerCase();
            else currency = a[i];
        }
        List<String> done = new ArrayList<>();
        if (provider == null || provider.equals("impactor")) {
            String c = currency == null ? EconomyService.PRIMARY : currency;
            EconomyService.setBalance(p.method_5667(), c, amount);
            done.add(EconomyService.getBalance(p.method_5667(), c).toPlainString() + " " + c + " (impactor)");
        }
        if (provider == null || provider.equals("beconomy")) {
            String c = currency == null ? EconomyAPI.DEFAULT_CURRENCY : currency;
            BEconomy.setBalance(p.method_5667(), c, amount);
            done.add(BEconomy.getBalance(p.method_5667(), c).toPlainString() + " " + c + " (beconomy)");
        }
        log("[host] balance of " + p.getNameString() + ": " + String.join(", ", done));
    }

    private void complete(String rest) {
        String text = rest.stripLeading();
        class_2168 source = server.method_3739();
        String firstWord = text.strip().split("\\s+", 2)[0];
        class_3222 p = firstWord.isEmpty() ? null : server.player(firstWord);
        if (p != null && text.length() > firstWord.length()) {
            source = p.method_5671();
            text = text.substring(firstWord.length() + 1);
        }
        if (text.startsWith("/")) text = text.substring(1);
        CommandDispatcher<class_2168> dispatcher = server.method_3734().method_9235();
        List<String> names = new ArrayList<>();
        for (Suggestion s : dispatcher.getCompletionSuggestions(dispatcher.parse(text, source)).join().getList()) {
            names.add(s.getText());
        }
        log("[complete] " + (names.isEmpty() ? "(none)" : String.join(", ", names)));
    }

    private void printInventory(class_3222 p) {
        class_1661 inv = p.method_31548();
        boolean any = false;
        for (int i = 0; i < inv.field_7547.size(); i++) {
            class_1799 s = inv.field_7547.get(i);
            if (s.method_7960()) continue;
            any = true;
            log("[inv " + p.getNameString() + "] " + i + (i == inv.field_7545 ? "*" : "") + ": " + s);
        }
        if (!any) log("[inv " + p.getNameString() + "] (empty)");
    }

    private void printGui(class_3222 p) {
        class_1703 h = p.field_7512;
        String who = "[gui " + p.getNameString() + "] ";
        if (h == null) {
            log(who + "(no open screen)");
            return;
        }
        int guiSlots = 0;
        for (class_1735 slot : h.field_7761) if (!(slot.field_7871 instanceof class_1661)) guiSlots++;
        log(who + "\"" + (p.openTitle() == null ? "" : p.openTitle().getString()) + "\" " + h.method_17358()
                + " (" + guiSlots + " slots)");
        for (class_1735 slot : h.field_7761) {
            if (slot.field_7871 instanceof class_1661 || !slot.method_7681()) continue;
            log(who + slot.field_7874 + ": " + slot.method_7677());
        }
        if (!h.method_34255().method_7960()) log(who + "cursor: " + h.method_34255());
    }

    private void printWorld(String[] a) {
        class_3218 w = overworld();
        if (a.length > 0 && a[0].equalsIgnoreCase("clear")) {
            w.clearRecords();
            log("[world] records cleared");
            return;
        }
        int n = a.length > 0 ? Integer.parseInt(a[0]) : 10;
        List<class_1297> live = w.entities();
        log("[world] " + w.method_27983().method_29177() + " time " + w.method_8510() + ", " + live.size() + " entities");
        for (class_1297 e : live) log("[world] entity " + e.describe());
        List<class_1297> spawned = w.spawnedEntities();
        log("[world] last spawns (" + Math.min(n, spawned.size()) + " of " + spawned.size() + " recorded):");
        for (class_1297 e : tail(spawned, n)) log("[world]   " + e.describe());
        List<class_1937.ParticleRecord> particles = w.particles();
        log("[world] last particles (" + Math.min(n, particles.size()) + " of " + particles.size() + " recorded):");
        for (class_1937.ParticleRecord r : tail(particles, n)) log("[world]   " + r);
        List<class_1937.SoundRecord> sounds = w.sounds();
        log("[world] last sounds (" + Math.min(n, sounds.size()) + " of " + sounds.size() + " recorded):");
        for (class_1937.SoundRecord r : tail(sounds, n)) log("[world]   " + r);
    }

    private static <T> List<T> tail(List<T> list, int n) {
        return list.subList(Math.max(0, list.size() - Math.max(0, n)), list.size());
    }

    // ---- argument helpers ----

    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    private static void need(String[] a, int n, String usage) {
        if (a.length < n) throw new Usage("usage: " + usage);
    }

    private class_3222 player(String[] a, String usage) {
        need(a, 1, usage);
        class_3222 p = server.player(a[0]);
        if (p == null) throw new Usage("no player named " + a[0] + " is online");
        return p;
    }

    private static class_2338 pos(String[] a, int from, String usage) {
        need(a, from + 3, usage);
        return new class_2338(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static class_1792 item(String id) {
        class_2960 key = class_2960.method_12829(id);
        class_1792 item = key == null ? null : class_5455.BUILTIN.method_30530(class_7924.field_41197).method_10223(key);
        if (item == null) throw new Usage("unknown item " + id);
        return item;
    }
}
