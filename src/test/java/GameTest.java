import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the screen tests: a GameCanvas of its own in the headless emulator, driven tick by
 * tick as its loop drives it, with keys pressed through the static key flags.
 */
public abstract class GameTest {

    protected GameCanvas game;
    protected BattleData data;
    private final Image screen = Image.createImage(320, 240);
    // What the test prints, and the streams it replaces.
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;
    private PrintStream err;

    static {
        try {
            TestMidlet.boot();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void newGame() {
        this.out = System.out;
        this.err = System.err;
        PrintStream both = new PrintStream(this.printed, true);
        System.setOut(both);
        System.setErr(both);
        GameCanvas.clearKeys();
        GameCanvas.inputLocked = false;
        this.game = new GameCanvas(null);
        this.data = this.game.gameData;
    }

    @After
    public void restoreOutput() throws Exception {
        System.setOut(this.out);
        System.setErr(this.err);
        System.out.print(printed());
    }

    /**
     * What the test has printed so far: the screens print the exceptions they catch.
     */
    protected String printed() throws Exception {
        return this.printed.toString("UTF-8");
    }

    /**
     * Opens a launcher entry: 0 item shop, 1 weapon shop, 2 strengthening, 3 party menu, 4 battle.
     */
    protected void open(int entry) {
        if (!this.game.open(entry)) {
            throw new AssertionError("entry " + entry + " did not open");
        }
        tick(1);
    }

    /**
     * Runs n loop steps, painting after each as the canvas does.
     */
    protected void tick(int n) {
        for (int i = 0; i < n; i++) {
            this.game.tick();
            this.game.paint(this.screen.getGraphics());
        }
    }

    /**
     * Presses one key: Up, Down, Left, Right, Fire, Ok or Back, then runs one step.
     */
    protected void press(String key) {
        try {
            GameCanvas.class.getField("key" + key).setBoolean(null, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        tick(1);
    }

    protected void press(String key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * The screen open on the canvas, or null at the launcher.
     */
    protected Object screen() {
        return get(this.game, "screen");
    }

    /**
     * A field of an object, private ones included.
     */
    protected static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    /**
     * Count of an item in the bag, 0 when absent.
     */
    protected int itemCount(int itemId) {
        int index = this.data.inventory.indexOf(itemId);
        return index < 0 ? 0 : this.data.inventory.items[index].count;
    }

    /**
     * Count of the equipment stack (itemId, level) in the bag, 0 when absent.
     */
    protected int equipCount(int itemId, int level) {
        int index = this.data.inventory.indexOfEquip(itemId, level);
        return index < 0 ? 0 : this.data.inventory.shopItems[index].count;
    }
}
