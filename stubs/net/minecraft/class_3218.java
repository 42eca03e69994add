// Stand-in for Minecraft's ServerWorld (class_3218): a server dimension; particles, entity lookup by uuid, players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(server, key);
    }

    /** spawnParticles(effect, x, y, z, count, dx, dy, dz, speed): recorded; returns the number of players in the world. */
    public int method_14199(class_2394 particle, double x, double y, double z, int count,
                            double deltaX, double deltaY, double deltaZ, double speed) {
        recordParticle(particle, x, y, z, count);
        return method_18456().size();
    }

    public class_1297 method_14190(UUID uuid) { // getEntity(uuid)
        if (uuid == null) return null;
        for (class_1297 e : entities()) {
            if (uuid.equals(e.method_5667())) return e;
        }
        return null;
    }

    public List<class_3222> method_18456() { // getPlayers
        List<class_3222> result = new ArrayList<>();
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p.method_37908() == this) result.add(p);
        }
        return result;
    }

    @Override
    public String toString() {
        return "ServerWorld[" + method_27983().method_29177() + "]";
    }
}
