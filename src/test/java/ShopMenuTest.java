/*
 * Drives the item and weapon shops only through open, press and tick from GameTest, then checks
 * gold, bag counts and private shop fields read by reflection. Starting gold is 5000 unless a test
 * sets it first. The final checks open a second entry to see the same BattleData or bag from
 * another screen.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The item shop and weapon shop (ShopMenu kinds 0 and 1) as the launcher opens them.
 */
public class ShopMenuTest extends GameTest {

    @Test
    public void itemShopBuysIntoTheBag() {
        open(0);
        press("Fire");
        press("Down");
        press("Fire");
        // Quantity starts at 1, so two Downs buy 3, at 60 gold each: 5000 - 180.
        press("Down", 2);
        press("Fire");
        assertEquals(5000 - 3 * 60, this.data.gold);
        assertEquals(3, itemCount(1));
        // The battle screen must share this purchase's BattleData, not a copy.
        open(4);
        assertSame(this.data, get(screen(), "battleData"));
    }

    @Test
    public void categoriesWrapAndRowsRewrapTheDescription() {
        open(0);
        press("Fire");
        Object shop = screen();
        // Left from category 0 lands on 1, so the categories wrap.
        press("Left");
        assertEquals(1, getInt(shop, "categoryIndex"));
        press("Right");
        assertEquals(0, getInt(shop, "categoryIndex"));
        // Five Downs reach entry 5 as row 3 on a page scrolled by 2; its description is wrapped at
        // width 100.
        press("Down", 5);
        assertEquals(3, getInt(shop, "itemIndex"));
        assertEquals(2, getInt(shop, "pageOffset"));
        String[] lines = (String[]) get(shop, "scrollLines");
        assertEquals(Draw.wrapText(new ItemEntry(5, 1).description, 100)[0], lines[0]);
        // After 25 steps a long description has scrolled, giving a negative offset.
        tick(25);
        assertTrue(getInt(shop, "lineOffset") < 0);
    }

    @Test
    public void newCategoryStartsAtItsFirstEntry() {
        open(0);
        press("Fire");
        Object shop = screen();
        press("Down", 5);
        // Switching category resets both row and page to 0.
        press("Right");
        assertEquals(0, getInt(shop, "itemIndex") + getInt(shop, "pageOffset"));
        String[] lines = (String[]) get(shop, "scrollLines");
        assertEquals(Draw.wrapText(new ItemEntry(6, 1).description, 100)[0], lines[0]);
    }

    @Test
    public void tooLittleGoldChangesNothing() {
        this.data.gold = 50;
        open(0);
        press("Fire");
        press("Down");
        press("Fire");
        press("Fire");
        // Result 1 marks the refused purchase: gold and bag stay unchanged.
        assertEquals(1, getInt(screen(), "resultCode"));
        assertEquals(50, this.data.gold);
        assertEquals(0, itemCount(1));
        press("Fire");
        assertEquals(30, this.game.messageTimer);
    }

    @Test
    public void quantityStopsAt99LessWhatIsHeld() {
        this.data.inventory.add(1, 96);
        open(0);
        press("Fire");
        press("Down");
        press("Fire");
        press("Down", 5);
        // With 96 held, the cap is 99 - 96 = 3; Up stops at 1.
        assertEquals(3, getInt(screen(), "quantity"));
        press("Up", 5);
        assertEquals(1, getInt(screen(), "quantity"));
    }

    @Test
    public void backAndExitReturnToTheLauncher() {
        open(0);
        press("Fire");
        press("Back");
        assertTrue(this.game.isOpen());
        press("Back");
        assertFalse(this.game.isOpen());
        open(0);
        press("Down");
        press("Fire");
        assertFalse(this.game.isOpen());
    }

    @Test
    public void weaponShopBuysIntoTheEquipmentTab() {
        open(1);
        press("Fire");
        press("Down");
        press("Fire");
        press("Fire");
        assertEquals(5000 - 1200, this.data.gold);
        assertEquals(2, equipCount(1, 0));
        // One held before plus one bought makes 2; Right in the party menu shows the equipment
        // tab.
        open(3);
        press("Right");
        assertEquals(1, getInt(screen(), "viewState"));
        assertNotNull(get(screen(), "scrollLines"));
    }
}
