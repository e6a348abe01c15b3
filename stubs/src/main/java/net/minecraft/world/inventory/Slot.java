// Stand-in for Minecraft's menu Slot.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    private ItemStack item = ItemStack.EMPTY;

    public boolean hasItem() {
        return !this.item.isEmpty();
    }

    public ItemStack getItem() {
        return this.item;
    }

    public void set(ItemStack stack) {
        this.item = stack;
    }
}
