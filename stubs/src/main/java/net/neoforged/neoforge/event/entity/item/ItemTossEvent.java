// Stand-in for NeoForge's ItemTossEvent: a player is about to drop an item.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemTossEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;

    public ItemTossEvent(ServerPlayer player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return this.player;
    }
}
