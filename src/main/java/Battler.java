/**
 * A foe's stats for one battle, read from the foe table and scaled by level. typeId also picks
 * the foe's sprite in BattleScene.enemySpritePaths.
 */
public final class Battler {
    /** Foe names by typeId. */
    private static final String[] NAMES = {"僵尸", "魔蝠", "厉爪鬼魂", "游魂", "小鬼"};
    /** Number of foe types; typeIds run from 0 to TYPE_COUNT - 1. */
    public static final int TYPE_COUNT = NAMES.length;

    /**
     * One row per typeId: HP, HP per level, attack, attack per level, defense, defense per level,
     * crit rate and dodge rate (percent), stun, poison and confusion resistance (per mille), skill
     * ids 0 and 1 (-1 none), exp, exp per level, gold, gold per level.
     */
    private static final int[][] STATS = {
            {60, 12, 12, 3, 4, 1, 5, 3, 100, 500, 100, 12, -1, 10, 2, 10, 2},
            {40, 8, 10, 3, 2, 1, 10, 15, 200, 100, 200, -1, -1, 8, 2, 8, 2},
            {70, 14, 14, 4, 5, 1, 8, 5, 300, 300, 500, 14, 15, 14, 3, 15, 3},
            {50, 10, 11, 3, 3, 1, 5, 10, 0, 0, 0, 13, -1, 10, 2, 12, 2},
            {45, 9, 10, 2, 3, 1, 5, 5, 0, 0, 0, -1, -1, 6, 1, 6, 1}
    };

    public int typeId;
    public String name;
    public int level;
    /** Current and full HP. */
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    /** Percent chances, rolled against 100. */
    public int critRate;
    public int dodgeRate;
    /** Stun, poison and confusion resistance in per mille, rolled against 1000. */
    public int[] resistances = new int[3];
    /** The foe's skill ids (SkillEntry), -1 for none. */
    public int[] skillIds = new int[2];
    /** EXP and gold given when it is beaten. */
    public int exp;
    public int gold;

    public Battler(int typeId, int level) {
        int[] row = STATS[typeId];
        this.typeId = typeId;
        this.name = NAMES[typeId];
        this.level = level;
        this.maxHp = row[0] + row[1] * level;
        this.hp = this.maxHp;
        this.attack = row[2] + row[3] * level;
        this.defense = row[4] + row[5] * level;
        this.critRate = row[6];
        this.dodgeRate = row[7];
        this.resistances[0] = row[8];
        this.resistances[1] = row[9];
        this.resistances[2] = row[10];
        this.skillIds[0] = row[11];
        this.skillIds[1] = row[12];
        this.exp = row[13] + row[14] * level;
        this.gold = row[15] + row[16] * level;
    }
}
