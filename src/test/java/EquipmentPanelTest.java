/*
 * Drives the party menu, opened as screen 3, with key presses and ticks, then checks its state
 * fields together with the party's stats, gold and bag. Right and Left cycle four tabs, read as
 * viewState 0 to 3, wrapping from the attribute tab to the task tab. On the equipment and bag tabs
 * a row's action menu offers use at entry 0 and sale at entry 1. Each leads to a popup (panelState
 * 4 or 3) that a Fire or a timer closes. The later tests call the party data and bag directly to
 * pin the rules the menu relies on: restores by percentage plus bonus, preview stats and removal
 * of emptied stacks.
 */
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The party menu (EquipmentPanel) as the launcher opens it: attribute tab with its menu, stat
 * popup, equipment-change and skill pages; equipment, bag and task tabs. The bag starts with
 * 止血草 5, 回气丹 2, 大还丹 2, 疗伤散 2, 怒气丹 3, 解毒丹 2, 土遁符 1, 铁矿石 3, 血晶石 3, 信物 1;
 * the equipment list with 青锋剑, 玄铁重剑, 柳叶刀, 皮甲, 布帽 2, 护身符.
 */
public class EquipmentPanelTest extends GameTest {

    /**
     * The panel prints the exceptions it catches while drawing; a test fails on any of them.
     */
    @After
    public void nothingCaught() throws Exception {
        // Reads everything printed during the test, so a drawing error the panel swallowed still
        // fails it, with the whole output as the message.
        String text = printed();
        assertFalse(text, text.indexOf("出错") >= 0);
    }

    private Object panel(int tabsRight) {
        // tabsRight counts Right presses from the attribute tab: 1 reaches the equipment tab and 2
        // the bag.
        open(3);
        press("Right", tabsRight);
        return screen();
    }

    private static String join(String[] lines) {
        // Lines are joined with no separator, so wrapped text is compared by content rather than
        // by where it was split.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /**
     * Equipment or bag tab: from the list top, row `row`, action menu entry 0, member `member`.
     */
    private void useOn(int row, int member) {
        press("Down", row);
        // The first Fire opens the row's action menu and the second takes its entry 0.
        press("Fire", 2);
        press("Down", member);
        press("Fire");
    }

    /**
     * Equipment or bag tab: from the list top, row `row`, action menu entry 1 (sell popup).
     */
    private void sell(int row) {
        press("Down", row);
        press("Fire");
        // One Down moves the action menu to entry 1.
        press("Down");
        press("Fire");
    }

    // ── jobs ──

    @Test
    public void attributeTabChangesMember() {
        Object panel = panel(0);
        press("Down");
        assertEquals(1, getInt(panel, "selectedChar"));
        assertNotNull(get(panel, "headImage"));
        // From member 1, two Up presses pass member 0 and wrap to member 2.
        press("Up", 2);
        assertEquals(2, getInt(panel, "selectedChar"));
        assertEquals(0, getInt(panel, "viewState"));
    }

    @Test
    public void statPopupIsTheMenusThirdEntry() {
        Object panel = panel(0);
        press("Fire");
        press("Down", 2);
        press("Fire");
        assertEquals(2, getInt(panel, "subState"));
        // Left from member 0 wraps to member 2, and two Rights go 2 → 0 → 1, so member switching
        // still works while the popup is open.
        press("Left");
        assertEquals(2, getInt(panel, "selectedChar"));
        press("Right", 2);
        assertEquals(1, getInt(panel, "selectedChar"));
        // Closing the popup returns to the menu with its cursor back on the first entry.
        press("Fire");
        assertEquals(1, getInt(panel, "subState"));
        assertEquals(0, getInt(panel, "menuCursor"));
    }

    @Test
    public void changesAndTakesOffEquipment() {
        Object panel = panel(0);
        int minAttack = this.data.getMinAttack(0);
        int maxHp = this.data.getMaxHp(0);
        // Menu entry 0 opens the equipment-change page for member 0.
        press("Fire", 2);
        assertEquals(3, getInt(panel, "subState"));
        press("Fire");
        assertEquals(1, getInt(panel, "subMode"));
        assertEquals(1, this.data.equipCandidates.length);
        press("Down");
        press("Fire");
        assertEquals(2, getInt(panel, "subMode"));
        press("Fire");
        tick(1);
        assertEquals(0, getInt(panel, "subMode"));
        assertEquals(0, this.data.skillTable[0][0].level);
        assertEquals(1, equipCount(0, 1));
        assertEquals(0, equipCount(0, 0));
        // Member 0 traded a level 1 piece worth 12 minimum attack for a level 0 one worth 10,
        // hence minus 12 plus 10. The old piece goes back to the bag.
        assertEquals(minAttack - 12 + 10, this.data.getMinAttack(0));
        press("Down");
        // On the next slot the same presses take the piece off: the slot reads -1, item 6 returns
        // to the bag and its 20 HP leaves the maximum.
        press("Fire", 2);
        assertEquals(-1, this.data.skillTable[0][1].itemId);
        assertEquals(1, equipCount(6, 0));
        assertEquals(maxHp - 20, this.data.getMaxHp(0));
        assertEquals(0, getInt(panel, "selectedRow"));
    }

    @Test
    public void skillPageListsLearnedSkillsAndScrolls() {
        this.data.setLevel(0, 6);
        SkillEntry[] learned = this.data.skills[0];
        assertEquals(3, learned.length);
        // Level 6 gives three skills. A fourth is appended so that the list scrolls, as
        // scrollOffset 1 shows below.
        this.data.skills[0] = new SkillEntry[] {learned[0], learned[1], learned[2], new SkillEntry(0, 2)};
        Object panel = panel(0);
        press("Fire");
        press("Down");
        press("Fire");
        assertEquals(4, getInt(panel, "subState"));
        press("Down", 2);
        // The scroll text is the selected skill's description wrapped at width 80.
        assertEquals(join(Draw.wrapText(learned[2].description, 80)), join((String[]) get(panel, "scrollLines")));
        press("Down", 2);
        assertEquals(2, getInt(panel, "selectedIndex"));
        assertEquals(1, getInt(panel, "scrollOffset"));
        // After 25 ticks a negative textOffset shows the description moving on its own.
        tick(25);
        assertTrue(getInt(panel, "textOffset") < 0);
        // Right moves to member 1 and shows that member's first skill.
        press("Right");
        assertEquals(join(Draw.wrapText(this.data.skills[1][0].description, 80)), join((String[]) get(panel, "scrollLines")));
        press("Back");
        assertEquals(1, getInt(panel, "subState"));
    }

    @Test
    public void equipmentTabEquipsAndSellsAtHalfPrice() {
        Object panel = panel(1);
        assertEquals(1, getInt(panel, "viewState"));
        // Row 0 is equipped on member 0. Both checks pass, so the piece goes on and its level 1
        // predecessor returns to the bag.
        useOn(0, 0);
        assertEquals(4, getInt(panel, "panelState"));
        assertTrue(((Boolean) get(panel, "canUse")).booleanValue());
        assertTrue(((Boolean) get(panel, "levelEnough")).booleanValue());
        assertEquals(0, this.data.skillTable[0][0].level);
        assertEquals(1, equipCount(0, 1));
        press("Fire");
        assertEquals(0, getInt(panel, "panelState"));
        assertFalse(((Boolean) get(panel, "canUse")).booleanValue());
        // The list is now 玄铁重剑, 柳叶刀, 皮甲, 布帽 2, 护身符, 青锋剑+1.
        sell(3);
        assertEquals(3, getInt(panel, "panelState"));
        press("Down", 2);
        press("Fire");
        // Two Downs raise the quantity to the stack's 2 units. At 100 gold each, half price pays
        // 100.
        assertEquals(5000 + 100 * 2 / 2, this.data.gold);
        assertEquals(0, equipCount(8, 0));
        assertEquals(0, getInt(panel, "panelState"));
    }

    @Test
    public void equipmentTabWorksAfterItsLastPiece() {
        this.data.inventory.shopItems = null;
        this.data.inventory.buyWeapon(9, 0, 1);
        this.data.inventory.buyWeapon(8, 0, 1);
        Object panel = panel(1);
        sell(0);
        press("Fire");
        // The sale pays 200, not the 50 that item 8 fetches in the next test, so row 0 was item 9
        // and item 8 is left for the equip below.
        assertEquals(5000 + 200, this.data.gold);
        useOn(0, 0);
        // Equipping the last piece leaves shopItems null rather than an empty array, and the piece
        // lands in member 0's slot 2.
        assertNull(this.data.inventory.shopItems);
        assertEquals(8, this.data.skillTable[0][2].itemId);
        tick(3);
        press("Fire");
        assertEquals(0, getInt(panel, "panelState"));
        // Tab switching and Back still work with the list empty.
        press("Left");
        assertEquals(0, getInt(panel, "viewState"));
        press("Right", 2);
        assertEquals(2, getInt(panel, "viewState"));
        press("Left");
        press("Back");
        assertFalse(this.game.isOpen());
    }

    @Test
    public void equipmentTabWorksAfterSellingItsLastEntry() {
        this.data.inventory.shopItems = null;
        this.data.inventory.buyWeapon(8, 0, 1);
        Object panel = panel(1);
        sell(0);
        press("Fire");
        assertNull(this.data.inventory.shopItems);
        // Item 8 costs 100, so one unit sells for 50.
        assertEquals(5000 + 100 / 2, this.data.gold);
        assertEquals(0, getInt(panel, "panelState"));
    }

    @Test
    public void bagUsesAnItemOnOneMemberAndOnTheWholeParty() {
        this.data.setHp(0, 10);
        this.data.setHp(1, 10);
        this.data.setHp(2, 10);
        Object panel = panel(2);
        assertEquals(2, getInt(panel, "viewState"));
        useOn(0, 1);
        assertEquals(4, getInt(panel, "panelState"));
        press("Fire");
        // Member 1 has a maximum of 160 HP. The item adds 20% of it plus 50, so 10 + 32 + 50 = 92,
        // and the stack drops from 5 to 4.
        assertEquals(10 + 160 * 20 / 100 + 50, this.data.getHp(1));
        assertEquals(4, itemCount(0));
        press("Fire");
        assertEquals(0, getInt(panel, "panelState"));
        press("Down", 3);
        // Row 3 holds item 5, which takes no member choice. Two Fires use it on the whole party,
        // and each member gains 20% of maximum HP plus 30 (240, 160 and 144 give 48, 32 and 28).
        press("Fire", 2);
        assertEquals(1, itemCount(5));
        assertEquals(10 + 240 * 20 / 100 + 30, this.data.getHp(0));
        // Member 1 starts this second use from the 92 left by the first.
        assertEquals(92 + 160 * 20 / 100 + 30, this.data.getHp(1));
        assertEquals(10 + 144 * 20 / 100 + 30, this.data.getHp(2));
        assertEquals(4, getInt(panel, "panelState"));
        tick(2);
        // The Fire that closes the result popup uses nothing more: the HP and both counts are
        // unchanged.
        press("Fire");
        assertEquals(0, getInt(panel, "panelState"));
        assertEquals(10 + 240 * 20 / 100 + 30, this.data.getHp(0));
        assertEquals(4, itemCount(0));
        assertEquals(1, itemCount(5));
    }

    @Test
    public void bagSellsAtHalfPriceButKeepsQuestItems() {
        Object panel = panel(2);
        sell(4);
        // Five Downs stop at the stack's 3 units. Three units at 80 sell for 120, and the stack is
        // gone.
        press("Down", 5);
        press("Fire");
        assertEquals(5000 + 80 * 3 / 2, this.data.gold);
        assertEquals(0, itemCount(6));
        // 信物 is now row 8.
        sell(8);
        // Selling the quest item opens panelState 1 instead of the sale popup, and Back leaves
        // both the item and the gold as they were.
        assertEquals(1, getInt(panel, "panelState"));
        press("Back");
        assertEquals(0, getInt(panel, "panelState"));
        assertEquals(1, itemCount(16));
        assertEquals(5000 + 120, this.data.gold);
    }

    @Test
    public void bagWorksAfterItsLastUnit() {
        this.data.inventory.items = null;
        // The bag holds one unit each of items 0 and 12, so both the use and the sale below empty
        // a stack.
        this.data.inventory.add(0, 1);
        this.data.inventory.add(12, 1);
        Object panel = panel(2);
        useOn(0, 0);
        // One Fire confirms the use and the next closes the result popup.
        press("Fire", 2);
        assertEquals(0, itemCount(0));
        assertEquals(0, getInt(panel, "panelState"));
        sell(0);
        press("Fire");
        assertNull(this.data.inventory.items);
        // Item 12 sells for 20, and the emptied bag is null.
        assertEquals(5000 + 20, this.data.gold);
        tick(3);
        // From the bag tab, Right reaches the task tab, and Left goes back through the bag to the
        // equipment tab with nothing left to list.
        press("Right");
        assertEquals(3, getInt(panel, "viewState"));
        press("Left");
        assertEquals(2, getInt(panel, "viewState"));
        press("Left");
        assertEquals(1, getInt(panel, "viewState"));
    }

    @Test
    public void bagStaysOpenAfterItsLastWholePartyUnit() {
        this.data.inventory.items = null;
        this.data.inventory.add(5, 1);
        Object panel = panel(2);
        // The first Fire opens the action menu and the second uses item 5 on the whole party, with
        // no member step.
        press("Fire", 2);
        assertNull(this.data.inventory.items);
        // No key closes the popup here. After 45 ticks it has closed by itself, and the tab still
        // answers Left.
        tick(45);
        assertEquals(0, getInt(panel, "panelState"));
        press("Left");
        assertEquals(1, getInt(panel, "viewState"));
    }

    @Test
    public void taskTabShowsTaskQuestsAndProgress() {
        this.game.quests[0].finished = true;
        Object panel = panel(0);
        // Left from the attribute tab wraps to the task tab.
        press("Left");
        assertEquals(3, getInt(panel, "viewState"));
        assertEquals(BattleData.introTexts[0], join((String[]) get(panel, "scrollLines")));
        Image image = Image.createImage(320, 240);
        this.game.paint(image.getGraphics());
        // A painted frame has green text in the band at y 131 and none in the band at y 156.
        assertTrue(hasGreen(image, 131));
        assertFalse(hasGreen(image, 156));
        // Fire switches to mode 1, whose description is entry 0 of the resource text.
        press("Fire");
        assertEquals(1, getInt(panel, "mode"));
        assertEquals(Draw.loadText("/say/rw.say", 0), join((String[]) get(panel, "descLines")));
        press("Fire");
        press("Down");
        press("Fire");
        // Picking the second entry shows the quest's progress line and its detail text.
        assertEquals("清除僵尸 0/5 已完成", join((String[]) get(panel, "scrollLines")));
        assertEquals(this.game.quests[0].detail, join((String[]) get(panel, "descLines")));
        tick(25);
        press("Back");
        assertEquals(0, getInt(panel, "mode"));
        press("Down", 3);
        // Three Downs end with itemOffset 1 and columnCursor 2, so the list has scrolled by one
        // entry.
        assertEquals(1, getInt(panel, "itemOffset"));
        assertEquals(2, getInt(panel, "columnCursor"));
    }

    /**
     * Whether the 130x20 band at (100, y) holds green (anti-aliased) text.
     */
    private static boolean hasGreen(Image image, int y) {
        // getRGB fills the array row by row with a scan length of 130, one ARGB int per pixel.
        int[] rgb = new int[130 * 20];
        image.getRGB(rgb, 0, 130, 100, y, 130, 20);
        for (int i = 0; i < rgb.length; i++) {
            // A pixel counts as green when its green channel exceeds its red by more than 0x60.
            // Pure green 0xFF00FF00 gives 255 - 0, while white or grey gives 0.
            if (((rgb[i] >> 8) & 0xFF) - ((rgb[i] >> 16) & 0xFF) > 0x60) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backLeavesEveryTab() {
        // Each entry is the key sequence from the attribute tab to the tab with that index.
        String[][] ways = {{}, {"Right"}, {"Right", "Right"}, {"Left"}};
        for (int tab = 0; tab < ways.length; tab++) {
            open(3);
            for (int i = 0; i < ways[tab].length; i++) {
                press(ways[tab][i]);
            }
            assertEquals(tab, getInt(screen(), "viewState"));
            press("Back");
            assertFalse("tab " + tab, this.game.isOpen());
        }
        open(3);
        // With the attribute menu open, Back only closes the menu and the panel stays open.
        press("Fire");
        press("Back");
        assertTrue(this.game.isOpen());
    }

    // ── rules ──

    @Test
    public void classAndLevelChecks() {
        Object panel = panel(1);
        // Each row is {list row, member, expected canUse, expected levelEnough}. Row 1 fails only
        // levelEnough, row 2 only canUse, and row 3 on member 1 only levelEnough.
        int[][] tries = {{1, 0, 1, 0}, {2, 0, 0, 1}, {3, 1, 1, 0}};
        for (int i = 0; i < tries.length; i++) {
            useOn(tries[i][0], tries[i][1]);
            assertEquals(tries[i][2] == 1, ((Boolean) get(panel, "canUse")).booleanValue());
            assertEquals(tries[i][3] == 1, ((Boolean) get(panel, "levelEnough")).booleanValue());
            tick(2);
            press("Fire");
        }
        // None of the tries equipped anything: member 0's slot 0 still holds item 0, member 1's
        // slot 1 is empty and all 6 pieces stay in the bag.
        assertEquals(0, this.data.skillTable[0][0].itemId);
        assertEquals(-1, this.data.skillTable[1][1].itemId);
        assertEquals(6, this.data.inventory.shopItems.length);
        this.data.loadEquipCandidates(0, 0);
        assertEquals(1, this.data.equipCandidates.length);
        assertEquals(0, this.data.itemTargets[0][0]);
        this.data.loadEquipCandidates(1, 1);
        // With no candidates, both arrays are null rather than empty.
        assertNull(this.data.equipCandidates);
        assertNull(this.data.itemTargets);
    }

    @Test
    public void saleQuantityStaysWithinTheStackAndBackSellsNothing() {
        Object panel = panel(1);
        sell(4);
        // Up at quantity 1 stays at 1, and three Downs stop at the stack's 2, so the quantity
        // stays between 1 and the stack size.
        press("Up");
        assertEquals(1, getInt(panel, "quantity"));
        press("Down", 3);
        assertEquals(2, getInt(panel, "quantity"));
        // Back from the sale popup closes it without selling.
        press("Back");
        assertEquals(0, getInt(panel, "panelState"));
        assertEquals(5000, this.data.gold);
        assertEquals(2, equipCount(8, 0));
    }

    @Test
    public void aDownedMemberTakesOnlyAnItemRestoringHpAndMp() {
        this.data.setHp(1, 0);
        Object panel = panel(2);
        useOn(0, 1);
        // A downed member refuses the row 0 item: useState is 2, HP is still 0 and the stack is
        // still 5.
        press("Fire");
        assertEquals(2, getInt(panel, "useState"));
        assertEquals(0, this.data.getHp(1));
        assertEquals(5, itemCount(0));
        tick(2);
        press("Fire");
        assertEquals(0, getInt(panel, "useState"));
        press("Back", 2);
        assertEquals(0, getInt(panel, "panelState"));
        // Row 2's item restores 30% of member 1's maximum of 160 plus 50, giving 98 from 0 HP.
        useOn(2, 1);
        press("Fire");
        assertEquals(160 * 30 / 100 + 50, this.data.getHp(1));
        assertEquals(1, itemCount(3));
    }

    @Test
    public void cureEscapeMaterialAndQuestItemsCannotBeUsed() {
        Object panel = panel(2);
        int[] rows = {5, 6, 7, 9};
        for (int i = 0; i < rows.length; i++) {
            int itemId = this.data.inventory.items[rows[i]].itemId;
            int count = itemCount(itemId);
            press("Down", rows[i]);
            press("Fire", 2);
            assertEquals(4, getInt(panel, "panelState"));
            // useState 1 marks each of these rows as unusable, and the count is compared once the
            // popup is closed.
            assertEquals(1, getInt(panel, "useState"));
            tick(2);
            press("Fire");
            assertEquals(0, getInt(panel, "panelState"));
            assertEquals(count, itemCount(itemId));
        }
    }

    @Test
    public void removalDropsEmptiedStacks() {
        Inventory bag = this.data.inventory;
        // removeItem returns true while units remain. The second call empties the stack, returns
        // false and drops the entry, so item 0 is no longer found and 10 rows become 9.
        assertTrue(bag.removeItem(0, 4));
        assertFalse(bag.removeItem(0, 1));
        assertEquals(-1, bag.indexOf(0));
        assertEquals(9, bag.items.length);
        // Removing both units of the row 4 stack drops that piece, leaving 5.
        bag.removeEquip(4, 2);
        assertEquals(0, equipCount(8, 0));
        assertEquals(5, bag.shopItems.length);
        bag.items[0].count = 0;
        bag.shopItems[0].count = 0;
        // finishPurchase drops the zero-count entries from both lists, one from each here.
        bag.finishPurchase();
        assertEquals(8, bag.items.length);
        assertEquals(4, bag.shopItems.length);
        bag.items = new ItemEntry[] {new ItemEntry(1, 1)};
        bag.shopItems = new Equipment[] {new Equipment(1, 0, 1)};
        // Emptying a list's last entry leaves null rather than an empty array.
        bag.removeItem(0, 1);
        bag.removeEquip(0, 1);
        assertNull(bag.items);
        assertNull(bag.shopItems);
    }

    @Test
    public void previewStatsAreTheStatsAfterEquipping() {
        // Each row is {member, slot, itemId, level}. The seven previews, taken before equipItem,
        // must equal the stats read after it, in the same order.
        int[][] pieces = {{0, 0, 1, 0}, {0, 1, 7, 0}, {2, 3, 9, 0}};
        for (int i = 0; i < pieces.length; i++) {
            int id = pieces[i][0];
            int slot = pieces[i][1];
            int itemId = pieces[i][2];
            int level = pieces[i][3];
            int[] preview = {this.data.previewStat1(id, slot, itemId, level), this.data.previewStat2(id, slot, itemId, level),
                    this.data.previewStat3(id, slot, itemId, level), this.data.previewStat4(id, slot, itemId, level),
                    this.data.previewStat5(id, slot, itemId, level), this.data.previewStat6(id, slot, itemId, level),
                    this.data.previewStat7(id, slot, itemId, level)};
            this.data.equipItem(id, slot, itemId, level);
            int[] after = {this.data.getMinAttack(id), this.data.getMaxAttack(id), this.data.getMaxHp(id), this.data.getMaxMp(id),
                    this.data.getDefense(id), this.data.getCritRate(id), this.data.getDodgeRate(id)};
            assertArrayEquals("piece " + itemId, after, preview);
        }
    }

    @Test
    public void useItemRestoresByPercentAndBonus() {
        this.data.setHp(0, 0);
        this.data.setMp(0, 0);
        // A member at 0 HP gets nothing from row 0. Row 1 restores 30% plus 50 HP and 30% plus 20
        // MP: 240 gives 72 + 50 = 122, and 72 MP gives 21 + 20 = 41.
        this.data.useItem(0, 0, 0);
        assertEquals(0, this.data.getHp(0));
        this.data.useItem(0, 1, 1);
        assertEquals(240 * 30 / 100 + 50, this.data.getHp(0));
        assertEquals(72 * 30 / 100 + 20, this.data.getMp(0));
        this.data.useItem(0, 0, 0);
        // Row 0 on a living member adds 20% plus 50: 122 + 48 + 50.
        assertEquals(122 + 240 * 20 / 100 + 50, this.data.getHp(0));
        this.data.useItem(1, 4, 0);
        assertEquals(60, this.data.getRage(1));
        this.data.setRage(1, 90);
        // Row 4 leaves member 1 at 60 rage, and from 90 it stops at 100.
        this.data.useItem(1, 4, 0);
        assertEquals(100, this.data.getRage(1));
        this.data.inventory.add(4, 1);
        this.data.setHp(2, 0);
        this.data.setRage(2, 0);
        // Item 4, found by indexOf, brings a downed member to full HP and MP and 100 rage.
        this.data.useItem(2, this.data.inventory.indexOf(4), 0);
        assertEquals(this.data.getMaxHp(2), this.data.getHp(2));
        assertEquals(this.data.getMaxMp(2), this.data.getMp(2));
        assertEquals(100, this.data.getRage(2));
        this.data.useItem(0, 5, 0);
        assertEquals(30, this.data.getRage(0));
    }
}
