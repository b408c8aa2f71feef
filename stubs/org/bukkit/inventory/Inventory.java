// Stand-in for a Paper chest inventory: a title and a row of slots. Equal only to itself.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public final class Inventory {

    private final ItemStack[] items;
    private final Component title;

    public Inventory(final int size, final Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(final int slot) {
        return items[slot];
    }

    public void setItem(final int slot, final ItemStack item) {
        items[slot] = item;
    }

    public Component title() {
        return title;
    }
}
