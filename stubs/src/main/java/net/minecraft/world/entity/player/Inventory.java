// Stand-in for Minecraft's player Inventory: 41 slots (hotbar 0-8) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory() {
        Arrays.fill(this.items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return this.items.length;
    }

    public ItemStack getItem(int slot) {
        return this.items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        this.items[slot] = stack;
    }

    /**
     * Puts a stack into the first free slot of the main inventory (0-35). What does not fit is lost:
     * the stand-in has no world to drop it in.
     */
    public void placeItemBackInInventory(ItemStack stack) {
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            if (this.items[slot].isEmpty()) {
                this.items[slot] = stack;
                return;
            }
        }
    }

    public int getSelectedSlot() {
        return this.selected;
    }

    public void setSelectedSlot(int slot) {
        this.selected = slot;
    }

    /** The stand-in client keeps no copy of the inventory, so there is nothing to mark. */
    public void setChanged() {
    }
}
