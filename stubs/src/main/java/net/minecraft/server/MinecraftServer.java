// Stand-in for Minecraft's MinecraftServer: an offline-mode server with three dimensions that
// ticks 20 times a second on its own thread, running queued tasks, then player and server ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            this.levels.put(dimension, new ServerLevel(dimension, this));
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return this.worldPath.resolve(resource.id()).normalize();
    }

    /**
     * Fixed at false; Minecraft reads it from its online-mode setting.
     */
    public boolean usesAuthentication() {
        return false;
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public Commands getCommands() {
        return this.commands;
    }

    public int getTickCount() {
        return this.tickCount;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return this.levels.get(dimension);
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, permission -> true);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.serverThread;
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) {
        // Always queued, even from the server thread, where Minecraft runs the task at once.
        this.tasks.add(task);
    }

    public void halt() {
        this.running = false;
    }

    public void runServer() throws InterruptedException {
        long nextTick = System.nanoTime();
        while (this.running) {
            this.tickServer();
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0L) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
    }

    private void tickServer() {
        this.tickCount++;
        for (Runnable task; (task = this.tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException failure) {
                LOGGER.error("Task failed", failure);
            }
        }
        // Only Post tick events are posted; NeoForge also posts Pre events.
        for (ServerPlayer player : this.playerList.getPlayers()) {
            if (!player.isRemoved()) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
