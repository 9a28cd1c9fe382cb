/**
 * A weapon (slot 0) or armour piece (slots 1 body, 2 head, 3 accessory) at a strengthening
 * level, with its table values. Its stat bonuses grow by a fifth per level.
 */
public final class Equipment {

    private static final String[] names = {"青锋剑", "玄铁重剑", "柳叶刀", "紫竹笛", "判官笔", "轩辕古剑", "布衣", "皮甲", "布帽", "护身符"};
    private static final String[] descriptions = {
            "寻常的青钢长剑，轻便锋利。", "玄铁铸成的重剑，非高手不能使用。", "刀身细长如柳叶，出手迅捷。", "紫竹制成的长笛，可催动内力。",
            "精钢打造的判官笔，专点要穴。", "上古名剑，锋芒无匹。", "粗布衣裳，聊胜于无。", "鞣制兽皮缝成的护甲。",
            "遮风挡雨的布帽。", "据说能保佑平安的护身符。"
    };
    /**
     * Per itemId: slot, classId (weapons: the class that may use them; armour 3, so slot plus
     * classId is its icon column), minLevel, price, baseCost, levelCap, then the bonuses min
     * attack, max attack, max HP, max MP, defence, crit, dodge.
     */
    private static final int[][] table = {
            {0, 0, 1, 300, 100, 80, 10, 16, 0, 0, 0, 1, 0},
            {0, 0, 10, 1200, 300, 80, 25, 35, 0, 0, 0, 2, 0},
            {0, 1, 1, 300, 100, 80, 8, 14, 0, 0, 0, 2, 1},
            {0, 2, 1, 300, 100, 80, 6, 10, 0, 20, 0, 0, 0},
            {0, 3, 1, 300, 100, 80, 9, 15, 0, 0, 0, 1, 0},
            {0, 0, 30, 9000, 900, 90, 60, 80, 0, 0, 0, 5, 0},
            {1, 3, 1, 150, 60, 50, 0, 0, 20, 0, 5, 0, 0},
            {1, 3, 5, 500, 150, 50, 0, 0, 40, 0, 12, 0, 0},
            {2, 3, 1, 100, 50, 50, 0, 0, 10, 0, 3, 0, 1},
            {3, 3, 1, 400, 120, 20, 0, 0, 0, 10, 0, 2, 2}
    };

    public int itemId;
    public int level;
    public int count;
    public String name = "";
    public String description = "";
    public int price, slot, classId, minLevel, baseCost, levelCap;
    // Bonuses at this level, in the order of stat().
    private int[] bonus = new int[7];

    public Equipment(int itemId, int level, int count) {
        this.itemId = itemId;
        this.level = level;
        this.count = count;
        if (itemId < 0) {
            return;
        }
        int[] row = table[itemId];
        this.name = names[itemId];
        this.description = descriptions[itemId];
        this.slot = row[0];
        this.classId = row[1];
        this.minLevel = row[2];
        this.price = row[3];
        this.baseCost = row[4];
        this.levelCap = row[5];
        for (int i = 0; i < this.bonus.length; i++) {
            this.bonus[i] = row[6 + i] + row[6 + i] * level / 5;
        }
    }

    /**
     * Bonus 0 min attack, 1 max attack, 2 max HP, 3 max MP, 4 defence, 5 crit, 6 dodge.
     */
    public int stat(int index) {
        return this.bonus[index];
    }
}
