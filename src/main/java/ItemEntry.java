/**
 * A stack of one item in the bag or a shop row, with its table values.
 */
public final class ItemEntry {

    private static final String[] names = {
            "止血草", "金创药", "回气丹", "大还丹", "九转还魂丹", "疗伤散", "怒气丹", "解毒丹", "醒神散",
            "清心丸", "万灵丹", "土遁符", "铁矿石", "玄铁", "玉石", "血晶石", "信物", "密函"
    };
    private static final String[] descriptions = {
            "恢复少量生命。", "恢复大量生命。", "恢复真气。", "恢复生命和真气，可使倒下的同伴复活。", "生命、真气、怒气全满。",
            "全体同伴恢复生命。", "增加怒气。", "解除中毒。", "解除混乱。", "解除昏迷。", "全体同伴解除一切异常状态。",
            "战斗中使用，可立即逃离战斗。", "打造兵器的材料。", "珍贵的打造材料。", "温润的玉石，可以卖钱。", "强化装备所用的宝石。",
            "师门的信物，不可丢失。", "写给城主的密函。"
    };
    /**
     * Per itemId: price, category (0 restore, 1 rage, 2 cure, 3 escape, 5 material, 10 quest
     * item), scope (0 one member, 1 the whole party), power (restore: HP percent; rage: amount;
     * cure: 1 stun, 2 poison, 3 confusion, 4 all), mpPower (MP percent), hpBonus, mpBonus,
     * freeAction (1: using it in battle keeps the turn).
     */
    private static final int[][] table = {
            {20, 0, 0, 20, 0, 50, 0, 0},
            {60, 0, 0, 40, 0, 100, 0, 0},
            {50, 0, 0, 0, 30, 0, 20, 0},
            {200, 0, 0, 30, 30, 50, 20, 0},
            {500, 0, 0, 100, 100, 0, 0, 0},
            {150, 0, 1, 20, 0, 30, 0, 0},
            {80, 1, 0, 30, 0, 0, 0, 1},
            {30, 2, 0, 2, 0, 0, 0, 0},
            {30, 2, 0, 3, 0, 0, 0, 0},
            {30, 2, 0, 1, 0, 0, 0, 0},
            {120, 2, 1, 4, 0, 0, 0, 0},
            {100, 3, 0, 0, 0, 0, 0, 0},
            {40, 5, 0, 0, 0, 0, 0, 0},
            {80, 5, 0, 0, 0, 0, 0, 0},
            {100, 5, 0, 0, 0, 0, 0, 0},
            {200, 5, 0, 0, 0, 0, 0, 0},
            {0, 10, 0, 0, 0, 0, 0, 0},
            {0, 10, 0, 0, 0, 0, 0, 0}
    };

    public int itemId;
    public String name;
    public int price;
    public int count;
    public String description;
    public int category, scope, power, mpPower, hpBonus, mpBonus, freeAction;

    public ItemEntry(int itemId, int count) {
        int[] row = table[itemId];
        this.itemId = itemId;
        this.count = count;
        this.name = names[itemId];
        this.description = descriptions[itemId];
        this.price = row[0];
        this.category = row[1];
        this.scope = row[2];
        this.power = row[3];
        this.mpPower = row[4];
        this.hpBonus = row[5];
        this.mpBonus = row[6];
        this.freeAction = row[7];
    }
}
