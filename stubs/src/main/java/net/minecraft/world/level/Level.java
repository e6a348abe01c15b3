// Stand-in for Minecraft's Level: one dimension of the server.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = ResourceKey.create("minecraft:the_nether");
    public static final ResourceKey<Level> END = ResourceKey.create("minecraft:the_end");
    private final ResourceKey<Level> dimension;
    private final MinecraftServer server;

    protected Level(ResourceKey<Level> dimension, MinecraftServer server) {
        this.dimension = dimension;
        this.server = server;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public MinecraftServer getServer() {
        return this.server;
    }
}
