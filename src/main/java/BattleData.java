import java.util.Vector;

/**
 * The game state every screen reads and changes: gold, red stones, the party, the bag, and per
 * character (id 0..3) level, EXP, HP, MP, rage, learned skills and the four equipped pieces.
 */
public final class BattleData {

    /**
     * Per character: 0 min attack, 1 max attack, 2 defence, 3 max HP, 4 max MP, 5 crit rate, 6
     * dodge rate (percent), 7..9 stun, poison and confusion resistance (per mille), 10 and 11 crit
     * and dodge gained per 10 levels, 12 resistance gained per level, 13..16 attack, defence, HP
     * and MP gained per level.
     */
    public final int[][] statGrowth = {
            {14, 20, 8, 120, 40, 8, 5, 100, 100, 100, 2, 1, 10, 4, 2, 25, 8},
            {10, 16, 6, 100, 60, 5, 10, 150, 100, 100, 1, 2, 10, 3, 2, 20, 10},
            {8, 12, 5, 90, 90, 4, 8, 100, 150, 150, 1, 1, 12, 2, 1, 18, 14},
            {12, 18, 7, 110, 50, 6, 6, 120, 120, 120, 1, 1, 10, 3, 2, 22, 9}
    };
    /**
     * Skill ids of each character, in the order they are learned.
     */
    public static final int[][] skillIds = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}};
    /**
     * Level at which skill k is learned; it rises one level every 2 levels after that.
     */
    private static final int[] learnLevels = {1, 3, 6};
    /**
     * Text of the current task on the party menu's task tab.
     */
    public static final String[] introTexts = {"江湖险恶，先去城外清除作乱的僵尸，再去武器店添置兵器。"};

    public int gold = 5000;
    public int redStoneCount = 3;
    public int[] partyIds = {0, 1, 2};
    public String[] charNames = {"云天", "紫萱", "青鸾", "墨尘"};
    public Inventory inventory = new Inventory();

    private int[] level = {5, 4, 4, 3};
    private int[] exp = {60, 20, 0, 0};
    private int[] hp = new int[4];
    private int[] mp = new int[4];
    private int[] rage = {30, 30, 30, 30};

    /**
     * Level of each skill in skillIds, 0 while not learned.
     */
    public int[][] skillLevels = new int[4][3];
    /**
     * The learned skills of each character.
     */
    public SkillEntry[][] skills = new SkillEntry[4][];

    /**
     * The four equipped pieces of each row (weapon, body, head, accessory); an empty slot has
     * itemId -1.
     */
    public Equipment[][] skillTable = new Equipment[4][4];
    // Owned pieces that fit the slot chosen in loadEquipCandidates, and their {itemId, level}.
    public Equipment[] equipCandidates = null;
    public int[][] itemTargets = null;

    public BattleData() {
        int[][] equipped = {{0, 6, -1, -1}, {2, -1, -1, -1}, {3, -1, -1, -1}, {4, -1, -1, -1}};
        for (int id = 0; id < 4; id++) {
            for (int slot = 0; slot < 4; slot++) {
                this.skillTable[id][slot] = new Equipment(equipped[id][slot], equipped[id][slot] == 0 ? 1 : 0, 1);
            }
            setLevel(id, this.level[id]);
            this.hp[id] = getMaxHp(id);
            this.mp[id] = getMaxMp(id);
        }
        int[][] bag = {{0, 5}, {2, 2}, {3, 2}, {5, 2}, {6, 3}, {7, 2}, {11, 1}, {12, 3}, {15, 3}, {16, 1}};
        for (int i = 0; i < bag.length; i++) {
            this.inventory.add(bag[i][0], bag[i][1]);
        }
        this.inventory.buyWeapon(0, 0, 1);
        this.inventory.buyWeapon(1, 0, 1);
        this.inventory.buyWeapon(2, 0, 1);
        this.inventory.buyWeapon(7, 0, 1);
        this.inventory.buyWeapon(8, 0, 2);
        this.inventory.buyWeapon(9, 0, 1);
    }

    public static int maxRage() {
        return 100;
    }

    /**
     * EXP needed for the next level, the same at every level.
     */
    public static int maxExp() {
        return 100;
    }

    public int getExpToLevel(int id) {
        return maxExp();
    }

    public int getLevel(int id) {
        return this.level[id];
    }

    /**
     * Sets the level and the skills learned and raised up to it.
     */
    public void setLevel(int id, int value) {
        this.level[id] = value;
        int count = 0;
        for (int k = 0; k < learnLevels.length; k++) {
            this.skillLevels[id][k] = value >= learnLevels[k] ? (value - learnLevels[k]) / 2 + 1 : 0;
            if (this.skillLevels[id][k] > 0) {
                count++;
            }
        }
        this.skills[id] = new SkillEntry[count];
        for (int k = 0; k < count; k++) {
            this.skills[id][k] = new SkillEntry(skillIds[id][k], this.skillLevels[id][k]);
        }
    }

    /**
     * {0, k} when skill k is learned at the current level, {1, k} when it rises, {-1, 0} when
     * neither.
     */
    public int[] getNewSkill(int id) {
        for (int k = learnLevels.length - 1; k >= 0; k--) {
            if (this.level[id] == learnLevels[k]) {
                return new int[] {0, k};
            }
            if (this.level[id] > learnLevels[k] && (this.level[id] - learnLevels[k]) % 2 == 0) {
                return new int[] {1, k};
            }
        }
        return new int[] {-1, 0};
    }

    public int getExp(int id) {
        return this.exp[id];
    }

    public void setExp(int id, int value) {
        this.exp[id] = value;
    }

    public int getHp(int id) {
        return this.hp[id];
    }

    public void setHp(int id, int value) {
        this.hp[id] = value;
    }

    public int getMp(int id) {
        return this.mp[id];
    }

    public void setMp(int id, int value) {
        this.mp[id] = value;
    }

    public int getRage(int id) {
        return this.rage[id];
    }

    public void setRage(int id, int value) {
        this.rage[id] = value;
    }

    public int getMinAttack(int id) {
        return this.statGrowth[id][0] + this.statGrowth[id][13] * (this.level[id] - 1) + equipped(id, 0);
    }

    public int getMaxAttack(int id) {
        return this.statGrowth[id][1] + this.statGrowth[id][13] * (this.level[id] - 1) + equipped(id, 1);
    }

    public int getMaxHp(int id) {
        return this.statGrowth[id][3] + this.statGrowth[id][15] * (this.level[id] - 1) + equipped(id, 2);
    }

    public int getMaxMp(int id) {
        return this.statGrowth[id][4] + this.statGrowth[id][16] * (this.level[id] - 1) + equipped(id, 3);
    }

    public int getDefense(int id) {
        return this.statGrowth[id][2] + this.statGrowth[id][14] * (this.level[id] - 1) + equipped(id, 4);
    }

    public int getCritRate(int id) {
        return this.statGrowth[id][5] + this.statGrowth[id][10] * this.level[id] / 10 + equipped(id, 5);
    }

    public int getDodgeRate(int id) {
        return this.statGrowth[id][6] + this.statGrowth[id][11] * this.level[id] / 10 + equipped(id, 6);
    }

    /**
     * Resistance per mille to 0 stun, 1 poison, 2 confusion.
     */
    public int getResistance(int id, int type) {
        return this.statGrowth[id][7 + type] + this.statGrowth[id][12] * this.level[id];
    }

    /**
     * Sum of one stat (Equipment.stat order) over the character's equipped pieces.
     */
    private int equipped(int id, int stat) {
        int sum = 0;
        for (int slot = 0; slot < 4; slot++) {
            sum += this.skillTable[skillRowOf(id)][slot].stat(stat);
        }
        return sum;
    }

    public int skillRowOf(int id) {
        return id;
    }

    /**
     * The weapon class a character uses.
     */
    public int classOf(int id) {
        return id;
    }

    /**
     * Fills equipCandidates and itemTargets with the owned pieces for the slot that the character
     * may wear; both stay null when there are none.
     */
    public void loadEquipCandidates(int slot, int id) {
        Vector fits = new Vector();
        for (int i = 0; this.inventory.shopItems != null && i < this.inventory.shopItems.length; i++) {
            Equipment piece = this.inventory.shopItems[i];
            if (piece.slot == slot && (slot != 0 || piece.classId == classOf(id)) && this.level[id] >= piece.minLevel) {
                fits.addElement(piece);
            }
        }
        this.equipCandidates = null;
        this.itemTargets = null;
        if (fits.size() == 0) {
            return;
        }
        this.equipCandidates = new Equipment[fits.size()];
        fits.copyInto(this.equipCandidates);
        this.itemTargets = new int[fits.size()][];
        for (int i = 0; i < fits.size(); i++) {
            this.itemTargets[i] = new int[] {this.equipCandidates[i].itemId, this.equipCandidates[i].level};
        }
    }

    /**
     * Puts the piece (itemId, level) from the bag into the slot and the piece it replaces back
     * into the bag. itemId -1 only takes the slot's piece off.
     */
    public void equipItem(int id, int slot, int itemId, int level) {
        Equipment old = this.skillTable[skillRowOf(id)][slot];
        int index = this.inventory.indexOfEquip(itemId, level);
        if (index >= 0) {
            this.inventory.removeEquip(index, 1);
        }
        this.skillTable[skillRowOf(id)][slot] = new Equipment(itemId, level, 1);
        if (old.itemId != -1) {
            this.inventory.buyWeapon(old.itemId, old.level, 1);
        }
        if (this.hp[id] > getMaxHp(id)) {
            this.hp[id] = getMaxHp(id);
        }
        if (this.mp[id] > getMaxMp(id)) {
            this.mp[id] = getMaxMp(id);
        }
    }

    /**
     * Stat 0..6 (Equipment.stat order) of the character with the piece in the slot.
     */
    private int preview(int id, int slot, int itemId, int level, int stat) {
        Equipment old = this.skillTable[skillRowOf(id)][slot];
        this.skillTable[skillRowOf(id)][slot] = new Equipment(itemId, level, 1);
        int[] value = {getMinAttack(id), getMaxAttack(id), getMaxHp(id), getMaxMp(id), getDefense(id), getCritRate(id), getDodgeRate(id)};
        this.skillTable[skillRowOf(id)][slot] = old;
        return value[stat];
    }

    public int previewStat1(int id, int slot, int itemId, int level) {
        return preview(id, slot, itemId, level, 0);
    }

    public int previewStat2(int id, int slot, int itemId, int level) {
        return preview(id, slot, itemId, level, 1);
    }

    public int previewStat3(int id, int slot, int itemId, int level) {
        return preview(id, slot, itemId, level, 2);
    }

    public int previewStat4(int id, int slot, int itemId, int level) {
        return preview(id, slot, itemId, level, 3);
    }

    public int previewStat5(int id, int slot, int itemId, int level) {
        return preview(id, slot, itemId, level, 4);
    }

    public int previewStat6(int id, int slot, int itemId, int level) {
        return preview(id, slot, itemId, level, 5);
    }

    public int previewStat7(int id, int slot, int itemId, int level) {
        return preview(id, slot, itemId, level, 6);
    }

    /**
     * Applies bag item index + offset to party member `member` as the battle applies items: a
     * category 0 item restores power percent of max HP plus hpBonus and mpPower percent of max MP
     * plus mpBonus (100 and 100 fill HP, MP and rage), on a downed member only when it restores
     * both; a category 1 item adds power rage.
     */
    public void useItem(int member, int index, int offset) {
        ItemEntry item = this.inventory.items[index + offset];
        int id = this.partyIds[member];
        if (item.category == 0) {
            if (item.power == 100 && item.mpPower == 100) {
                this.hp[id] = getMaxHp(id);
                this.mp[id] = getMaxMp(id);
                this.rage[id] = maxRage();
            } else if (this.hp[id] > 0 || (item.power > 0 && item.mpPower > 0)) {
                if (item.power > 0) {
                    this.hp[id] = Math.min(getMaxHp(id), this.hp[id] + getMaxHp(id) * item.power / 100 + item.hpBonus);
                }
                if (item.mpPower > 0) {
                    this.mp[id] = Math.min(getMaxMp(id), this.mp[id] + getMaxMp(id) * item.mpPower / 100 + item.mpBonus);
                }
            }
        } else if (item.category == 1) {
            this.rage[id] = Math.min(maxRage(), this.rage[id] + item.power);
        }
    }
}
