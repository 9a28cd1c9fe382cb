import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The 320x240 game screen. It holds the game state, runs the loop that updates and paints the
 * open screen, turns key presses into the static key flags the screens read, and acts on the
 * requests the screens leave in nextScene, screenState and pendingScene.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Key flags, set by keyPressed and cleared by the loop after each update.
    public static boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keyOk, keyBack;
    /**
     * While true, key presses are ignored.
     */
    public static boolean inputLocked = false;
    /**
     * Leave request of the shops (1) and of the party menu (11).
     */
    public static int nextScene = 0;
    /**
     * Set to 47 by the battle when it is over.
     */
    public static int screenState = 0;
    /**
     * Scene entered when a transition ends: 5 gold top-up, 10 escaped, 11 party lost.
     */
    public static int pendingScene = 0;
    // Story battle flags: whether a defeat shows the defeat screen, revives the party, or the
    // battle is won at once.
    public static boolean canLoseBattle = true;
    public static boolean reviveParty = false;
    public static boolean forceWin = false;
    /**
     * Alpha (0..255) used by fillTranslucent.
     */
    public static int fillAlpha = 255;
    public static Font gameFont;
    /**
     * Width of one CJK character in gameFont.
     */
    public static int charWidth;
    // Bar pieces (end cap, middle tile) of the party menu and its four tab images.
    public static Image[] panelFrame, listFrame, tabImages;

    /**
     * Gold added by a paid top-up.
     */
    private static final int TOP_UP_GOLD = 1000;

    // The game state and every quest.
    public BattleData gameData;
    public Quest[] quests;
    /**
     * Accepted quests; column 0 is the index into quests.
     */
    public int[][] activeQuests;
    /**
     * Line of /say/rw.say that tells the current task.
     */
    public int sayIndex = 0;
    /**
     * Ticks of the notice the world map shows; the shop sets it after a failed purchase.
     */
    public int messageTimer = 0;
    // Area and map the game is in; the battle loot reads them.
    public int areaId = 0;
    public int mapIndex = 0;
    /**
     * What the top-up returns to: 11 is the battle that asked for it.
     */
    public int resumeState = 0;

    private GameMidlet midlet;
    // The open screen: a ShopMenu, EnhanceScreen, EquipmentPanel or BattleScene, or null.
    private Object screen = null;
    private int transitionTicks = 0;
    private boolean running = false;
    // Frame pieces, label and digit sheets, and the icon strip handed to the screens.
    private Image[] frameImages;
    private Image[] menuImages;
    private Image iconImage;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        charWidth = gameFont.charWidth('\u4e2d');
        this.gameData = new BattleData();
        this.quests = Quest.createAll();
        this.activeQuests = new int[this.quests.length][1];
        for (int i = 0; i < this.quests.length; i++) {
            this.activeQuests[i][0] = i;
        }
        this.frameImages = new Image[12];
        for (int i = 0; i < this.frameImages.length; i++) {
            this.frameImages[i] = Draw.loadImage(new StringBuffer().append("/ui/k").append(i).append(".png").toString());
        }
        this.menuImages = new Image[11];
        for (int i = 0; i < this.menuImages.length; i++) {
            this.menuImages[i] = Draw.loadImage(new StringBuffer().append("/ui/m").append(i).append(".png").toString());
        }
        this.iconImage = Draw.loadImage("/ui/icon.png");
        panelFrame = new Image[] {Draw.loadImage("/ui/p0.png"), Draw.loadImage("/ui/p1.png")};
        listFrame = new Image[] {Draw.loadImage("/ui/l0.png"), Draw.loadImage("/ui/l1.png")};
        tabImages = new Image[4];
        for (int i = 0; i < tabImages.length; i++) {
            tabImages[i] = Draw.loadImage(new StringBuffer().append("/ui/tab").append(i).append(".png").toString());
        }
    }

    /**
     * Opens a launcher entry: 0 item shop, 1 weapon shop, 2 strengthening, 3 party menu, 4
     * battle. Returns false when the screen cannot start.
     */
    public synchronized boolean open(int entry) {
        clearKeys();
        nextScene = 0;
        screenState = 0;
        pendingScene = 0;
        switch (entry) {
            case 0:
            case 1:
                this.screen = new ShopMenu(this, this.frameImages, this.iconImage, entry);
                break;
            case 2:
                this.screen = new EnhanceScreen(this, this.frameImages, this.iconImage);
                break;
            case 3:
                this.screen = new EquipmentPanel(this, this.frameImages, this.menuImages, this.iconImage);
                break;
            default:
                this.screen = startBattle();
                break;
        }
        return this.screen != null;
    }

    /**
     * A battle of the party's first three members against one to three foes from the foe table,
     * at the first member's level. It needs a member with HP.
     */
    private BattleScene startBattle() {
        int unitCount = this.gameData.partyIds.length > 3 ? 3 : this.gameData.partyIds.length;
        int[] unitIds = new int[unitCount];
        boolean alive = false;
        for (int i = 0; i < unitCount; i++) {
            unitIds[i] = this.gameData.partyIds[i];
            if (this.gameData.getHp(unitIds[i]) > 0) {
                alive = true;
            }
        }
        if (!alive) {
            return null;
        }
        int[][] foes = new int[Draw.random(1, 3)][2];
        for (int i = 0; i < foes.length; i++) {
            foes[i][0] = Draw.random(0, Battler.TYPE_COUNT - 1);
            foes[i][1] = this.gameData.getLevel(unitIds[0]);
        }
        BattleScene battle = new BattleScene(this, unitIds, foes, true, true);
        battle.init(this.gameData, unitCount, foes.length);
        battle.loadImages(Draw.random(1, 2));
        battle.createSprites();
        battle.refreshFoeFlags();
        return battle;
    }

    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    public void stop() {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            tick();
            repaint();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * One loop step: the open screen's update, then the requests it left.
     */
    public synchronized void tick() {
        if (this.screen instanceof ShopMenu) {
            ((ShopMenu) this.screen).update();
        } else if (this.screen instanceof EnhanceScreen) {
            ((EnhanceScreen) this.screen).update();
        } else if (this.screen instanceof EquipmentPanel) {
            ((EquipmentPanel) this.screen).update();
        } else if (this.screen instanceof BattleScene && this.transitionTicks == 0) {
            // A battle waits while a transition it asked for runs.
            ((BattleScene) this.screen).update();
        }
        clearKeys();
        if (this.transitionTicks > 0 && --this.transitionTicks == 0) {
            if (pendingScene == 5) {
                // The battle shop asked for more gold; the battle named by resumeState goes on.
                if (Billing.requestTopUp()) {
                    this.gameData.gold += TOP_UP_GOLD;
                }
                pendingScene = 0;
            } else if (pendingScene != 0) {
                leave();
            }
        }
        if (nextScene != 0 || screenState == 47) {
            leave();
        }
    }

    /**
     * Starts a transition that acts on pendingScene after the given number of ticks.
     */
    public void startTransition(int ticks) {
        this.transitionTicks = ticks;
    }

    /**
     * Releases the open screen and shows the launcher again.
     */
    private void leave() {
        if (this.screen instanceof ShopMenu) {
            ((ShopMenu) this.screen).release();
        } else if (this.screen instanceof EnhanceScreen) {
            ((EnhanceScreen) this.screen).release();
        } else if (this.screen instanceof BattleScene) {
            ((BattleScene) this.screen).releaseImages();
            ((BattleScene) this.screen).releaseSprites();
        }
        this.screen = null;
        nextScene = 0;
        screenState = 0;
        pendingScene = 0;
        this.transitionTicks = 0;
        inputLocked = false;
        if (this.midlet != null) {
            this.midlet.showLauncher();
        }
    }

    public boolean isOpen() {
        return this.screen != null;
    }

    public synchronized void paint(Graphics g) {
        Draw.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setFont(gameFont);
        if (this.screen instanceof ShopMenu) {
            ((ShopMenu) this.screen).paint(g);
        } else if (this.screen instanceof EnhanceScreen) {
            ((EnhanceScreen) this.screen).render(g);
        } else if (this.screen instanceof EquipmentPanel) {
            ((EquipmentPanel) this.screen).render(g);
        } else if (this.screen instanceof BattleScene) {
            ((BattleScene) this.screen).paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        if (keyCode == -6) {
            keyOk = true;
            return;
        }
        if (keyCode == -7) {
            keyBack = true;
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keyUp = true;
                break;
            case DOWN:
                keyDown = true;
                break;
            case LEFT:
                keyLeft = true;
                break;
            case RIGHT:
                keyRight = true;
                break;
            case FIRE:
                keyFire = true;
                break;
            default:
                break;
        }
    }

    public static void clearKeys() {
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keyOk = false;
        keyBack = false;
    }

    /**
     * A short cursor tone.
     */
    public static void playCursorSe() {
        try {
            Manager.playTone(72, 40, 60);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("tone ").append(e).toString());
        }
    }

    /**
     * Fills a rectangle with color at fillAlpha over what is drawn.
     */
    public static void fillTranslucent(Graphics g, int color, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        int argb = (fillAlpha << 24) | (color & 0xFFFFFF);
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /**
     * The progress lines of a quest for the task tab.
     */
    public String[] describeItem(int quest) {
        StringBuffer text = new StringBuffer().append(this.quests[quest].title).append(" ")
                .append(this.quests[quest].progress).append("/").append(this.quests[quest].goal);
        if (this.quests[quest].finished) {
            text.append(" 已完成");
        }
        return Draw.wrapText(text.toString(), 80);
    }
}
