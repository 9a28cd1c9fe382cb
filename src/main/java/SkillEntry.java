/**
 * One skill at one level, read from the skill table. Ally character c owns skills 3c, 3c+1 and
 * 3c+2; foe skills start at 12 and are built with level 0.
 */
public final class SkillEntry {
    /** Skill names by skill id. */
    private static final String[] NAMES = {
            "裂石斩", "风卷残云", "破军天击",
            "毒龙刺", "回春术", "战意激发",
            "幻影迷踪", "起死回生", "清心咒",
            "烈焰斩", "万毒天罗", "震天击",
            "尸毒爪", "毒雾", "摄魂引", "裂甲击"
    };

    /** Descriptions by skill id; foe skills have none. */
    private static final String[] DESCRIPTIONS = {
            "重击一名敌人，可使其眩晕", "横扫三名敌人", "怒气爆发，猛击全场敌人，无视一半防御",
            "刺中一名敌人，使其中毒", "恢复一名同伴的生命", "提升全队的攻击",
            "攻击两名敌人，使其混乱", "恢复全队生命，可救回倒下的同伴", "解除全队的异常状态",
            "烈焰重斩一名敌人", "怒气攻击三名敌人，使其中毒", "怒气重击一名敌人，使其眩晕",
            "", "", "", ""
    };

    /**
     * One row per skill id: cost, costType (0 MP, 1 rage), kind (0 hits foes; on allies 1 heals
     * the living, 2 raises attack, 4 heals and revives, 5 cures), targetCount (5 sweeps the whole
     * field), effectId, effectAction, base power, power per level, statusType (0 none, 1 stun, 2
     * poison, 3 confusion, 4 ignores statusValue percent of defense), statusValue (turns, or
     * percent for 4), icon.
     */
    private static final int[][] STATS = {
            {10, 0, 0, 1, 2, 0, 130, 10, 1, 1, 0},
            {18, 0, 0, 3, 3, 0, 90, 10, 0, 0, 0},
            {60, 1, 0, 5, 3, 0, 160, 20, 4, 50, 0},
            {8, 0, 0, 1, 2, 0, 110, 10, 2, 3, 0},
            {12, 0, 1, 1, 4, 0, 25, 5, 0, 0, 1},
            {30, 1, 2, 3, 5, 0, 20, 5, 0, 0, 1},
            {15, 0, 0, 2, 3, 0, 100, 10, 3, 2, 0},
            {40, 0, 4, 3, 4, 0, 30, 5, 0, 0, 1},
            {10, 0, 5, 3, 5, 0, 0, 0, 0, 0, 1},
            {12, 0, 0, 1, 2, 0, 170, 15, 0, 0, 0},
            {40, 1, 0, 3, 3, 0, 110, 10, 2, 3, 0},
            {30, 1, 0, 1, 2, 0, 150, 15, 1, 1, 0},
            {0, 0, 0, 1, 2, 0, 130, 0, 1, 1, 0},
            {0, 0, 0, 3, 3, 0, 80, 0, 2, 3, 0},
            {0, 0, 0, 2, 3, 0, 90, 0, 3, 2, 0},
            {0, 0, 0, 1, 2, 0, 120, 0, 4, 50, 0}
    };

    public String name;
    public String description;
    /** The cost line shown in the skill menu. */
    public String costText;
    public int cost;
    /** 0 costs MP, 1 costs rage. */
    public int costType;
    public int kind;
    public int targetCount;
    /** The burst drawn on each target: /battle/effect/effectId, action effectAction. */
    public int effectId;
    public int effectAction;
    /** Damage or heal percent, or the attack bonus in percent; grows with level. */
    public int power;
    public int statusType;
    public int statusValue;
    /** Icon column on the skill page (drawn at column icon + 8). */
    public int icon;

    public SkillEntry(int skillId, int level) {
        int[] row = STATS[skillId];
        this.name = NAMES[skillId];
        this.description = DESCRIPTIONS[skillId];
        this.cost = row[0];
        this.costType = row[1];
        this.kind = row[2];
        this.targetCount = row[3];
        this.effectId = row[4];
        this.effectAction = row[5];
        this.power = row[6] + row[7] * level;
        this.statusType = row[8];
        this.statusValue = row[9];
        this.icon = row[10];
        this.costText = new StringBuffer().append(this.costType == 0 ? "消耗真气" : "消耗怒气").append(this.cost).toString();
    }
}
