package ru.fenteren.serverlogin.auth;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;

/**
 * Holds locked players still by zeroing their walking and flying speed,
 * and gives the saved speeds back when they are released.
 */
public final class PlayerFreezeManager {
    private final Map<UUID, SavedSpeeds> savedSpeeds = new ConcurrentHashMap<>();

    /** Saves and zeroes the speeds the first time; later calls change nothing. */
    public void freeze(ServerPlayer player) {
        Abilities abilities = player.getAbilities();
        SavedSpeeds speeds = new SavedSpeeds(abilities.getWalkingSpeed(), abilities.getFlyingSpeed());
        // The speeds are read before the check, but only the first call stores them. A second
        // freeze would otherwise save the zeros and lose the real speeds.
        if (this.savedSpeeds.putIfAbsent(player.getUUID(), speeds) != null) {
            return;
        }
        abilities.setWalkingSpeed(0.0F);
        abilities.setFlyingSpeed(0.0F);
        // Pushes the changed abilities to the client so its own movement stops too.
        player.onUpdateAbilities();
    }

    /** Restores the saved speeds, if any. */
    public void thaw(ServerPlayer player) {
        // Removing first means a second thaw finds nothing and changes nothing.
        SavedSpeeds speeds = this.savedSpeeds.remove(player.getUUID());
        if (speeds == null) {
            return;
        }
        player.getAbilities().setWalkingSpeed(speeds.walkingSpeed());
        player.getAbilities().setFlyingSpeed(speeds.flyingSpeed());
        player.onUpdateAbilities();
    }

    /** Drops the saved speeds without restoring them. */
    public void forget(ServerPlayer player) {
        // The player's current speeds stay as they are, even if zero.
        this.savedSpeeds.remove(player.getUUID());
    }

    /**
     * Forgets every player without restoring anyone's speeds.
     */
    public void clear() {
        this.savedSpeeds.clear();
    }

    private record SavedSpeeds(float walkingSpeed, float flyingSpeed) {}
}
