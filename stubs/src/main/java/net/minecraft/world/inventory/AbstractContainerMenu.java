// Stand-in for Minecraft's container menus. The player's own menu has slot 0 (crafting result)
// and slots 1-4 (the 2x2 crafting grid); the carried item is the one on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    private final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    public AbstractContainerMenu(int slotCount) {
        for (int slot = 0; slot < slotCount; slot++) {
            this.slots.add(new Slot());
        }
    }

    public Slot getSlot(int index) {
        return this.slots.get(index);
    }

    public ItemStack getCarried() {
        return this.carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    /** The stand-in client has no screen, so no slot contents are sent. */
    public void broadcastChanges() {
    }
}
