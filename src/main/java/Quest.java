/**
 * A quest shown on the party menu's task tab. Type 1 counts kills of foe type targetId.
 */
public final class Quest {

    private static final String[] titles = {"清除僵尸", "寻回信物", "初入江湖"};
    private static final String[] details = {"城外僵尸作乱，击败五只僵尸。", "找到遗失的师门信物，交还师父。", "拜别师父，下山历练。"};
    /**
     * Per quest: type, targetId, goal, progress, finished (1).
     */
    private static final int[][] table = {{1, 0, 5, 0, 0}, {0, 16, 1, 0, 0}, {0, 0, 1, 1, 1}};

    public String title;
    public String detail;
    public int type;
    public int targetId;
    public int goal;
    public int progress;
    public boolean finished;

    public Quest(int index) {
        this.title = titles[index];
        this.detail = details[index];
        this.type = table[index][0];
        this.targetId = table[index][1];
        this.goal = table[index][2];
        this.progress = table[index][3];
        this.finished = table[index][4] == 1;
    }

    /**
     * Every quest of the table, as the game starts.
     */
    public static Quest[] createAll() {
        Quest[] quests = new Quest[titles.length];
        for (int i = 0; i < quests.length; i++) {
            quests[i] = new Quest(i);
        }
        return quests;
    }
}
