// Stand-in for Minecraft's Abilities: the player's walking and flying speed.
package net.minecraft.world.entity.player;

public class Abilities {
    private float walkingSpeed = 0.1F;
    private float flyingSpeed = 0.05F;

    public float getWalkingSpeed() {
        return this.walkingSpeed;
    }

    public void setWalkingSpeed(float speed) {
        this.walkingSpeed = speed;
    }

    public float getFlyingSpeed() {
        return this.flyingSpeed;
    }

    public void setFlyingSpeed(float speed) {
        this.flyingSpeed = speed;
    }
}
