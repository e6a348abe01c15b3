// Stand-in for Minecraft's ItemStack: an item name and a count.
package net.minecraft.world.item;

import java.util.Objects;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0);
    private final String item;
    private final int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this.count <= 0 || "air".equals(this.item);
    }

    public ItemStack copy() {
        return this.isEmpty() ? EMPTY : new ItemStack(this.item, this.count);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first.isEmpty() ? second.isEmpty() : first.count == second.count && Objects.equals(first.item, second.item);
    }

    @Override
    public String toString() {
        return this.count + " " + this.item;
    }
}
