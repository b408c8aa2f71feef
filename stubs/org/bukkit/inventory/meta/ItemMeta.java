// Stand-in for Paper item meta: a display name and lore lines.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class ItemMeta {

    private Component displayName;
    private List<Component> lore = List.of();

    public Component displayName() {
        return displayName;
    }

    public void displayName(final Component value) {
        displayName = value;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(final List<? extends Component> value) {
        lore = List.copyOf(value);
    }
}
