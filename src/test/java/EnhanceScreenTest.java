/*
 * Drives the strengthening shop through key presses and checks its fields, the player's gold, the
 * red stones and the bag after each roll. A piece's page is reached by opening screen 2, picking a
 * menu entry and pressing Fire twice. Down presses then add stones, and a last Fire rolls. The
 * traced numbers fit one rule: gold drops by the level's base cost plus 100 for each percentage
 * point bought with stones, so a 40% piece topped up to 100% costs its base plus 6000.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import static org.junit.Assert.*;

/**
 * The strengthening shop (EnhanceScreen): its weapon page and its equipment page.
 */
public class EnhanceScreenTest extends GameTest {

    /**
     * Leaves only the given piece in the bag.
     */
    private void own(int itemId, int level) {
        // Dropping the fixture's equipment list first makes the bought piece the only entry, so
        // the first piece that detail opens is this one.
        this.data.inventory.shopItems = null;
        this.data.inventory.buyWeapon(itemId, level, 1);
    }

    /**
     * Opens the detail of the first piece on menu entry `entry` and adds stones up to 100%.
     */
    private Object detail(int entry, int stonesDown) {
        open(2);
        // Entry 0 leads to the weapon page and entry 1 to the equipment page.
        press("Down", entry);
        press("Fire");
        press("Fire");
        // Each Down adds a stone. 70 presses are more than any piece here needs, since the chance
        // stops at 100%.
        press("Down", stonesDown);
        return screen();
    }

    /**
     * Whether the open screen, painted once more, draws this string.
     */
    private boolean shows(final String text) {
        // A one-slot array lets the anonymous subclass below record a hit, and |= keeps it true
        // once any call has matched, however many strings follow.
        final boolean[] seen = {false};
        Graphics2D g = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setClip(0, 0, 320, 240);
        // Wrapping an offscreen canvas in a graphics subclass catches every drawString the screen
        // makes, while super still draws it.
        this.game.paint(new J2SEDisplayGraphics(g, (MutableImage) Image.createImage(320, 240)) {
            public void drawString(String s, int x, int y, int anchor) {
                seen[0] |= s.equals(text);
                super.drawString(s, x, y, anchor);
            }
        });
        return seen[0];
    }

    @Test
    public void strengthensAWeapon() {
        this.data.gold = 10000;
        Object enhance = detail(0, 70);
        // Level 0 starts at 40%, so 60 stones fill the gap. The shown price 6080 is 60 × 100 plus
        // the base cost of 80.
        assertEquals(40, getInt(enhance, "successRate"));
        assertEquals(60, getInt(enhance, "extraStones"));
        assertTrue(shows("6080"));
        press("Fire");
        assertEquals(0, getInt(enhance, "resultCode"));
        assertEquals(10000 - 80 - 6000, this.data.gold);
        assertEquals(2, this.data.redStoneCount);
        // The level 0 piece is gone and a level 1 copy is in the bag.
        assertEquals(0, equipCount(0, 0));
        assertEquals(1, equipCount(0, 1));
        press("Fire");
        // The raised piece is read from the end of the page's list.
        Equipment[] weapons = (Equipment[]) get(enhance, "weapons");
        assertEquals(1, weapons[weapons.length - 1].level);
        assertTrue(this.data.previewStat1(0, 0, 0, 1) > this.data.previewStat1(0, 0, 0, 0));
    }

    @Test
    public void strengthensArmourFromItsMenuEntry() {
        this.data.gold = 10000;
        Object enhance = detail(1, 70);
        assertEquals(2, getInt(enhance, "menuState"));
        // Armour item 7 has a base cost of 120, so with the same 60 stones the price reads 6120.
        assertTrue(shows("6120"));
        press("Fire");
        assertEquals(0, getInt(enhance, "resultCode"));
        assertEquals(1, equipCount(7, 1));
        assertEquals(10000 - 120 - 6000, this.data.gold);
        press("Fire");
        press("Back");
        // The third entry of the shop menu closes the game screen.
        press("Down", 2);
        press("Fire");
        assertFalse(this.game.isOpen());
    }

    @Test
    public void failedRollTakesTheStoneAndTheCost() {
        own(5, 8);
        Object enhance = detail(0, 0);
        // With no stones added, this level 8 piece has a 0% chance, so the roll fails.
        assertEquals(0, getInt(enhance, "successRate"));
        press("Fire");
        assertEquals(1, getInt(enhance, "resultCode"));
        // The failed roll still uses a red stone, while the piece stays at level 8.
        assertEquals(2, this.data.redStoneCount);
        assertEquals(1, equipCount(5, 8));
    }

    @Test
    public void eachRefusalShowsItsMessageAndTakesNothing() {
        // Each refusal is set up on its own: code 2 with no gold, 3 with no red stones, and 4 for
        // weapon 0 at level 8 and for armour 9 at level 2. The final checks show none of them took
        // gold, stones or the piece.
        this.data.gold = 0;
        Object enhance = detail(0, 0);
        press("Fire");
        assertEquals(2, getInt(enhance, "resultCode"));
        this.data.gold = 5000;
        this.data.redStoneCount = 0;
        enhance = detail(0, 0);
        press("Fire");
        assertEquals(3, getInt(enhance, "resultCode"));
        this.data.redStoneCount = 3;
        own(0, 8);
        enhance = detail(0, 0);
        press("Fire");
        assertEquals(4, getInt(enhance, "resultCode"));
        own(9, 2);
        enhance = detail(1, 0);
        press("Fire");
        assertEquals(4, getInt(enhance, "resultCode"));
        assertEquals(5000, this.data.gold);
        assertEquals(3, this.data.redStoneCount);
        assertEquals(1, equipCount(9, 2));
    }

    @Test
    public void aHighCapWeaponIsStrengthenedBelowItsCap() {
        this.data.gold = 10000;
        // Item 5 is still rolled at level 8 in the failed-roll test, unlike item 0. Here it rises
        // from level 0 to level 1.
        own(5, 0);
        Object enhance = detail(0, 70);
        press("Fire");
        assertEquals(0, getInt(enhance, "resultCode"));
        assertEquals(1, equipCount(5, 1));
    }

    @Test
    public void stonesChosenForOneItemAreDroppedOnBack() {
        own(0, 0);
        this.data.inventory.buyWeapon(2, 5, 1);
        detail(0, 60);
        press("Back");
        press("Down");
        press("Fire");
        // The second piece is at level 5, whose base chance is 80%. Seeing 80% shows that the 60
        // stones chosen for the first piece were not carried over.
        assertTrue(shows("80%"));
    }

    @Test
    public void costAndChanceStepWithTheLevel() {
        // Each row is {level, base chance, base cost}, and gold and one red stone are reset for
        // each row. At level 6, for example, 30 stones at 100 each plus 420 leave 10000 - 420 -
        // 3000 = 6580.
        int[][] steps = {{3, 40, 320}, {4, 40, 200}, {5, 80, 240}, {6, 70, 420}, {7, 60, 0}};
        for (int i = 0; i < steps.length; i++) {
            this.data.gold = 10000;
            this.data.redStoneCount = 1;
            own(0, steps[i][0]);
            Object enhance = detail(0, 70);
            assertEquals(steps[i][1], getInt(enhance, "successRate"));
            press("Fire");
            assertEquals(10000 - steps[i][2] - 100 * (100 - steps[i][1]), this.data.gold);
        }
    }
}
