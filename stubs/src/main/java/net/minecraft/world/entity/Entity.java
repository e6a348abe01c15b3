// Stand-in for Minecraft's Entity: id, level, position, rotation, motion and riding state.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

public abstract class Entity {
    public double fallDistance;
    public boolean hurtMarked;
    private final UUID uuid;
    private ServerLevel level;
    private Vec3 position;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean passenger;
    private boolean removed;

    protected Entity(UUID uuid, ServerLevel level, Vec3 position) {
        this.uuid = uuid;
        this.level = level;
        this.position = position;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public ServerLevel level() {
        return this.level;
    }

    protected void setLevel(ServerLevel level) {
        this.level = level;
    }

    public Vec3 position() {
        return this.position;
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.position = new Vec3(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void startRiding() {
        this.passenger = true;
    }

    /** Posts the dismount event, as NeoForge does; a cancelled event keeps the entity riding. */
    public void stopRiding() {
        if (this.passenger && !NeoForge.EVENT_BUS.post(new EntityMountEvent(this, false)).isCanceled()) {
            this.passenger = false;
        }
    }

    public boolean isPassenger() {
        return this.passenger;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void setRemoved() {
        this.removed = true;
    }
}
