import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The battle (BattleScene) as GameCanvas.startBattle starts it, but against chosen foes {typeId,
 * level}, so that the rolls are settled through the data: rates of 0 or 100, resistances of 0 or
 * 1000, attack ranges of one value. The party is 云天 (id 0), 紫萱 (1), 青鸾 (2); the bag holds, by
 * index, 止血草 5, 回气丹 2, 大还丹 2, 疗伤散 2, 怒气丹 3, 解毒丹 2, 土遁符 1, 铁矿石 3, 血晶石 3, 信物 1.
 * Wheel positions: 0 attack, 1 skills, 2 guard, 3 escape, 4 shop, 5 items.
 */
public class BattleSceneTest extends GameTest {

    private BattleScene battle;

    /**
     * update() prints the exceptions it catches, paint() prints their stack traces; a test fails
     * on any of them.
     */
    @After
    public void nothingCaught() throws Exception {
        String text = printed();
        assertFalse(text, text.indexOf("出错") >= 0 || text.indexOf("killd") >= 0 || text.indexOf("Exception") >= 0 || text.indexOf("load image") >= 0);
    }

    // ── driving the battle ──

    /**
     * Starts the party's first three against the foes as GameCanvas.startBattle does, and lets
     * the allies walk in.
     */
    private BattleScene fight(int[]... foes) {
        start(foes);
        until(() -> state() == 0, 20);
        return this.battle;
    }

    private void start(int[]... foes) {
        GameCanvas.screenState = 0;
        GameCanvas.pendingScene = 0;
        int[] unitIds = new int[Math.min(3, this.data.partyIds.length)];
        System.arraycopy(this.data.partyIds, 0, unitIds, 0, unitIds.length);
        this.battle = new BattleScene(this.game, unitIds, foes, true, true);
        this.battle.init(this.data, unitIds.length, foes.length);
        this.battle.loadImages(1);
        this.battle.createSprites();
        this.battle.refreshFoeFlags();
        try {
            Field screen = GameCanvas.class.getDeclaredField("screen");
            screen.setAccessible(true);
            screen.set(this.game, this.battle);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void until(BooleanSupplier done, int ticks) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            tick(1);
        }
        assertTrue("not reached in " + ticks + " ticks", done.getAsBoolean());
    }

    private int state() {
        return getInt(this.battle, "state");
    }

    /**
     * From state 0: OK opens the wheel, which takes keys once it has slid in; turn it to the
     * position and press OK.
     */
    private void wheel(int position) {
        press("Ok");
        until(() -> !((Boolean) get(this.battle, "slideActive")).booleanValue(), 10);
        press(position <= 3 ? "Right" : "Left", position <= 3 ? position : 6 - position);
        press("Ok");
    }

    private void attack(int foeDowns) {
        wheel(0);
        press("Down", foeDowns);
        press("Ok");
        until(() -> state() != 2, 100);
    }

    private void skill(int row, int targetDowns) {
        wheel(1);
        press("Down", row);
        press("Ok");
        press("Down", targetDowns);
        press("Ok");
        until(() -> state() != 3, 100);
    }

    private void item(int index, int targetDowns) {
        wheel(5);
        press("Down", index);
        press("Ok");
        press("Down", targetDowns);
        press("Ok");
        until(() -> state() != 5, 50);
    }

    private void guard() {
        wheel(2);
        tick(1);
    }

    /**
     * Every ally waiting for orders guards; then the enemy phase runs up to the next round.
     */
    private void guardRound() {
        for (int i = 0; i < 200 && state() != 8; i++) {
            if (state() == 0) {
                guard();
            } else {
                tick(1);
            }
        }
        until(() -> state() == 0, 600);
    }

    /**
     * Waits until the victory or loot or level-up panel has slid in, then dismisses it.
     */
    private void dismissPanel() {
        until(() -> this.battle.victoryShown, 60);
        press("Ok");
    }

    /**
     * Every foe is down: the result tally has run.
     */
    private void won() {
        until(() -> state() == 11 && !this.battle.resultPending, 10);
    }

    private Battler foe(int i) {
        return ((Battler[]) get(this.battle, "battlers"))[i];
    }

    private BattleSprite foeSprite(int i) {
        return ((BattleSprite[]) get(this.battle, "foeSprites"))[i];
    }

    private BattleSprite ally(int i) {
        return ((BattleSprite[]) get(this.battle, "unitSprites"))[i];
    }

    /**
     * Moves a statGrowth column so that its getter gives value: 0 attack (min and max alike), 2
     * defence, 3 max HP, 5 crit, 6 dodge, 7..9 stun, poison, confusion resistance.
     */
    private void stat(int id, int column, int value) {
        int[] now = {this.data.getMinAttack(id), 0, this.data.getDefense(id), this.data.getMaxHp(id), 0, this.data.getCritRate(id), this.data.getDodgeRate(id),
                this.data.getResistance(id, 0), this.data.getResistance(id, 1), this.data.getResistance(id, 2)};
        this.data.statGrowth[id][column] += value - now[column];
        if (column == 0) {
            this.data.statGrowth[id][1] += value - this.data.getMaxAttack(id);
        }
    }

    /**
     * A foe that never dodges nor hits critically, with the given HP.
     */
    private void tame(int i, int hp) {
        foe(i).hp = hp;
        foe(i).maxHp = Math.max(hp, 1);
        foe(i).dodgeRate = 0;
        foe(i).critRate = 0;
    }

    // ── jobs ──

    @Test
    public void alliesWalkInThenUpDownChooseTheActorAndLeftRightTurnTheWheel() {
        this.data.setHp(1, 0);
        start(new int[] {4, 5});
        int x = ally(0).x;
        tick(5);
        assertEquals(x - 40, ally(0).x);
        assertEquals(1, ally(0).action);
        assertEquals(5, ally(1).action);
        until(() -> state() == 0, 10);
        assertEquals(0, ally(0).action);
        assertEquals(0, this.battle.cursor);
        press("Down");
        assertEquals(2, this.battle.cursor);
        press("Down");
        assertEquals(0, this.battle.cursor);
        press("Up");
        assertEquals(2, this.battle.cursor);
        press("Ok");
        assertEquals(1, state());
        press("Right");
        assertEquals(0, getInt(this.battle, "menuIndex"));
        until(() -> !((Boolean) get(this.battle, "slideActive")).booleanValue(), 10);
        press("Right");
        assertEquals(1, getInt(this.battle, "menuIndex"));
        press("Left", 2);
        assertEquals(-1, getInt(this.battle, "menuIndex"));
        assertEquals(2, this.battle.cursor);
    }

    @Test
    public void attackHitsTheChosenFoeForTheRollLessDefenceAndTheFallenVanish() {
        fight(new int[] {4, 5}, new int[] {4, 5});
        stat(1, 0, 40);
        stat(1, 5, 0);
        tame(0, 500);
        tame(1, 40 - foe(1).defense);
        press("Down");
        attack(1);
        assertEquals(40 - foe(1).defense, foeSprite(1).damage);
        assertEquals(0, foe(1).hp);
        assertFalse(foeSprite(1).visible);
        assertEquals(500, foe(0).hp);
        assertEquals(0, this.battle.cursor);
        assertEquals(0, state());
    }

    @Test
    public void skillMenuRefusesTooLittleMpOrRageAndChargesOnlyOnConfirm() {
        this.data.setLevel(0, 6);
        this.data.setMp(0, 5);
        fight(new int[] {4, 5});
        wheel(1);
        assertEquals(3, getInt(this.battle, "skillCount"));
        press("Ok");
        assertEquals(3, getInt(this.battle, "menuState"));
        press("Ok");
        press("Down", 2);
        press("Ok");
        assertEquals(4, getInt(this.battle, "menuState"));
        press("Ok");
        this.data.setMp(0, 10);
        press("Up", 2);
        press("Ok");
        assertEquals(1, getInt(this.battle, "menuState"));
        press("Back");
        assertEquals(0, getInt(this.battle, "menuState"));
        assertEquals(10, this.data.getMp(0));
        assertEquals(30, this.data.getRage(0));
    }

    @Test
    public void attackSkillsHitOneOrSeveralFoesAndStatusLandsByResistance() {
        this.data.setHp(1, 0);
        fight(new int[] {4, 5}, new int[] {4, 5});
        tame(0, 1000);
        tame(1, 1000);
        foe(0).resistances = new int[] {0, 0, 0};
        foe(1).resistances = new int[] {1000, 1000, 1000};
        stat(0, 0, 50);
        stat(0, 5, 0);
        stat(2, 0, 50);
        stat(2, 5, 0);
        int mp0 = this.data.getMp(0);
        int mp2 = this.data.getMp(2);
        // 云天's 裂石斩: MP 10, one foe, stun
        skill(0, 0);
        int first = 50 * this.data.skills[0][0].power / 100 - foe(0).defense;
        assertEquals(1000 - first, foe(0).hp);
        assertEquals(1000, foe(1).hp);
        assertEquals(1, foeSprite(0).stunTurns);
        assertEquals(mp0 - 10, this.data.getMp(0));
        assertEquals(2, this.battle.cursor);
        // 青鸾's 幻影迷踪: MP 15, two foes, confusion; the new ailment replaces the stun
        skill(0, 0);
        int second = 50 * this.data.skills[2][0].power / 100 - foe(0).defense;
        assertEquals(1000 - first - second, foe(0).hp);
        assertEquals(1000 - second, foe(1).hp);
        assertEquals(2, foeSprite(0).confuseTurns);
        assertEquals(0, foeSprite(0).stunTurns);
        assertEquals(0, foeSprite(1).confuseTurns);
        assertEquals(mp2 - 15, this.data.getMp(2));
    }

    @Test
    public void supportSkillsRaiseTheAttackAndHealAndReviveAllies() {
        this.data.setLevel(1, 6);
        this.data.setHp(0, 0);
        this.data.setHp(1, 1);
        fight(new int[] {4, 5});
        int mp2 = this.data.getMp(2);
        assertEquals(1, this.battle.cursor);
        // 紫萱's 战意激发: rage 30, every ally's attack +power percent
        skill(2, 0);
        assertEquals(0, this.data.getRage(1));
        for (int i = 0; i < 3; i++) {
            assertEquals(this.data.skills[1][2].power, ally(i).attackBonus);
        }
        // 青鸾's 起死回生: MP 40, heals every ally by power percent, the downed too
        skill(1, 0);
        int power = this.data.skills[2][1].power;
        assertEquals(this.data.getMaxHp(0) * power / 100, this.data.getHp(0));
        assertEquals(1 + this.data.getMaxHp(1) * power / 100, this.data.getHp(1));
        assertEquals(0, ally(0).action);
        assertEquals(mp2 - 40, this.data.getMp(2));
    }

    @Test
    public void aOneTargetSupportSkillReachesTheChosenAlly() {
        this.data.setLevel(1, 6);
        fight(new int[] {4, 5});
        // no support skill in the table has one target; 紫萱's 战意激发 is made one
        this.data.skills[1][2].targetCount = 1;
        press("Down");
        skill(2, 2);
        assertEquals(this.data.skills[1][2].power, ally(2).attackBonus);
        assertEquals(0, ally(0).attackBonus);
    }

    @Test
    public void guardAddsHalfTheDefenceThroughOneEnemyPhase() {
        this.data.setHp(1, 0);
        this.data.setHp(2, 0);
        fight(new int[] {4, 5});
        tame(0, 1000);
        foe(0).attack = 37;
        stat(0, 2, 20);
        stat(0, 6, 0);
        int hp = this.data.getHp(0);
        guard();
        assertEquals(10, ally(0).guardDefense);
        until(() -> state() == 0, 300);
        assertEquals(hp - (37 - 20 - 10), this.data.getHp(0));
        hp = this.data.getHp(0);
        attack(0);
        until(() -> state() == 0, 300);
        assertEquals(0, ally(0).guardDefense);
        assertEquals(hp - (37 - 20), this.data.getHp(0));
    }

    @Test
    public void itemsRestoreAndCureOneOrAllAndTheCountFalls() {
        fight(new int[] {4, 5});
        this.data.setHp(1, 1);
        this.data.setHp(2, 10);
        ally(2).poisonTurns = 3;
        ally(2).poisonDamage = 9;
        // 云天 gives 紫萱 止血草: 20% of max HP + 50
        item(0, 1);
        assertEquals(1 + this.data.getMaxHp(1) * 20 / 100 + 50, this.data.getHp(1));
        assertEquals(4, itemCount(0));
        // 紫萱 takes 怒气丹: +30 rage, and it leaves her turn
        item(4, 1);
        assertEquals(60, this.data.getRage(1));
        assertEquals(2, itemCount(6));
        assertEquals(1, this.battle.cursor);
        // then 疗伤散 for the whole party: 20% + 30 each
        int[] hp = {this.data.getHp(0), this.data.getHp(1), this.data.getHp(2)};
        item(3, 0);
        for (int i = 0; i < 3; i++) {
            assertEquals(Math.min(this.data.getMaxHp(i), hp[i] + this.data.getMaxHp(i) * 20 / 100 + 30), this.data.getHp(i));
        }
        assertEquals(1, itemCount(5));
        // 青鸾 cures her poison with 解毒丹, so it does not hurt at the end of her turn
        hp[2] = this.data.getHp(2);
        item(5, 2);
        assertEquals(0, ally(2).poisonTurns);
        assertEquals(hp[2], this.data.getHp(2));
        assertEquals(1, itemCount(7));
        assertEquals(8, state());
    }

    @Test
    public void escapeItemLeavesTheBattleButQuestItemsCannotBeChosen() {
        fight(new int[] {4, 5});
        wheel(5);
        press("Down", 9);
        press("Ok");
        assertEquals(0, getInt(this.battle, "menuState"));
        press("Up", 3);
        press("Ok");
        press("Ok");
        assertEquals(4, getInt(this.battle, "menuState"));
        assertEquals(0, itemCount(11));
        press("Ok");
        assertFalse(this.game.isOpen());
    }

    @Test
    public void shopBuysIntoTheBagAndTooLittleGoldGoesToTheUnpaidTopUpThenTheBattleGoesOn() {
        fight(new int[] {4, 5});
        wheel(4);
        assertEquals(4, state());
        press("Ok");
        press("Down", 2);
        press("Ok");
        assertEquals(0, ((Byte) get(this.battle, "shopResult")).intValue());
        assertEquals(5000 - 3 * 20, this.data.gold);
        assertEquals(8, itemCount(0));
        press("Ok");
        this.data.gold = 10;
        press("Down");
        press("Ok");
        press("Ok");
        assertEquals(1, ((Byte) get(this.battle, "shopResult")).intValue());
        press("Ok");
        assertEquals(5, GameCanvas.pendingScene);
        tick(50);
        assertEquals(0, GameCanvas.pendingScene);
        assertTrue(this.game.isOpen());
        assertEquals(10, this.data.gold);
        assertEquals(2, itemCount(2));
        assertEquals(4, state());
        press("Back");
        assertEquals(1, state());
    }

    @Test
    public void escapeFromTheWheelEndsAtTheLauncherWithNoSpoils() {
        fight(new int[] {0, 5});
        int exp = this.data.getExp(0);
        wheel(3);
        until(() -> !this.game.isOpen(), 60);
        assertEquals(5000, this.data.gold);
        assertEquals(exp, this.data.getExp(0));
        assertEquals(0, this.game.quests[0].progress);
    }

    @Test
    public void foesUseSkillsWhoseStatusLandsByResistance() {
        this.data.setHp(1, 0);
        fight(new int[] {3, 5}, new int[] {3, 5}, new int[] {3, 5});
        for (int i = 0; i < 3; i++) {
            tame(i, 1000);
        }
        for (int id = 0; id < 3; id += 2) {
            stat(id, 3, 5000);
            this.data.setHp(id, 5000);
            stat(id, 6, 0);
        }
        stat(0, 8, 0);
        stat(2, 8, 1000);
        // 游魂 use 毒雾 (poison, every ally) on one action in six; each round is new chances
        for (int round = 0; round < 40 && ally(0).poisonTurns == 0; round++) {
            guardRound();
        }
        assertEquals(3, ally(0).poisonTurns);
        assertEquals(0, ally(2).poisonTurns);
        assertTrue(this.data.getHp(2) < 5000);
        assertTrue(this.data.getRage(2) > 30);
    }

    @Test
    public void confusedAlliesAndFoesActOnTheirOwn() {
        fight(new int[] {4, 5}, new int[] {4, 5});
        tame(0, 1000);
        tame(1, 1000);
        foe(0).attack = 100;
        foe(1).attack = 0;
        for (int id = 0; id < 3; id++) {
            stat(id, 3, 5000);
            this.data.setHp(id, 5000);
            stat(id, 5, 0);
            stat(id, 6, 0);
        }
        stat(1, 0, 80);
        ally(1).confuseTurns = 1;
        foeSprite(0).confuseTurns = 50;
        // 紫萱 strikes a foe or another ally with no key pressed
        guard();
        until(() -> state() == 0, 100);
        assertEquals(2, this.battle.cursor);
        assertFalse(this.battle.aliveFlags[1]);
        assertTrue(this.data.getHp(0) + this.data.getHp(2) + foe(0).hp + foe(1).hp < 12000);
        // the confused 僵尸 goes after the other foe on five actions in six
        for (int round = 0; round < 20 && foe(1).hp == 1000; round++) {
            guardRound();
        }
        assertTrue(foe(1).hp < 1000);
    }

    @Test
    public void statusCountersRunDownAndPoisonHurts() {
        this.data.setHp(1, 0);
        this.data.setHp(2, 0);
        fight(new int[] {4, 5}, new int[] {4, 5});
        tame(0, 1000);
        tame(1, 1000);
        foe(0).attack = 1000;
        foe(1).attack = 0;
        foeSprite(0).stunTurns = 1;
        foeSprite(1).poisonTurns = 3;
        foeSprite(1).poisonDamage = 30;
        ally(0).poisonTurns = 2;
        ally(0).poisonDamage = 30;
        int hp = this.data.getHp(0);
        // the ally's poison hurts at the end of its turn, then weakens by a third
        guard();
        assertEquals(hp - 30, this.data.getHp(0));
        assertEquals(1, ally(0).poisonTurns);
        assertEquals(20, ally(0).poisonDamage);
        // the stunned foe skips the enemy phase; the poisoned one loses HP as it acts
        until(() -> state() == 0, 300);
        assertEquals(hp - 30, this.data.getHp(0));
        assertEquals(0, foeSprite(0).stunTurns);
        assertEquals(970, foe(1).hp);
        assertEquals(2, foeSprite(1).poisonTurns);
        assertEquals(20, foeSprite(1).poisonDamage);
        guard();
        assertEquals(hp - 50, this.data.getHp(0));
        assertEquals(0, ally(0).poisonTurns);
        assertEquals(0, ally(0).poisonDamage);
    }

    @Test
    public void aFoeOrAllyStunnedForTwoTurnsSkipsTheRoundButCanStillBeHit() {
        this.data.setHp(1, 0);
        this.data.setHp(2, 0);
        fight(new int[] {4, 5});
        tame(0, 1000);
        foe(0).attack = 100;
        stat(0, 0, 40);
        stat(0, 6, 0);
        // the stunned foe skips two enemy phases, and 云天 can still attack it in between
        foeSprite(0).stunTurns = 2;
        guard();
        until(() -> state() == 0, 300);
        attack(0);
        assertTrue(foe(0).hp < 1000);
        until(() -> state() == 0, 300);
        // the stunned ally skips a round, and the foe still hits it
        int hp = this.data.getHp(0);
        ally(0).stunTurns = 2;
        guard();
        until(() -> state() == 0, 600);
        assertTrue(this.data.getHp(0) < hp);
    }

    @Test
    public void aConfusedFoeOrAllyAloneOnItsSideLosesItsTurnOnMostRolls() {
        this.data.setHp(1, 0);
        this.data.setHp(2, 0);
        fight(new int[] {4, 5});
        tame(0, 1000);
        foe(0).attack = 100;
        foeSprite(0).confuseTurns = 50;
        stat(0, 3, 5000);
        this.data.setHp(0, 5000);
        stat(0, 6, 0);
        // some enemy phase passes without the foe hitting the one ally
        int hp = -1;
        for (int round = 0; round < 20 && hp != this.data.getHp(0); round++) {
            hp = this.data.getHp(0);
            guardRound();
        }
        assertEquals(hp, this.data.getHp(0));
        // the confused ally's lost turns go to the foes: the player is never asked for orders
        ally(0).confuseTurns = 50;
        guard();
        tick(600);
        assertNotEquals(0, state());
    }

    @Test
    public void victoryPaysGoldDropsQuestKillsMpAndSharedExpThenShowsTheLevelUps() {
        this.data.setExp(0, 99);
        this.data.setExp(1, 99);
        this.data.setMp(2, 0);
        fight(new int[] {0, 5}, new int[] {0, 5});
        tame(0, 1);
        tame(1, 1);
        int[] ids = {0, 1, 3, 4, 5};
        int[] held = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            held[i] = itemCount(ids[i]);
        }
        attack(0);
        attack(0);
        won();
        assertEquals(5000 + 2 * (10 + 2 * 5), this.data.gold);
        int[][] loot = (int[][]) get(this.battle, "lootList");
        for (int i = 0; i < ids.length; i++) {
            for (int row = 0; row < getInt(this.battle, "lootCount"); row++) {
                held[i] += loot[row][0] == ids[i] ? loot[row][1] : 0;
            }
            assertEquals(held[i], itemCount(ids[i]));
        }
        assertEquals(2, this.game.quests[0].progress);
        assertTrue(String.join("", this.game.describeItem(0)).indexOf("2/5") >= 0);
        assertEquals(this.data.getMaxMp(2) * 20 / 100, this.data.getMp(2));
        // each 僵尸 gives 20 EXP to level 5 and 22 to level 4; a third of the sum each
        assertEquals(14, this.data.getExp(2));
        assertEquals(6, this.data.getLevel(0));
        assertEquals(99 + 40 / 3 - 100, this.data.getExp(0));
        assertEquals(5, this.data.getLevel(1));
        assertEquals(99 + 44 / 3 - 100, this.data.getExp(1));
        int[][] levelUps = (int[][]) get(this.battle, "levelUpList");
        assertEquals(2, getInt(this.battle, "levelUpCount"));
        assertArrayEquals(new int[] {0, 0, 2}, levelUps[0]);
        assertArrayEquals(new int[] {1, 1, 1}, levelUps[1]);
        dismissPanel();
        until(() -> state() == 9, 20);
        dismissPanel();
        dismissPanel();
        dismissPanel();
        assertEquals(1, getInt(this.battle, "expIndex"));
        until(() -> !this.game.isOpen(), 20);
    }

    @Test
    public void defeatShowsTheDefeatScreenThenTheLauncher() {
        this.data.setHp(1, 0);
        this.data.setHp(2, 0);
        fight(new int[] {4, 5});
        this.data.setHp(0, 1);
        stat(0, 6, 0);
        foe(0).attack = 100;
        guard();
        until(() -> state() == 10, 300);
        assertEquals(5, ally(0).action);
        tick(25);
        assertTrue(this.game.isOpen());
        until(() -> !this.game.isOpen(), 10);
    }

    // ── rules ──

    @Test
    public void basicAttackDodgeCriticalAndTheSecondStrikeOfTheFirstHero() {
        fight(new int[] {4, 5}, new int[] {4, 5});
        tame(0, 1000);
        tame(1, 1000);
        for (int id = 0; id < 3; id++) {
            stat(id, 0, 40);
            stat(id, 5, 0);
        }
        stat(1, 5, 100);
        int defence = foe(0).defense;
        // 云天 strikes twice
        attack(0);
        assertEquals(1000 - 2 * (40 - defence), foe(0).hp);
        // 紫萱 always hits critically: double damage
        attack(1);
        assertEquals(1000 - 2 * (40 - defence), foe(1).hp);
        assertEquals(2 * (40 - defence), foeSprite(1).damage);
        // a foe that always dodges takes nothing from 青鸾
        foe(0).dodgeRate = 100;
        attack(0);
        assertEquals(1000 - 2 * (40 - defence), foe(0).hp);
        assertEquals(0, foeSprite(0).damage);
    }

    @Test
    public void theFirstHeroStrikesNoSecondTimeAfterADodge() {
        fight(new int[] {4, 5});
        tame(0, 1000);
        press("Down");
        attack(0);
        // 紫萱's hit came first; 云天's opening roll is a dodge, then the foe could not dodge again
        int hp = foe(0).hp;
        foe(0).dodgeRate = 100;
        wheel(0);
        press("Ok");
        until(() -> getInt(this.battle, "moveStep") == 2, 50);
        foe(0).dodgeRate = 0;
        until(() -> state() != 2, 100);
        assertEquals(hp, foe(0).hp);
    }

    @Test
    public void expCarriesOverSeveralLevelsAndIsSharedByTheWholeParty() {
        this.data.partyIds = new int[] {0, 1};
        this.data.setExp(0, 50);
        this.data.setHp(0, 10);
        this.data.setHp(1, 0);
        fight(new int[] {2, 40});
        tame(0, 1);
        stat(0, 0, 100);
        attack(0);
        won();
        // (40 - 5) * 10% * 134 + 134 = 603, halved for a party of two: 50 + 301 = 351
        assertEquals(8, this.data.getLevel(0));
        assertEquals(51, this.data.getExp(0));
        assertEquals(this.data.getMaxHp(0), this.data.getHp(0));
        assertEquals(this.data.getMaxMp(0), this.data.getMp(0));
        assertEquals(4, this.data.getLevel(1));
        assertEquals(20, this.data.getExp(1));
        assertEquals(1, getInt(this.battle, "levelUpCount"));
        assertArrayEquals(new int[] {0, 1, 2}, ((int[][]) get(this.battle, "levelUpList"))[0]);
    }

    @Test
    public void killQuestStopsAtItsGoalAndDropsComeFromTheFoesLevelTier() {
        this.game.quests[0].progress = 4;
        int[] tier = {6, 7, 8, 9, 10};
        int lootCount = 0;
        // each foe drops on one roll in five
        for (int n = 0; n < 30 && lootCount == 0; n++) {
            int[] held = new int[tier.length];
            for (int i = 0; i < tier.length; i++) {
                held[i] = itemCount(tier[i]);
            }
            fight(new int[] {0, 30}, new int[] {0, 30}, new int[] {0, 30});
            for (int i = 0; i < 3; i++) {
                tame(i, 1);
                stat(i, 0, 100);
            }
            attack(0);
            attack(0);
            attack(0);
            won();
            assertEquals(5, this.game.quests[0].progress);
            lootCount = getInt(this.battle, "lootCount");
            int[][] loot = (int[][]) get(this.battle, "lootList");
            for (int i = 0; i < tier.length; i++) {
                for (int row = 0; row < lootCount; row++) {
                    held[i] += loot[row][0] == tier[i] ? loot[row][1] : 0;
                }
                assertEquals(held[i], itemCount(tier[i]));
            }
            for (int row = 0; row < lootCount; row++) {
                assertTrue(loot[row][0] >= 6 && loot[row][0] <= 10);
            }
        }
        assertTrue(lootCount > 0);
    }

    @Test
    public void shopQuantityStopsAtTheCarryLimitWhichIsCheckedBeforeGold() {
        this.data.inventory.add(0, 91);
        fight(new int[] {4, 5});
        wheel(4);
        press("Ok");
        press("Down", 5);
        assertEquals(3, getInt(this.battle, "quantity"));
        press("Ok");
        assertEquals(99, itemCount(0));
        press("Ok");
        this.data.gold = 0;
        press("Ok");
        press("Ok");
        assertEquals(2, ((Byte) get(this.battle, "shopResult")).intValue());
        assertEquals(99, itemCount(0));
        press("Ok");
        assertEquals(0, GameCanvas.pendingScene);
        assertEquals(0, getInt(this.battle, "menuState"));
    }
}
