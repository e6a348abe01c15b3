// Stand-in for Minecraft's ServerPlayer: profile, connection, inventory, menus, abilities and
// operator level of a connected player.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu(5);
    public AbstractContainerMenu containerMenu = this.inventoryMenu;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private int permissionLevel;
    private boolean disconnected;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(gameProfile.id(), level, new Vec3(0.0D, 64.0D, 0.0D));
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    /** Sends the abilities to the client. */
    public void onUpdateAbilities() {
        this.connection.send(new ClientboundPlayerAbilitiesPacket(this.abilities.getWalkingSpeed(), this.abilities.getFlyingSpeed()));
    }

    public void sendSystemMessage(Component message) {
        this.sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        this.connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** Puts the crafting grid and the carried item back into the inventory, as closing a menu does. */
    public void closeContainer() {
        this.inventoryMenu.getSlot(0).set(ItemStack.EMPTY);
        for (int slot = 1; slot < 5; slot++) {
            this.inventory.placeItemBackInInventory(this.inventoryMenu.getSlot(slot).getItem());
            this.inventoryMenu.getSlot(slot).set(ItemStack.EMPTY);
        }
        this.inventory.placeItemBackInInventory(this.containerMenu.getCarried());
        this.containerMenu.setCarried(ItemStack.EMPTY);
        // No close packet goes to the client, unlike Minecraft.
        this.containerMenu = this.inventoryMenu;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean setCamera) {
        // Relative flags and setCamera are ignored, and the result is always true.
        this.setLevel(level);
        this.connection.teleport(x, y, z, yRot, xRot);
        return true;
    }

    public boolean hasDisconnected() {
        return this.disconnected;
    }

    public void disconnect() {
        // Only sets the flag; Minecraft also ejects passengers and wakes a sleeping player.
        this.disconnected = true;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public PermissionSet permissions() {
        return permission -> this.permissionLevel >= permission.level();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this.level().getServer(), this, this.permissions());
    }
}
