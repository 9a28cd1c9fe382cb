/**
 * The goods of a shop by category: kind 0 the item shop, 1 the weapon shop, 3 the battle shop.
 */
public final class ShopData {

    /**
     * Item or equipment ids of each category of each kind (kind 2 has none). The categories of a
     * kind are equally long.
     */
    private static final int[][][] goods = {
            {{0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, 11}},
            {{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}},
            {},
            {{0, 2, 5, 6, 7, 11}}
    };

    public int kind;
    public int[][] categories;
    public ItemEntry[][] itemEntries = null;
    public Equipment[][] weaponEntries = null;

    public ShopData(int kind) {
        this.kind = kind;
        this.categories = goods[kind];
        if (kind == 1) {
            this.weaponEntries = new Equipment[this.categories.length][];
        } else {
            this.itemEntries = new ItemEntry[this.categories.length][];
        }
        for (int c = 0; c < this.categories.length; c++) {
            if (kind == 1) {
                this.weaponEntries[c] = new Equipment[this.categories[c].length];
            } else {
                this.itemEntries[c] = new ItemEntry[this.categories[c].length];
            }
            for (int i = 0; i < this.categories[c].length; i++) {
                if (kind == 1) {
                    this.weaponEntries[c][i] = new Equipment(this.categories[c][i], 0, 1);
                } else {
                    this.itemEntries[c][i] = new ItemEntry(this.categories[c][i], 1);
                }
            }
        }
    }
}
