package org.talrilio.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.talrilio.util.Text;

/** One chest screen: named items in its slots, some with a click action that gets the slot. */
public final class Menu {
    private final Inventory inventory;
    private final Map<Integer, IntConsumer> actions = new HashMap<>();

    public Menu(final Component title, final int rows) {
        this.inventory = Bukkit.createInventory(null, rows * 9, title);
    }

    public void item(final int slot, final Material material, final String name, final List<String> lore) {
        item(slot, material, name, lore, null);
    }

    /** The name and lore lines are MiniMessage; a null action leaves the slot inert. */
    public void item(final int slot, final Material material, final String name, final List<String> lore,
                     final IntConsumer action) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.parse(name));
            meta.lore(lore.stream().map(Text::parse).toList());
            item.setItemMeta(meta);
        }
        this.inventory.setItem(slot, item);
        if (action == null) {
            this.actions.remove(slot);
        } else {
            this.actions.put(slot, action);
        }
    }

    /** Puts a blank-named filler into every empty slot. */
    public void fill(final Material material) {
        for (int slot = 0; slot < this.inventory.getSize(); slot++) {
            if (this.inventory.getItem(slot) == null) {
                item(slot, material, " ", List.of());
            }
        }
    }

    public Inventory inventory() {
        return this.inventory;
    }

    /** Runs the slot's action; slots past the menu, such as the player's own inventory, do nothing. */
    public void click(final int rawSlot) {
        if (rawSlot < 0 || rawSlot >= this.inventory.getSize()) {
            return;
        }
        final IntConsumer action = this.actions.get(rawSlot);
        if (action != null) {
            action.accept(rawSlot);
        }
    }
}
