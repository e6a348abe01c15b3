// Stand-in for NeoForge's BreakBlockEvent: a player is about to break a block.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BreakBlockEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;

    public BreakBlockEvent(ServerPlayer player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return this.player;
    }
}
