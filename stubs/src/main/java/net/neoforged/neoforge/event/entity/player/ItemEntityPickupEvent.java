// Stand-in for NeoForge's ItemEntityPickupEvent: Pre decides whether a player may pick an item up.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final ServerPlayer player;

    protected ItemEntityPickupEvent(ServerPlayer player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return this.player;
    }

    public static class Pre extends ItemEntityPickupEvent {
        private TriState canPickup = TriState.DEFAULT;

        public Pre(ServerPlayer player) {
            super(player);
        }

        public TriState canPickup() {
            return this.canPickup;
        }

        public void setCanPickup(TriState canPickup) {
            this.canPickup = canPickup;
        }
    }
}
