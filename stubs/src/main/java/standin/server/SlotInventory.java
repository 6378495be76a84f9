// Stand-in server (not the real one), written for the plug-in's own build: chest and player inventories.
package standin.server;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A row of slots; setItem stores a copy, getItem gives the stored stack itself. */
class SlotInventory implements Inventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final String title;

    SlotInventory(InventoryHolder holder, int size, String title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title == null ? "" : title;
    }

    String title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int toAdd = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int s = 0; s < slots.length && toAdd > 0; s++) {
                ItemStack there = slots[s];
                if (there != null && there.getAmount() < max && there.isSimilar(item)) {
                    int move = Math.min(max - there.getAmount(), toAdd);
                    there.setAmount(there.getAmount() + move);
                    toAdd -= move;
                }
            }
            for (int s = 0; s < slots.length && toAdd > 0; s++) {
                if (slots[s] == null) {
                    int move = Math.min(max, toAdd);
                    ItemStack placed = item.clone();
                    placed.setAmount(move);
                    slots[s] = placed;
                    toAdd -= move;
                }
            }
            if (toAdd > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(toAdd);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int toDelete = item.getAmount();
            for (int s = 0; s < slots.length && toDelete > 0; s++) {
                ItemStack there = slots[s];
                if (there != null && there.isSimilar(item)) {
                    int take = Math.min(there.getAmount(), toDelete);
                    there.setAmount(there.getAmount() - take);
                    toDelete -= take;
                    if (there.getAmount() <= 0) slots[s] = null;
                }
            }
            if (toDelete > 0) {
                ItemStack missing = item.clone();
                missing.setAmount(toDelete);
                leftover.put(i, missing);
            }
        }
        return leftover;
    }

    @Override
    public int firstEmpty() {
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] == null) return s;
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
