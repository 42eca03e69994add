// Stand-in for Minecraft's World (class_1937): key, time, random, entities, sounds; records what happens for the host.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps all entities of a world in one insertion-ordered map and logs spawns, sounds and particles
 * in capped queues for the host to read, where the game would send these to players.
 */
public abstract class class_1937 {
    public static final class_5321<class_1937> field_25179 = worldKey("overworld"); // OVERWORLD
    public static final class_5321<class_1937> field_25180 = worldKey("the_nether"); // NETHER
    public static final class_5321<class_1937> field_25181 = worldKey("the_end"); // END

    /** How many records of each kind (spawned entities, particles, sounds) a world keeps. */
    public static final int RECORD_LIMIT = 200;
    /** Live entities above this count: the oldest are discarded. */
    public static final int LIVE_ENTITY_LIMIT = 500;

    public final boolean field_9236 = false; // isClient
    public final class_5819 field_9229; // random
    protected final MinecraftServer server;
    private final class_5321<class_1937> key;
    private volatile long time;

    private final Map<Integer, class_1297> liveEntities = new LinkedHashMap<>();
    private final Deque<class_1297> spawnLog = new ArrayDeque<>();
    private final Deque<ParticleRecord> particleLog = new ArrayDeque<>();
    private final Deque<SoundRecord> soundLog = new ArrayDeque<>();

    public record ParticleRecord(String type, double x, double y, double z, int count, long time) {
        @Override
        public String toString() {
            return String.format("%s x%d @ (%.2f, %.2f, %.2f)", type, count, x, y, z);
        }
    }

    public record SoundRecord(String id, double x, double y, double z, float volume, float pitch, long time) {
        @Override
        public String toString() {
            return String.format("%s @ (%.2f, %.2f, %.2f) vol %.2f pitch %.2f", id, x, y, z, volume, pitch);
        }
    }

    private static class_5321<class_1937> worldKey(String path) {
        return class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("minecraft", path));
    }

    protected class_1937(MinecraftServer server, class_5321<class_1937> key) {
        this.server = server;
        this.key = key;
        // The random is seeded from the hash of the dimension id, so a world's rolls repeat from
        // run to run; the game does not seed the world random from its key.
        this.field_9229 = new class_5819(key.method_29177().toString().hashCode());
    }

    public MinecraftServer method_8503() { // getServer
        return server;
    }

    public class_5321<class_1937> method_27983() { // getRegistryKey
        return key;
    }

    public long method_8510() { // getTime
        return time;
    }

    public void tickTime() {
        time++;
    }

    public boolean method_22340(class_2338 pos) { // isChunkLoaded: every chunk is loaded here
        return true;
    }

    // ---- entities ----
    public boolean method_8649(class_1297 entity) { // spawnEntity
        if (entity == null || entity.method_31481()) return false;
        synchronized (this) {
            entity.world = this;
            liveEntities.put(entity.method_5628(), entity);
            spawnLog.addLast(entity);
            while (spawnLog.size() > RECORD_LIMIT) spawnLog.removeFirst();
        }
        // While more than LIVE_ENTITY_LIMIT entities are live, this calls method_31472 on the
        // first-inserted one, outside the lock; the game discards nothing for such a count cap.
        while (true) {
            class_1297 oldest;
            synchronized (this) {
                if (liveEntities.size() <= LIVE_ENTITY_LIMIT) break;
                oldest = liveEntities.values().iterator().next();
            }
            oldest.method_31472();
        }
        return true;
    }

    public synchronized class_1297 method_8469(int id) { // getEntityById
        return liveEntities.get(id);
    }

    synchronized void onEntityRemoved(class_1297 entity) {
        liveEntities.remove(entity.method_5628());
    }

    /** Entities currently in the world (not removed). */
    public synchronized List<class_1297> entities() {
        return new ArrayList<>(liveEntities.values());
    }

    /** The last RECORD_LIMIT spawned entities, oldest first (removed ones included; see isRemoved). */
    public synchronized List<class_1297> spawnedEntities() {
        return new ArrayList<>(spawnLog);
    }

    // ---- sounds ----
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        method_43128(except, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound, category, volume, pitch);
    }

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
        if (sound == null) return;
        record(soundLog, new SoundRecord(soundId(sound), x, y, z, volume, pitch, time));
    }

    public synchronized List<SoundRecord> sounds() {
        return new ArrayList<>(soundLog);
    }

    // ---- particles (spawned by class_3218) ----
    protected void recordParticle(class_2394 particle, double x, double y, double z, int count) {
        record(particleLog, new ParticleRecord(particleId(particle), x, y, z, count, time));
    }

    public synchronized List<ParticleRecord> particles() {
        return new ArrayList<>(particleLog);
    }

    /** Forgets the recorded spawns, particles and sounds (live entities stay). */
    public synchronized void clearRecords() {
        spawnLog.clear();
        particleLog.clear();
        soundLog.clear();
    }

    private synchronized <R> void record(Deque<R> log, R r) {
        log.addLast(r);
        while (log.size() > RECORD_LIMIT) log.removeFirst();
    }

    static String soundId(class_3414 sound) {
        return String.valueOf(sound.method_14833());
    }

    static String particleId(class_2394 particle) {
        return String.valueOf(particle.method_10295());
    }
}
