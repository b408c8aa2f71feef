// Stand-in for a Paper item stack: a material and its display meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(final Material type) {
        this.type = type;
        this.meta = type == Material.AIR ? null : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean setItemMeta(final ItemMeta value) {
        meta = value;
        return true;
    }
}
