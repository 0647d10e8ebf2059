// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit.inventory;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /** A new array holding the live stacks. */
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    /** Fills stacks of the same material up to 64 first, then empty slots; what does not fit is lost. */
    public synchronized void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int left = item.getAmount();
            for (boolean intoEmpty : new boolean[] {false, true}) {
                for (int i = 0; i < slots.length && left > 0; i++) {
                    if (intoEmpty ? slots[i] != null : slots[i] == null || slots[i].getType() != item.getType()) {
                        continue;
                    }
                    if (intoEmpty) {
                        slots[i] = new ItemStack(item.getType(), 0);
                    }
                    // Every material stacks to 64 here; Bukkit uses each material's own maximum
                    // stack size.
                    int moved = Math.min(left, 64 - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + moved);
                    left -= moved;
                }
            }
        }
    }
}
