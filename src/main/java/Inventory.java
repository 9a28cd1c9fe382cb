import java.util.Vector;

/**
 * The bag: item stacks (one per itemId) and equipment stacks (one per itemId and level). A list
 * with no stacks is null.
 */
public final class Inventory {

    public ItemEntry[] items = null;
    public Equipment[] shopItems = null;
    /**
     * {itemId, level, count} of the equipment stacks chosen by load, or null.
     */
    public int[][] rows = null;

    /**
     * Adds n of an item to its stack, or as a new stack. Nothing is added for n below 1.
     */
    public void add(int itemId, int n) {
        if (n < 1) {
            return;
        }
        int index = indexOf(itemId);
        if (index >= 0) {
            this.items[index].count += n;
            return;
        }
        int length = this.items == null ? 0 : this.items.length;
        ItemEntry[] grown = new ItemEntry[length + 1];
        for (int i = 0; i < length; i++) {
            grown[i] = this.items[i];
        }
        grown[length] = new ItemEntry(itemId, n);
        this.items = grown;
    }

    /**
     * Adds n pieces of equipment at a level to their stack, or as a new stack.
     */
    public void buyWeapon(int itemId, int level, int n) {
        int index = indexOfEquip(itemId, level);
        if (index >= 0) {
            this.shopItems[index].count += n;
            return;
        }
        int length = this.shopItems == null ? 0 : this.shopItems.length;
        Equipment[] grown = new Equipment[length + 1];
        for (int i = 0; i < length; i++) {
            grown[i] = this.shopItems[i];
        }
        grown[length] = new Equipment(itemId, level, n);
        this.shopItems = grown;
    }

    /**
     * Index of the item's stack, or -1.
     */
    public int indexOf(int itemId) {
        for (int i = 0; this.items != null && i < this.items.length; i++) {
            if (this.items[i].itemId == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the equipment stack (itemId, level), or -1.
     */
    int indexOfEquip(int itemId, int level) {
        for (int i = 0; this.shopItems != null && i < this.shopItems.length; i++) {
            if (this.shopItems[i].itemId == itemId && this.shopItems[i].level == level) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes n from item stack index; returns whether the stack is still there.
     */
    public boolean removeItem(int index, int n) {
        ItemEntry stack = this.items[index];
        stack.count -= n;
        finishPurchase();
        return stack.count > 0;
    }

    /**
     * Takes n from equipment stack index.
     */
    public void removeEquip(int index, int n) {
        this.shopItems[index].count -= n;
        finishPurchase();
    }

    /**
     * Drops the emptied stacks of both lists.
     */
    public void finishPurchase() {
        int kept = 0;
        for (int i = 0; this.items != null && i < this.items.length; i++) {
            if (this.items[i].count > 0) {
                this.items[kept++] = this.items[i];
            }
        }
        ItemEntry[] itemList = kept == 0 ? null : new ItemEntry[kept];
        for (int i = 0; i < kept; i++) {
            itemList[i] = this.items[i];
        }
        this.items = itemList;
        kept = 0;
        for (int i = 0; this.shopItems != null && i < this.shopItems.length; i++) {
            if (this.shopItems[i].count > 0) {
                this.shopItems[kept++] = this.shopItems[i];
            }
        }
        Equipment[] equipList = kept == 0 ? null : new Equipment[kept];
        for (int i = 0; i < kept; i++) {
            equipList[i] = this.shopItems[i];
        }
        this.shopItems = equipList;
    }

    /**
     * Fills rows with the owned weapons (type 0) or armour (type 4).
     */
    public void load(int type) {
        Vector chosen = new Vector();
        for (int i = 0; this.shopItems != null && i < this.shopItems.length; i++) {
            if ((this.shopItems[i].slot == 0) == (type == 0)) {
                chosen.addElement(new int[] {this.shopItems[i].itemId, this.shopItems[i].level, this.shopItems[i].count});
            }
        }
        this.rows = chosen.size() == 0 ? null : new int[chosen.size()][];
        if (this.rows != null) {
            chosen.copyInto(this.rows);
        }
    }

    /**
     * Raises one weapon of the (itemId, level) stack by one level.
     */
    public void strengthenWeapon(int itemId, int level) {
        int index = indexOfEquip(itemId, level);
        if (index >= 0) {
            removeEquip(index, 1);
            buyWeapon(itemId, level + 1, 1);
        }
    }

    /**
     * Raises one armour piece of the (itemId, level) stack by one level.
     */
    public void strengthenEquip(int itemId, int level) {
        strengthenWeapon(itemId, level);
    }
}
