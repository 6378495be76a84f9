/*
 * Tags a custom inventory with its GuiType so event handlers can tell the plugin's screens apart.
 * getInventory returns null until bind is called.
 */
package org.raltaria.modernHDV.Gui.Manager;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class GuiInventoryHolder implements InventoryHolder {
    private final GuiType guiType;
    private Inventory inventory;

    public GuiInventoryHolder(GuiType guiType) {
        this.guiType = guiType;
    }

    public GuiType getGuiType() {
        return guiType;
    }

    public void bind(Inventory inv) {
        this.inventory = inv;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
