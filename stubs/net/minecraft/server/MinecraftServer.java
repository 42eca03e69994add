// Stand-in for Minecraft's MinecraftServer: its own thread running tasks and 20 ticks/s, worlds, players, commands.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7157;

public class MinecraftServer implements Executor {
    public static final long TICK_MS = 50;

    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager;
    private final class_5219 saveProperties = new class_5219();
    private final class_2168 consoleSource;
    private final class_2170 commandManager;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> reportedErrors = new HashSet<>();
    private final CountDownLatch startedLatch = new CountDownLatch(1);
    private volatile boolean running;
    private volatile boolean stopped;
    private volatile Thread thread;
    private volatile int ticks;

    /** Builds worlds, player list and the command manager (which fires CommandRegistrationCallback). */
    public MinecraftServer() {
        // These are always the three vanilla worlds, created empty; Minecraft loads its worlds,
        // including any datapack dimensions, from the save.
        for (class_5321<class_1937> key : List.of(class_1937.field_25179, class_1937.field_25180, class_1937.field_25181)) {
            worlds.put(key, new class_3218(this, key));
        }
        playerManager = new class_3324(this);
        consoleSource = class_2168.console(this);
        class_7157 access = class_7157.method_46722(class_5455.BUILTIN, saveProperties.method_45560());
        commandManager = new class_2170(class_2170.class_5364.field_25420, access);
    }

    // ---- lifecycle ----

    /** Starts the server thread: fires SERVER_STARTED there, then runs tasks and ticks until stop(). */
    public void start() {
        if (thread != null) throw new IllegalStateException("already started");
        running = true;
        thread = new Thread(this::runLoop, "Server thread");
        thread.start();
        try {
            startedLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runLoop() {
        runSafely("SERVER_STARTED", () -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this));
        startedLatch.countDown();
        long nextTick = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TICK_MS);
        while (running) {
            long wait = nextTick - System.nanoTime();
            if (wait <= 0) {
                tick();
                nextTick += TimeUnit.MILLISECONDS.toNanos(TICK_MS);
                if (System.nanoTime() - nextTick > TimeUnit.SECONDS.toNanos(1)) nextTick = System.nanoTime();
                continue;
            }
            try {
                Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                if (task != null) runSafely("task", task);
            } catch (InterruptedException e) {
                break;
            }
        }
        stopped = true;
    }

    private void tick() {
        ticks++;
        // Here only world time advances, and it does so before START_SERVER_TICK; in Minecraft the
        // worlds, entities and players tick between the start and end tick events.
        for (class_3218 world : worlds.values()) world.tickTime();
        runSafely("START_SERVER_TICK", () -> ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this));
        runSafely("END_SERVER_TICK", () -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this));
    }

    /**
     * Errors are caught and the loop goes on; in Minecraft an uncaught error during a tick crashes
     * and stops the server.
     */
    private void runSafely(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            String key = what + ": " + t;
            boolean first;
            synchronized (reportedErrors) {
                first = reportedErrors.add(key);
            }
            if (first) { // each distinct error is reported once, so a failing tick listener does not flood
                log("[server] error in " + key);
                t.printStackTrace();
            }
        }
    }

    /** Fires SERVER_STOPPING on the server thread, then stops ticking and waits for the thread to end. */
    public void stop() {
        if (thread == null || !running) return;
        try {
            // Only SERVER_STOPPING runs here and no world is saved; in Minecraft the shutdown that
            // follows saves worlds and players, and Fabric then fires SERVER_STOPPED.
            submitAndWait(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this));
        } catch (RuntimeException e) {
            log("[server] error in SERVER_STOPPING: " + e);
            e.printStackTrace();
        }
        running = false;
        if (Thread.currentThread() != thread) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log("[server] stopped");
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isOnThread() {
        return Thread.currentThread() == thread;
    }

    /** Queues a task for the server thread (run in order, between ticks). */
    @Override
    public void execute(Runnable task) {
        // Always queued, even when called on the server thread; Minecraft's execute runs the task
        // at once when it is already on that thread.
        tasks.add(task);
    }

    /** Runs the task on the server thread and waits for it; exceptions are rethrown to the caller. */
    public void submitAndWait(Runnable task) {
        submitAndWait(() -> {
            task.run();
            return null;
        });
    }

    public <T> T submitAndWait(Supplier<T> task) {
        if (isOnThread() || !running) return task.get(); // not started / stopped: run here
        CompletableFuture<T> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        }
    }

    public int method_3780() { // getTicks
        return ticks;
    }

    // ---- console output ----

    /** Prints one line to System.out and records it (see output()). */
    public void log(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void clearOutput() {
        output.clear();
    }

    // ---- what the mod calls ----

    public class_5455 method_30611() { // getRegistryManager
        return class_5455.BUILTIN;
    }

    public class_5219 method_27728() { // getSaveProperties
        return saveProperties;
    }

    public class_3218 method_30002() { // getOverworld
        return worlds.get(class_1937.field_25179);
    }

    public class_3218 method_3847(class_5321<class_1937> key) { // getWorld(key), null if unknown
        return worlds.get(key);
    }

    public Iterable<class_3218> method_3738() { // getWorlds
        return Collections.unmodifiableCollection(worlds.values());
    }

    public class_3324 method_3760() { // getPlayerManager
        return playerManager;
    }

    public class_2170 method_3734() { // getCommandManager
        return commandManager;
    }

    public class_2168 method_3739() { // getCommandSource (console)
        return consoleSource;
    }

    /** Convenience for the host: the online player by name (case-insensitive) or null. */
    public class_3222 player(String name) {
        return playerManager.method_14566(name);
    }
}
