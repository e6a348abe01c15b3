// Stand-in for NeoForge's EntityMountEvent: an entity is about to mount another.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends Event implements ICancellableEvent {
    private final Entity entityMounting;

    public EntityMountEvent(Entity entityMounting) {
        this.entityMounting = entityMounting;
    }

    public Entity getEntityMounting() {
        return this.entityMounting;
    }
}
