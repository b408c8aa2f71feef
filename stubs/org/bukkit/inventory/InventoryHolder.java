// Stand-in for the Paper inventory holder type; the project passes none.
package org.bukkit.inventory;

public interface InventoryHolder {
}
