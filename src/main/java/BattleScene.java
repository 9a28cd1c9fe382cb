/*
 * Runs one turn-based battle on a 320x240 MIDP canvas. update() advances a state machine once per
 * tick from the GameCanvas key flags, and paint() draws the backdrop, frame panels, depth-sorted
 * sprites with their damage popups, and then the current state's own screen. Allies act one at a
 * time, and every action ends in endUnitTurn. That method hands the cursor to the next ally, runs
 * confused allies in state 12, starts the enemy phase in state 8, or opens the reward screens once
 * every foe is at 0 HP. Ally HP, MP, rage, gold and inventory live in BattleData and foe HP lives
 * in Battler, while per-battle values (damage to show, status turns, guard, attack bonus) sit on
 * each BattleSprite and are read back by paint. Counters such as menuIndex, menuState, subState
 * and tickCount are shared by many states, so each state has to reset them on entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Create the scene with the constructor, then call init, createSprites and loadImages in that
 * order before the first update or paint. init fills the slot positions that createSprites places
 * the sprites on, and paint draws hudImages and panelImages, which only loadImages fills.
 * releaseSprites and releaseImages drop those references again.
 */
public final class BattleScene {
    /**
     * Top-level screen. -1 walk-in, 0 choose an ally, 1 command wheel, 2 normal attack, 3 skills,
     * 4 shop, 5 items, 6 guard, 7 foe wipe-out sequence, 8 enemy phase, 9 drop and level-up pages,
     * 10 defeat, 11 reward summary, 12 confused allies, 13 cannot-escape notice. update and paint
     * each switch on this value.
     */
    private int state = -1;
    /**
     * Number of ally slots, from one to three. init places one, two or three allies on
     * slotPositionsA. For any other count it leaves every position at 0,0.
     */
    public int unitCount = 0;
    /**
     * Number of foes, at most five because slotPositionsB has five rows. One foe takes row 1, two
     * foes take rows 0 and 2, and three to five take the rows in order.
     */
    private int foeCount = 0;
    /**
     * Ally who is acting or being chosen. The skill menu reads its skills, MP and rage, and normal
     * attacks and guard apply to it.
     */
    public int cursor = 0;
    /**
     * Chosen target. It is a foe index while picking a normal attack and an ally index while
     * picking an item target.
     */
    private int targetIndex = 0;

    /**
     * Reused by many states. In state 1 it is the wheel slot (-5..5). In state 2 it is the
     * choose/attack step. In list menus it is the highlighted row, in state 7 the step of the
     * wipe-out, and in state 9 the page (0 drops, 1 level-ups).
     */
    private int menuIndex = 0;
    /**
     * Enemy-phase step. 0 picks the next ready foe and 1 rolls its action. 2 walks to and hits an
     * ally, 3 walks to and hits another foe, and 4 and 5 run its skill in slot 0 or 1.
     */
    private int aiPhase = 0;
    /**
     * Foe whose turn it is in the enemy phase. It also indexes battlers for that foe's attack,
     * crit rate and skill ids.
     */
    private int actorIndex = 0;
    /**
     * Index picked for a foe's basic attack: an ally slot in aiPhase 2 and a foe slot in aiPhase
     * 3.
     */
    private int targetSlot = 0;
    /**
     * Sub-step of a foe's basic attack: 0 walk, 1 wait for the swing, 2 deal damage, 3 wait for
     * the hit pose and walk back.
     */
    private int actionStep = 0;
    /**
     * Outcome used by every damage popup being drawn. 0 is a plain hit and 1 a dodge (damage
     * forced to 0, a fixed image shown). 2 is a critical hit (damage doubled) and 3 is healing
     * shown with a plus sign. The scene holds only one value, so popups running at the same time
     * share it.
     */
    private int hitResult = 0;

    /**
     * First list row shown in the three-row skill, item and shop windows. The highlighted entry is
     * always menuIndex + scrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Sub-screen inside the skill, shop and item states. updateFoeSkill also resets it to 0 when a
     * foe's skill ends.
     */
    private int menuState = 0;
    /**
     * Step inside a skill's execution, shared by ally offensive skills, ally support skills and
     * foe skills.
     */
    private int subState = 0;
    /**
     * Inner step of an offensive ally skill's cast. 0 waits for the banner and 1 waits for the
     * caster's cast pose. 2 spaces out the remaining bursts of a five-target skill, one every two
     * ticks.
     */
    private int stepCounter = 0;
    /**
     * Step of updateConfusedAllies: 0 find a confused ally, 1 roll a target, 2 attack a foe, 3
     * attack another ally.
     */
    private int phaseStep = 0;
    /**
     * Step of an ally's walk-and-strike in moveToTarget and attackAlly. It starts at 0, and
     * moveToTarget never sets step 1.
     */
    private int moveStep = 0;

    /**
     * Confused ally acting in state 12.
     */
    private int selectedUnit = 0;
    /**
     * Target of the confused ally: a foe index when phaseStep is 2 and an ally index when it is 3.
     */
    private int targetUnit = 0;

    /**
     * Units to buy in the shop's quantity picker. It stays at least 1 and at most 99 minus the
     * number already carried.
     */
    private int quantity = 0;
    /**
     * Purchase outcome shown by drawShop: 0 bought, 1 not enough gold, 2 over the carry limit of
     * 99.
     */
    private byte shopResult = 0;
    /**
     * Drops of the won battle, as rows of {item id, count}. Unused rows hold -1.
     */
    private int[][] lootList = null;
    /**
     * Rows of lootList in use. Each distinct item takes one row.
     */
    private int lootCount = 0;
    /**
     * Gold summed from every Battler, added to battleData.gold once and shown on the reward panel.
     */
    private int goldReward = 0;
    /**
     * Row of levelUpList that the current level-up page shows.
     */
    private int expIndex = 0;
    /**
     * Number of allies whose level changed. If it is 0, the level-up pages are skipped.
     */
    private int levelUpCount = 0;
    /**
     * Rows of {ally slot, new-skill code, skill slot}. The code and slot come from
     * BattleData.getNewSkill. Code 0 adds a learned-skill line to the page and code 1 a
     * skill-level line.
     */
    private int[][] levelUpList = null;
    /**
     * Skill count of the acting ally. drawSkillMenu writes it during paint and updateSkillMenu's
     * down key reads it, so it is only current once state 3 has been painted at least once.
     */
    private int skillCount = 0;
    /**
     * How many targets the current skill hits. Support skills and foe skills clamp it to
     * unitCount.
     */
    private int targetCount;
    /**
     * Target slots of the current skill: foe indices for offensive ally skills, ally indices for
     * support skills and foe skills.
     */
    private int[] targetIds = null;
    /**
     * Skill-name banner drawn by drawUnits. While it is set, update returns right after animating
     * the cursor sprite, so all battle logic and sprite animation pause until it ends.
     */
    private boolean bannerActive = false;
    /**
     * Frames the banner has been shown; it ends after frame 20.
     */
    private int bannerTimer = 0;
    /**
     * Ally slot whose portrait the banner shows; portraitImages is indexed by that ally's unitIds
     * value.
     */
    private int bannerUnit = 0;
    /**
     * Skill name typed into the banner, one more character each frame from frame 10.
     */
    private String bannerText = "";
    /**
     * Draws the corner hit image in paint; flashTimer ends it after six painted frames.
     */
    private boolean flashActive = false;
    private int flashTimer = 0;
    /**
     * Image drawn in all four screen corners while flashActive is set.
     */
    private Image hitEffectImage = null;
    /**
     * Animated overlay on the background, chosen by loadImages for background types 1 and 2. For
     * other types it stays null and nothing is drawn over the background.
     */
    private BattleSprite effectSprite = null;
    /**
     * Fills the whole screen black behind the sprites. It is set when a multi-target skill is cast
     * and cleared when the next overlay flash ends, so the field stays dark while the skill plays.
     */
    private boolean blackFlash = false;
    /**
     * Same as blackFlash, but red. The wipe-out sequence sets it together with the overlay and the
     * shake.
     */
    private boolean redFlash = false;
    /**
     * Background shake. paint moves the backdrop between x 0 and x -5 on alternate frames for 11
     * frames.
     */
    private boolean shakeActive = false;
    private int shakeTimer = 0;
    /**
     * Full-screen flash. paint fills the screen on two of every three frames for 11 frames, then
     * clears the flag and both colour flags.
     */
    private boolean overlayActive = false;
    private int overlayTimer = 0;
    /**
     * Drives the command wheel's opening animation. When it is off, slideX and slideY are reused
     * to bob the selected icon between y 78 and 82.
     */
    private boolean slideActive = false;
    private int slideX = 0;
    private int slideY = 0;
    private int slideFrame = 0;
    /**
     * Image index of the command shown for each wheel slot. It equals (2 - slot) mod 6, the dim
     * icon that passes under the x 127 highlight, because drawCommandWheel draws icon i at 35 + 46
     * * (i + menuIndex) with copies shifted by six slots. Slot 3 gives icon 5, at 35 + 46 * (5 - 6
     * + 3) = 127.
     */
    private int[] cursorMap = {2, 1, 0, 5, 4, 3};
    /**
     * State entered for each wheel slot, paired by index with cursorMap: slot 0 enters state 2,
     * slot 1 state 3, slot 2 state 6, slot 3 state 7, slot 4 state 4 and slot 5 state 5.
     */
    private int[] wheelStates = {2, 3, 6, 7, 4, 5};
    /**
     * Set in moveToTarget when the first roll was not a dodge. It lets the unitIds 0 character
     * land its second hit.
     */
    private boolean secondStrike = false;
    /**
     * Horizontal offset of a long description in the list menus. The text is drawn at x 20 -
     * textScroll. A cursor move sets it to -160 so the text restarts at x 180, and it wraps to
     * -290 after running past its end.
     */
    private int textScroll = 0;
    /**
     * Ally stats, skills, gold and inventory. Every change to an ally's HP, MP or rage goes
     * through it.
     */
    private BattleData battleData = null;

    private GameCanvas gameCanvas = null;
    /**
     * One Battler per foe, built from the battlerStats rows. It holds foe HP, attack, defense,
     * rates, rewards, level and skill ids.
     */
    private Battler[] battlers = null;
    /**
     * Ally sprites, indexed like unitIds. Besides drawing, they carry per-battle values: damage to
     * show, popup offsets, status turns, guard, attack bonus and experience.
     */
    private BattleSprite[] unitSprites = null;
    private SpriteAsset[] unitSpriteAssets = null;
    /**
     * Foe sprites, indexed like battlers, with the same per-battle fields.
     */
    private BattleSprite[] foeSprites = null;
    private SpriteAsset[] foeSpriteAssets = null;
    /**
     * Pool of effect sprites. Slots below effectCount are filled, and spawnEffect reuses a slot
     * once its sprite is no longer visible.
     */
    private BattleSprite[] effectSprites = new BattleSprite[100];
    /**
     * Number of effectSprites slots filled so far. It only grows until createSprites resets it, so
     * every effect loop runs up to it and checks visibility.
     */
    private int effectCount = 0;
    /**
     * Asset of the last effect of kind 3 or 5. spawnEffect loads a new one for each of those
     * effects.
     */
    private SpriteAsset effectAsset = null;
    /**
     * Asset for kind-2 effects, which are spawned where a foe drops to 0 HP and is hidden.
     */
    private SpriteAsset turnAsset = null;
    /**
     * Asset for kind-4 status icons. Their action selects the icon: 2 stun, 1 poison, 0 confuse.
     * update keeps each icon on its owner.
     */
    private SpriteAsset hitAsset = null;
    /**
     * Pointer sprite. Action 0 is used over foes and action 1 over allies.
     */
    private BattleSprite cursorSprite = null;
    private SpriteAsset cursorAsset = null;
    /**
     * Shop stock, created as new ShopData(3) each time the wheel's shop slot is chosen. Only
     * itemEntries[0] is listed.
     */
    private ShopData shopList = null;

    /**
     * Ally slots {x, y} on the right half of the screen.
     */
    private static final int[][] slotPositionsA = {
            {260, 95},
            {250, 135},
            {260, 175}
    };

    /**
     * Foe slots {x, y} on the left half of the screen.
     */
    private static final int[][] slotPositionsB = {
            {60, 94},
            {50, 124},
            {40, 164},
            {80, 109},
            {60, 149}
    };

    /**
     * Item ids a foe may drop, one row per level band; updateResult picks the row from the foe's
     * level.
     */
    private static final int[][] lootGroups = {
            {0, 1, 3, 4, 5},
            {6, 7, 8, 9, 10},
            {11, 12, 13}
    };

    /**
     * Six fixed {x, y} points on the foe side. A five-target ally skill plays its burst at each of
     * them, one every two ticks.
     */
    private static final int[][] targetOffsets = {
            {29, 160},
            {29, 206},
            {76, 122},
            {76, 235},
            {125, 160},
            {125, 209}
    };

    /**
     * Resting {x, y} of each ally. Sprites snap back here after walking, attacking and knockback.
     */
    private int[][] unitPositions = null;
    /**
     * Resting {x, y} of each foe, set by init from slotPositionsB.
     */
    private int[][] foePositions = null;
    /**
     * One row per foe. init builds each Battler from columns 0 and 1, and column 0 also picks the
     * foe's sprite files in createSprites.
     */
    private int[][] battlerStats = null;
    /**
     * Character id of each ally slot. It selects the sprite files, head and portrait images and
     * the row of the name strip, so ids run 0 to 3.
     */
    private int[] unitIds = null;
    public boolean[] aliveFlags = null;
    /**
     * Per foe: true when the foe is visible and may still act (enemy phase) or be targeted
     * (allies' phase). See refreshFoeFlags.
     */
    private boolean[] foeReady = null;
    /**
     * True while the allies are taking turns. endUnitTurn clears it and sets it again only when it
     * hands the turn to another ally. The two flag-refresh methods read it to decide whether
     * stunned units count.
     */
    private boolean turnPending = false;
    /**
     * Per-ally cooldowns, zeroed by init. applyItem clears an ally's entry when it equals a
     * category-2 item's power plus one.
     */
    private int[] unitCooldowns = null;
    private int[] foeCooldowns = null;
    /**
     * Command names indexed by image index (see cursorMap). commandLabelsAlt is drawn for the
     * first two frames after the wheel turns.
     */
    private Image[] commandLabels = null;
    private Image[] commandLabelsAlt = null;
    /**
     * Bright icon of the highlighted command. commandIconsDim draws the scrolling row behind it.
     */
    private Image[] commandIcons = null;
    private Image[] commandIconsDim = null;
    /**
     * hudImages slots: 0 background, 1 level digits, 2 status-card back, 6 small digits, 7 level
     * tag, 11 four-row bar strip, 15 and 17 damage digits, 16 dodge image, 18 four-row name strip.
     * panelImages are frame tiles.
     */
    private Image[] hudImages, panelImages, headImages, bannerImages, portraitImages;

    /**
     * Frame counter shared by the intro, enemy-phase delays, skill sequences and walks. Each user
     * resets it when its own wait ends.
     */
    private int tickCount;

    /**
     * Allows category-3 items. Without it, choosing one opens the cannot-use notice.
     */
    private boolean canUseItem = false;
    /**
     * Allows the wheel's state-7 slot to start the escape transition. Without it, state 13 shows a
     * notice instead.
     */
    private boolean canEscape = true;
    /**
     * Ticks spent in the defeat state. tickTimeout leaves the battle after 31.
     */
    public int ticksWaiting = 0;
    public boolean timeoutFired = false;
    /**
     * Horizontal slide of the result panels. It rises by 60 per tick up to 320 for the slide-in,
     * then on to 640 for the slide-out. A panel's x is this value minus 240, or minus 320 plus
     * centering for level-up pages.
     */
    public int screenSlide = 0;
    /**
     * True once a result panel has fully slid in. Only then is the panel's text drawn and OK
     * accepted.
     */
    public boolean victoryShown = false;
    /**
     * Lets drawVictory draw the reward panel. It is set once all effects other than status icons
     * have finished.
     */
    public boolean resultShown = false;
    /**
     * Set by endUnitTurn on victory so that updateResult computes the rewards exactly once.
     */
    public boolean resultPending = false;
    /**
     * Set when OK is pressed on a result panel, which starts its slide-out.
     */
    public boolean resultDone = false;
    /**
     * Experience shown on the reward panel. It ends up equal to the share of the last living ally
     * processed.
     */
    public int expGained = 0;

    /**
     * Stores the shared references and flags only. No images or sprites exist until init,
     * createSprites and loadImages run.
     */
    public BattleScene(GameCanvas gameCanvas, int[] unitIds, int[][] battlerStats, boolean canUseItem, boolean canEscape) {
        this.gameCanvas = gameCanvas;
        this.battlerStats = battlerStats;
        this.unitIds = unitIds;
        this.canUseItem = canUseItem;
        this.canEscape = canEscape;
        this.ticksWaiting = 0;
        this.timeoutFired = false;
    }

    /**
     * Sizes every per-unit array and builds a Battler for each foe from battlerStats. It assigns
     * slot positions and loads the head, portrait, corner-image and banner images. turnPending
     * starts true because allies move first.
     */
    public final void init(BattleData battleData, int unitCount, int foeCount) {
        this.unitCount = unitCount;
        this.foeCount = foeCount;
        this.battleData = battleData;
        this.battlers = new Battler[foeCount];
        this.unitPositions = new int[unitCount][2];
        this.foePositions = new int[foeCount][2];
        this.aliveFlags = new boolean[unitCount];
        this.foeReady = new boolean[foeCount];
        this.unitCooldowns = new int[unitCount];
        this.foeCooldowns = new int[foeCount];
        this.turnPending = true;

        this.tickCount = 0;
        for (int i = 0; i < this.unitCooldowns.length; i++) {
            this.unitCooldowns[i] = 0;
        }
        for (int i = 0; i < this.foeCooldowns.length; i++) {
            this.foeCooldowns[i] = 0;
        }
        // battlerStats needs at least foeCount rows; columns 0 and 1 of each row go to the
        // Battler.
        for (int i = 0; i < this.battlers.length; i++) {
            this.battlers[i] = new Battler(this.battlerStats[i][0], this.battlerStats[i][1]);
        }

        // One ally stands in the middle row and two allies use rows 0 and 2 (i * 2). Any count
        // outside 1..3 matches no case, so every position stays at 0,0.
        switch (unitCount) {
            case 1:
                this.unitPositions[0][0] = slotPositionsA[1][0];
                this.unitPositions[0][1] = slotPositionsA[1][1];
                break;
            case 2:
                for (int i = 0; i < this.unitPositions.length; i++) {
                    this.unitPositions[i][0] = slotPositionsA[(i * 2)][0];
                    this.unitPositions[i][1] = slotPositionsA[(i * 2)][1];
                }
                break;
            case 3:
                for (int i = 0; i < this.unitPositions.length; i++) {
                    this.unitPositions[i][0] = slotPositionsA[i][0];
                    this.unitPositions[i][1] = slotPositionsA[i][1];
                }
                break;
        }

        // Same layout rules for foes, except that three or more foes take rows 0.. in order. A
        // sixth foe would index past the five rows.
        if (foeCount == 1) {
            this.foePositions[0][0] = slotPositionsB[1][0];
            this.foePositions[0][1] = slotPositionsB[1][1];
        } else if (foeCount == 2) {
            for (int i = 0; i < this.foePositions.length; i++) {
                this.foePositions[i][0] = slotPositionsB[(i * 2)][0];
                this.foePositions[i][1] = slotPositionsB[(i * 2)][1];
            }
        } else if (foeCount >= 3) {
            for (int i = 0; i < this.foePositions.length; i++) {
                this.foePositions[i][0] = slotPositionsB[i][0];
                this.foePositions[i][1] = slotPositionsB[i][1];
            }
        }
        // Four heads and four portraits, indexed by unitIds values.
        this.headImages = new Image[4];
        for (int i = 0; i < this.headImages.length; i++) {
            this.headImages[i] = Draw.loadImage(new StringBuffer().append("/head/").append(i).append(".png").toString());
        }
        this.portraitImages = new Image[4];
        for (int i = 0; i < this.portraitImages.length; i++) {
            this.portraitImages[i] = Draw.loadImage(new StringBuffer().append("/battle/head/tx").append(i).append(".png").toString());
        }
        this.hitEffectImage = Draw.loadImage("/battle/s_eff/22.png");
        // Three banner pieces, passed together to Draw.drawBanner.
        this.bannerImages = new Image[3];
        for (int i = 0; i < this.bannerImages.length; i++) {
            this.bannerImages[i] = Draw.loadImage(new StringBuffer().append("/battle/hh").append(i).append(".png").toString());
        }
    }

    /**
     * Builds the ally and foe sprites on their slots and the fixed effect assets, and empties the
     * effect pool. A living ally starts 80 px right of its slot so that updateIntro can walk it in
     * by 8 px per tick over 10 ticks. For example, slot x 250 starts at 330 and ends at 250. A
     * downed ally starts on its slot in pose 5.
     */
    public final void createSprites() {
        this.unitSpriteAssets = new SpriteAsset[this.unitCount];
        this.foeSpriteAssets = new SpriteAsset[this.foeCount];

        this.unitSprites = new BattleSprite[this.unitCount];
        for (int i = 0; i < this.unitCount; i++) {
            this.unitSpriteAssets[i] = new SpriteAsset(actSpritePaths(this.unitIds[i])[0], actSpritePaths(this.unitIds[i])[1]);
            if (this.battleData.getHp(this.unitIds[i]) <= 0) {
                this.unitSprites[i] = new BattleSprite(this.unitSpriteAssets[i], 0, this.unitPositions[i][0], this.unitPositions[i][1]);
            } else {
                this.unitSprites[i] = new BattleSprite(this.unitSpriteAssets[i], 0, this.unitPositions[i][0] + 80, this.unitPositions[i][1]);
            }

            // Poses used throughout: 5 downed, 4 low HP (at or below 30% of max), 0 normal. With
            // max 120 the threshold is 36, so 36 HP gives pose 4. aliveFlags for living allies is
            // set later by updateIntro.
            if (this.battleData.getHp(this.unitIds[i]) <= 0) {
                System.out.println("$$$$$$$$$$$");
                this.unitSprites[i].setAction(5);
                this.aliveFlags[i] = false;
            } else if (this.battleData.getHp(this.unitIds[i]) <= (this.battleData.getMaxHp(this.unitIds[i]) * 3) / 10) {
                this.unitSprites[i].setAction(4);
            }
        }
        this.foeSprites = new BattleSprite[this.foeCount];
        // Foes always start on their slots with kind 1; allies use kind 0 and the cursor and
        // backdrop overlay use -1.
        for (int i = 0; i < this.foeCount; i++) {
            this.foeSpriteAssets[i] = new SpriteAsset(enemySpritePaths(this.battlerStats[i][0])[0], enemySpritePaths(this.battlerStats[i][0])[1]);
            this.foeSprites[i] = new BattleSprite(this.foeSpriteAssets[i], 1, this.foePositions[i][0], this.foePositions[i][1]);
        }
        this.turnAsset = new SpriteAsset("/battle/effect/7.sprite", "/battle/effect/7.png");
        this.hitAsset = new SpriteAsset("/battle/effect/12.sprite", "/battle/effect/12.png");
        this.effectAsset = new SpriteAsset("/battle/effect/1.sprite", "/battle/effect/1.png");
        this.cursorAsset = new SpriteAsset("/battle/shouzhi.sprite", "/battle/shouzhi.png");
        this.cursorSprite = new BattleSprite(this.cursorAsset, -1, 0, 0);
        // Empties the pool so that effect loops start from nothing.
        for (int i = 0; i < this.effectSprites.length; i++) {
            this.effectSprites[i] = null;
        }
        this.effectCount = 0;
    }

    /**
     * Drops the ally, foe and cursor sprites. The effect pool and the shared effect assets stay.
     * update and paint both index these arrays, so call this only once the scene is no longer
     * updated or drawn.
     */
    public final void releaseSprites() {
        this.unitSprites = null;
        this.unitSpriteAssets = null;
        this.foeSprites = null;
        this.foeSpriteAssets = null;
        this.cursorAsset = null;
        this.cursorSprite = null;
    }

    /**
     * Maps a character id from 0 to 3 to its sprite data path and image path. Any other id returns
     * two empty strings.
     */
    private static String[] actSpritePaths(int i) {
        String[] result = {"", ""};
        switch (i) {
            case 0:
                result[0] = "/battle/act/nan1.sprite";
                result[1] = "/battle/act/nan1.png";
                break;
            case 1:
                result[0] = "/battle/act/nv1.sprite";
                result[1] = "/battle/act/nv1.png";
                break;
            case 2:
                result[0] = "/battle/act/nv2.sprite";
                result[1] = "/battle/act/nv2.png";
                break;
            case 3:
                result[0] = "/battle/act/nan2.sprite";
                result[1] = "/battle/act/nan2.png";
                break;
            default: break;
        }
        return result;
    }

    /**
     * Maps column 0 of a battlerStats row to a foe's sprite data and image paths. Several ids
     * share the same files, and ids outside 0..39 get two empty strings.
     */
    private static String[] enemySpritePaths(int i) {
        String[] result = {"", ""};
        switch (i) {
            case 0:
                result[0] = "/battle/act/jiangshi.sprite";
                result[1] = "/battle/act/jiangshi.png";
                break;
            case 1:
                result[0] = "/battle/act/mp.sprite";
                result[1] = "/battle/act/mp.png";
                break;
            case 2:
                result[0] = "/battle/act/lizhuaguihun.sprite";
                result[1] = "/battle/act/lizhuaguihun.png";
                break;
            case 3:
                result[0] = "/battle/act/xiaohunhun2.sprite";
                result[1] = "/battle/act/xiaohunhun2.png";
                break;
            case 4:
                result[0] = "/battle/act/xiaohunhun1.sprite";
                result[1] = "/battle/act/xiaohunhun1.png";
                break;
            case 5:
                result[0] = "/battle/act/qingshe.sprite";
                result[1] = "/battle/act/qingshe.png";
                break;
            case 6:
                result[0] = "/battle/act/chishe.sprite";
                result[1] = "/battle/act/chishe.png";
                break;
            case 7:
                result[0] = "/battle/act/qinbin.sprite";
                result[1] = "/battle/act/qinbin.png";
                break;
            case 8:
                result[0] = "/battle/act/qinbing2.sprite";
                result[1] = "/battle/act/qinbing2.png";
                break;
            case 9:
                result[0] = "/battle/act/qinbing3.sprite";
                result[1] = "/battle/act/qinbing3.png";
                break;
            case 10:
                result[0] = "/battle/act/sy.sprite";
                result[1] = "/battle/act/sy.png";
                break;
            case 11:
                result[0] = "/battle/act/jwjcwq.sprite";
                result[1] = "/battle/act/jwjcwq.png";
                break;
            case 12:
                result[0] = "/battle/act/jwjcj.sprite";
                result[1] = "/battle/act/jwjcj.png";
                break;
            case 13:
                result[0] = "/battle/act/jwjdd.sprite";
                result[1] = "/battle/act/jwjdd.png";
                break;
            case 14:
                result[0] = "/battle/act/chuguojiangshi.sprite";
                result[1] = "/battle/act/chuguojiangshi.png";
                break;
            case 15:
                result[0] = "/battle/act/ydr.sprite";
                result[1] = "/battle/act/ydr.png";
                break;
            case 16:
                result[0] = "/battle/act/zhaohuanshi.sprite";
                result[1] = "/battle/act/zhaohuanshi.png";
                break;
            case 17:
                result[0] = "/battle/act/qlz.sprite";
                result[1] = "/battle/act/qlz.png";
                break;
            case 18:
                result[0] = "/battle/act/chuguojiangshi.sprite";
                result[1] = "/battle/act/chuguojiangshi.png";
                break;
            case 19:
                result[0] = "/battle/act/zhaohuanshi.sprite";
                result[1] = "/battle/act/zhaohuanshi.png";
                break;
            case 20:
                result[0] = "/battle/act/qlz.sprite";
                result[1] = "/battle/act/qlz.png";
                break;
            case 21:
                result[0] = "/battle/act/chiyouzhanjiang.sprite";
                result[1] = "/battle/act/chiyouzhanjiang.png";
                break;
            case 22:
                result[0] = "/battle/act/chiyouzhanhun.sprite";
                result[1] = "/battle/act/chiyouzhanhun.png";
                break;
            case 23:
                result[0] = "/battle/act/niutou.sprite";
                result[1] = "/battle/act/niutou.png";
                break;
            case 24:
                result[0] = "/battle/act/mamian.sprite";
                result[1] = "/battle/act/mamian.png";
                break;
            case 25:
                result[0] = "/battle/act/yanwa.sprite";
                result[1] = "/battle/act/yanwa.png";
                break;
            case 26:
                result[0] = "/battle/act/xiaohunhun1.sprite";
                result[1] = "/battle/act/xiaohunhun1.png";
                break;
            case 27:
                result[0] = "/battle/act/baishe.sprite";
                result[1] = "/battle/act/baishe.png";
                break;
            case 28:
                result[0] = "/battle/act/xuanshe.sprite";
                result[1] = "/battle/act/xuanshe.png";
                break;
            case 29:
                result[0] = "/npc/qnsyy.sprite";
                result[1] = "/npc/qnsyy.png";
                break;
            case 30:
                result[0] = "/npc/daxiy.sprite";
                result[1] = "/npc/daxiy.png";
                break;
            case 31:
                result[0] = "/npc/fanze.sprite";
                result[1] = "/npc/fanze.png";
                break;
            case 32:
                result[0] = "/npc/linzs.sprite";
                result[1] = "/npc/linzs.png";
                break;
            case 33:
                result[0] = "/npc/cyzih.sprite";
                result[1] = "/npc/cyzih.png";
                break;
            case 34:
                result[0] = "/npc/cyzih.sprite";
                result[1] = "/npc/cyzih.png";
                break;
            case 35:
                result[0] = "/battle/act/xiaohunhun2.sprite";
                result[1] = "/battle/act/xiaohunhun2.png";
                break;
            case 36:
                result[0] = "/battle/act/xiaohunhun2.sprite";
                result[1] = "/battle/act/xiaohunhun2.png";
                break;
            case 37:
                result[0] = "/battle/act/xiaohunhun2.sprite";
                result[1] = "/battle/act/xiaohunhun2.png";
                break;
            case 38:
                result[0] = "/battle/act/xiaohunhun2.sprite";
                result[1] = "/battle/act/xiaohunhun2.png";
                break;
            case 39:
                result[0] = "/battle/act/xiaohunhun2.sprite";
                result[1] = "/battle/act/xiaohunhun2.png";
                break;
            default: break;
        }
        return result;
    }

    /**
     * Loads the panel tiles, the HUD images and the four sets of six command images, and picks the
     * animated overlay for bgType 1 or 2. bgType also names the background file. hudImages slots
     * not listed here stay null.
     */
    public final void loadImages(int bgType) {
        this.panelImages = null;
        this.panelImages = new Image[12];
        for (int i = 0; i < this.panelImages.length; i++) {
            this.panelImages[i] = Draw.loadImage(new StringBuffer().append("/ui/k").append(i).append(".png").toString());
        }
        if (bgType == 1) {
            this.effectSprite = new BattleSprite(new SpriteAsset("/battle/b_bat/huoguang.sprite", "/battle/b_bat/huoguang.png"), -1, 0, 0);
        } else if (bgType == 2) {
            this.effectSprite = new BattleSprite(new SpriteAsset("/battle/b_bat/luoye.sprite", "/battle/b_bat/luoye.png"), -1, 0, 0);
        }

        this.hudImages = null;
        this.hudImages = new Image[19];

        // Slot 0 is the battle background that paint draws at y 35 every frame.
        this.hudImages[0] = Draw.loadImage(new StringBuffer().append("/battle/b_bat/").append(bgType).append(".png").toString());
        this.hudImages[2] = Draw.loadImage("/battle/bottom_back.png");
        this.hudImages[6] = Draw.loadImage("/battle/b_num.png");
        this.hudImages[7] = Draw.loadImage("/ui/ui_lv.png");
        this.hudImages[8] = Draw.loadImage("/battle/zi_mie.png");
        this.hudImages[9] = Draw.loadImage("/battle/mie_back.png");
        this.hudImages[11] = Draw.loadImage("/battle/hm_cao.png");
        this.hudImages[1] = Draw.loadImage("/ui/b_num.png");
        this.hudImages[15] = Draw.loadImage("/battle/h_num.png");
        this.hudImages[17] = Draw.loadImage("/battle/bo_num.png");
        this.hudImages[16] = Draw.loadImage("/battle/sanb.png");
        this.hudImages[18] = Draw.loadImage("/battle/r_name.png");

        // The four arrays share one index order, so cursorMap can pick matching label and icon
        // images.
        this.commandLabels = null;
        this.commandLabels = new Image[6];
        this.commandLabels[0] = Draw.loadImage("/battle/zi/fy2.png");
        this.commandLabels[1] = Draw.loadImage("/battle/zi/jn2.png");
        this.commandLabels[2] = Draw.loadImage("/battle/zi/gj2.png");
        this.commandLabels[3] = Draw.loadImage("/battle/zi/wp2.png");
        this.commandLabels[4] = Draw.loadImage("/battle/zi/sd2.png");
        this.commandLabels[5] = Draw.loadImage("/battle/zi/ms2.png");

        this.commandLabelsAlt = null;
        this.commandLabelsAlt = new Image[6];
        this.commandLabelsAlt[0] = Draw.loadImage("/battle/zi/fy1.png");
        this.commandLabelsAlt[1] = Draw.loadImage("/battle/zi/jn1.png");
        this.commandLabelsAlt[2] = Draw.loadImage("/battle/zi/gj1.png");
        this.commandLabelsAlt[3] = Draw.loadImage("/battle/zi/wp1.png");
        this.commandLabelsAlt[4] = Draw.loadImage("/battle/zi/sd1.png");
        this.commandLabelsAlt[5] = Draw.loadImage("/battle/zi/ms1.png");

        this.commandIcons = null;
        this.commandIcons = new Image[6];
        this.commandIcons[0] = Draw.loadImage("/battle/zipic/fangd.png");
        this.commandIcons[1] = Draw.loadImage("/battle/zipic/jid.png");
        this.commandIcons[2] = Draw.loadImage("/battle/zipic/gongd.png");
        this.commandIcons[3] = Draw.loadImage("/battle/zipic/wud.png");
        this.commandIcons[4] = Draw.loadImage("/battle/zipic/shangd.png");
        this.commandIcons[5] = Draw.loadImage("/battle/zipic/miaod.png");

        this.commandIconsDim = null;
        this.commandIconsDim = new Image[6];
        this.commandIconsDim[0] = Draw.loadImage("/battle/zipic/fangx.png");
        this.commandIconsDim[1] = Draw.loadImage("/battle/zipic/jix.png");
        this.commandIconsDim[2] = Draw.loadImage("/battle/zipic/gongx.png");
        this.commandIconsDim[3] = Draw.loadImage("/battle/zipic/wux.png");
        this.commandIconsDim[4] = Draw.loadImage("/battle/zipic/shangx.png");
        this.commandIconsDim[5] = Draw.loadImage("/battle/zipic/miaox.png");
    }

    /**
     * Drops the panel and HUD images. paint uses both, so it must not run afterwards.
     */
    public final void releaseImages() {
        this.panelImages = null;
        this.hudImages = null;
    }

    /**
     * Draws a filled, framed panel whose top edge uses the 10 px tile panelImages[11] and whose
     * bottom edge uses the 16 px tile. The tile loops use width and height clamped to 16..320 and
     * 16..240, but the fill uses the raw values. Width 320 gives 31 top tiles from x+10 to x+310
     * and 19 bottom tiles from x+16 to x+304. Height 59 gives side tiles at y+16 and y+32.
     */
    private void drawPanelBottom(Graphics graphics, int x, int y, int width, int height, int color) {
        int drawWidth = width;
        int drawHeight = height;
        if (drawWidth < 16) {
            drawWidth = 16;
        } else if (drawWidth > 320) {
            drawWidth = 320;
        }

        if (drawHeight <= 16) {
            drawHeight = 16;
        } else if (drawHeight > 240) {
            drawHeight = 240;
        }
        graphics.setColor(color);
        // The fill is inset 2 px on every side so that the frame tiles cover its edge.
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);

        for (int i = 1; i < drawWidth / 10; i++) {
            graphics.drawImage(this.panelImages[11], x + 10 * i, y, 0);
        }

        for (int i = 1; i < drawWidth / 16; i++) {
            Draw.drawTransformed(graphics, this.panelImages[1], (byte) 1, x + 16 * i, y + drawHeight - 16);
        }

        for (int i = 1; i < drawHeight / 16; i++) {
            graphics.drawImage(this.panelImages[2], x, y + i * 16, 20);
            Draw.drawTransformed(graphics, this.panelImages[2], (byte) 2, x + drawWidth - 16, y + i * 16);
        }

        // Top corners use panelImages[10]; the right one is placed 24 px from the right edge.
        graphics.drawImage(this.panelImages[10], x, y, 20);
        Draw.drawTransformed(graphics, this.panelImages[10], (byte) 2, x + drawWidth - 24, y);

        // Bottom corners use panelImages[0] through two transform codes.
        Draw.drawTransformed(graphics, this.panelImages[0], (byte) 1, x, y + drawHeight - 16);
        Draw.drawTransformed(graphics, this.panelImages[0], (byte) 3, x + drawWidth - 16, y + drawHeight - 16);
    }

    /**
     * Mirror of drawPanelBottom. The 16 px tile runs along the top, the 10 px tile runs
     * transformed along the bottom at y + height - 4, and panelImages[0] fills all four corners.
     */
    private void drawPanelTop(Graphics graphics, int x, int y, int width, int height, int color) {
        int drawWidth = width;
        int drawHeight = height;
        if (drawWidth < 16) {
            drawWidth = 16;
        } else if (drawWidth > 320) {
            drawWidth = 320;
        }

        if (drawHeight <= 16) {
            drawHeight = 16;
        } else if (drawHeight > 240) {
            drawHeight = 240;
        }

        graphics.setColor(color);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);

        for (int i = 1; i < drawWidth / 16; i++) {
            graphics.drawImage(this.panelImages[1], x + 16 * i, y, 0);
        }

        for (int i = 1; i < drawWidth / 10; i++) {
            Draw.drawTransformed(graphics, this.panelImages[11], (byte) 1, x + 10 * i, y + drawHeight - 4);
        }

        for (int i = 1; i < drawHeight / 16; i++) {
            graphics.drawImage(this.panelImages[2], x, y + i * 16, 20);
            Draw.drawTransformed(graphics, this.panelImages[2], (byte) 2, x + drawWidth - 16, y + i * 16);
        }

        graphics.drawImage(this.panelImages[0], x, y, 20);
        Draw.drawTransformed(graphics, this.panelImages[0], (byte) 2, x + drawWidth - 16, y);
        Draw.drawTransformed(graphics, this.panelImages[0], (byte) 1, x, y + drawHeight - 16);
        Draw.drawTransformed(graphics, this.panelImages[0], (byte) 3, x + drawWidth - 16, y + drawHeight - 16);
    }

    /**
     * Draws one frame in layers. The order is: black clear, backdrop (shaken if active),
     * full-screen flash or dark fill, top and bottom panels, sprites with popups and banner, the
     * state's own screen, then the corner hit images. The shake, overlay and corner-flash timers
     * advance here once per paint, so their lengths count painted frames. A RuntimeException is
     * printed and the rest of the frame is skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            Draw.resetClip(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            // shakeTimer counts 1..11. Odd frames draw the backdrop at x -5 and even frames at x
            // 0, and the shake stops after the 11th frame. The backdrop sits at y 35, below the
            // top panel.
            if (this.shakeActive) {
                this.shakeTimer += 1;
                if (this.shakeTimer % 2 == 0) {
                    graphics.drawImage(this.hudImages[0], 0, 35, 0);
                    if (this.effectSprite != null) {
                        this.effectSprite.draw(graphics, 0, 35);
                    }
                } else {
                    graphics.drawImage(this.hudImages[0], -5, 35, 0);
                    if (this.effectSprite != null) {
                        this.effectSprite.draw(graphics, -5, 35);
                    }
                }
                if (this.shakeTimer > 10) {
                    this.shakeTimer = 0;
                    this.shakeActive = false;
                }
            } else {
                this.shakeTimer = 0;
                graphics.drawImage(this.hudImages[0], 0, 35, 0);
                if (this.effectSprite != null) {
                    this.effectSprite.draw(graphics, 0, 35);
                }
            }

            // overlayTimer counts 1..11 and fills on frames not divisible by 3, i.e. 1, 2, 4, 5,
            // 7, 8, 10 and 11. redFlash is applied after blackFlash, so red wins when both are
            // set. With neither flag set, the fill uses whatever colour the context already holds.
            // Both flags clear when the flash ends.
            if (this.overlayActive) {
                this.overlayTimer += 1;
                if (this.overlayTimer % 3 != 0) {
                    if (this.blackFlash) {
                        graphics.setColor(0);
                    }
                    if (this.redFlash) {
                        graphics.setColor(16711680);
                    }
                    graphics.fillRect(0, 0, 320, 240);
                }
                if (this.overlayTimer > 10) {
                    this.overlayTimer = 0;
                    this.overlayActive = false;
                    this.blackFlash = false;
                    this.redFlash = false;
                }
            } else {
                this.overlayTimer = 0;
                if (this.blackFlash) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                }
                if (this.redFlash) {
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 320, 240);
                }
            }

            // States -1, 9 and 11 draw no panels. State 0 draws only the top panel, which leaves
            // the bottom for the status card.
            if (this.state != -1 && this.state != 9 && this.state != 11) {
                if (this.state != 0) {
                    drawPanelBottom(graphics, 0, 181, 320, 59, 16639936);
                }
                drawPanelTop(graphics, 0, 0, 320, 38, 16639936);
            }

            // Sprites are drawn after the panels and before the state screens, so menus and
            // notices cover them.
            drawUnits(graphics);

            switch (this.state) {
                case 0:
                    drawActorSelect(graphics);
                    break;
                case 1:
                    drawCommandWheel(graphics);
                    break;
                case 2:
                    drawOwnAction(graphics);
                    break;
                case 3:
                    drawSkillMenu(graphics);
                    break;
                case 4:
                    drawShop(graphics);
                    break;
                case 5:
                    drawItemMenu(graphics);
                    break;
                case 7:
                    drawUnitBars(graphics);
                    break;
                // During the enemy phase, aiPhase 0 and 1 show the acting foe's HP in the top
                // panel; later steps show only the ally bars.
                case 8:
                    if (this.aiPhase != 0 && this.aiPhase != 1) {
                        drawUnitBars(graphics);
                    } else {
                        drawFoeInfo(graphics, this.actorIndex);
                    }
                    break;
                case 9:
                    drawItemResult(graphics);
                    break;
                case 10:
                    drawDefeat(graphics);
                    break;
                case 11:
                    drawVictory(graphics);
                    break;
                case 13:
                    drawCannotUse(graphics);
                    break;
            }

            // The corner images stay for six frames. The first is drawn at (320, 0) with anchor
            // 24, top-right in Graphics terms, and the other three go through Draw.drawTransformed
            // at the remaining corners.
            if (this.flashActive) {
                Draw.resetClip(graphics);
                graphics.drawImage(this.hitEffectImage, 320, 0, 24);
                Draw.drawTransformed(graphics, this.hitEffectImage, (byte) 2, 0, 0);
                Draw.drawTransformed(graphics, this.hitEffectImage, (byte) 3, 0, 240 - this.hitEffectImage.getHeight());
                Draw.drawTransformed(graphics, this.hitEffectImage, (byte) 1, 320 - this.hitEffectImage.getWidth(), 240 - this.hitEffectImage.getHeight());
                this.flashTimer += 1;
                if (this.flashTimer > 5) {
                    this.flashActive = false;
                    this.flashTimer = 0;
                }
            }
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
    }

    /**
     * Draws allies, foes and pooled effects together in y order, then advances each sprite's
     * damage popup and the skill banner. Both timers advance per painted frame.
     */
    private void drawUnits(Graphics graphics) {
        int total = this.unitCount + this.foeCount;
        if (this.effectSprites != null) {
            total += this.effectCount;
        }
        // One combined array holds allies at 0..unitCount-1, then foes, then effects. orderIndex
        // maps each sorted position back to that combined index, and the popup reset below relies
        // on it to find a sprite's slot.
        BattleSprite[] sprites = new BattleSprite[total];
        int[] orderIndex = new int[total];
        int[] sortKeys = new int[total];

        for (int i = 0; i < total; i++) {
            if (i < this.unitCount) {
                sprites[i] = this.unitSprites[i];
                sortKeys[i] = this.unitSprites[i].y;
                orderIndex[i] = i;
            } else if (i < this.unitCount + this.foeCount) {
                sprites[i] = this.foeSprites[i - this.unitCount];
                sortKeys[i] = this.foeSprites[i - this.unitCount].y;
                orderIndex[i] = i;
            } else {
                sprites[i] = this.effectSprites[i - this.unitCount - this.foeCount];
                sortKeys[i] = this.effectSprites[i - this.unitCount - this.foeCount].y;
                orderIndex[i] = i;
            }
        }

        // sort by y so that sprites lower on screen are drawn last
        for (int i = 0; i < total; i++) {
            for (int j = i + 1; j < total; j++) {
                // Swaps whenever an earlier key is larger, so after pass i, position i holds the
                // smallest remaining y. The index moves with its key, and equal y values keep no
                // guaranteed order.
                if (sortKeys[i] > sortKeys[j]) {
                    int key = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = key;
                    int index = orderIndex[i];
                    orderIndex[i] = orderIndex[j];
                    orderIndex[j] = index;
                }
            }
        }

        for (int i = 0; i < total; i++) {
            if (sprites[orderIndex[i]] != null) {
                if (sprites[orderIndex[i]].visible) {
                    sprites[orderIndex[i]].draw(graphics, 0, 0);
                }
                // Popup bounce. x drifts 2 px right per frame while the phases move y. The phase
                // tests are separate ifs, so a frame that reaches a turning point already takes
                // the first step back. The drawn heights run 5, 10, 15, 15, 10, 5, 5, 10, 10, 5, 0
                // over 11 frames, then the popup ends.
                if (sprites[orderIndex[i]].showingDamage) {
                    sprites[orderIndex[i]].popupX += 2;
                    if (sprites[orderIndex[i]].popupPhase == 0) {
                        sprites[orderIndex[i]].popupY += 5;
                        if (sprites[orderIndex[i]].popupY >= 20) {
                            sprites[orderIndex[i]].popupPhase += 1;
                        }
                    }

                    if (sprites[orderIndex[i]].popupPhase == 1) {
                        sprites[orderIndex[i]].popupY -= 5;
                        if (sprites[orderIndex[i]].popupY <= 0) {
                            sprites[orderIndex[i]].popupPhase += 1;
                        }
                    }

                    if (sprites[orderIndex[i]].popupPhase == 2) {
                        sprites[orderIndex[i]].popupY += 5;
                        if (sprites[orderIndex[i]].popupY >= 15) {
                            sprites[orderIndex[i]].popupPhase += 1;
                        }
                    }

                    if (sprites[orderIndex[i]].popupPhase == 3) {
                        sprites[orderIndex[i]].popupY -= 5;
                        if (sprites[orderIndex[i]].popupY <= 0) {
                            sprites[orderIndex[i]].popupPhase += 1;
                        }
                    }

                    if (sprites[orderIndex[i]].kind == 0) {
                    }

                    // Text is drawn 50 px above the sprite's y and 20 px left of x + popupX. Its
                    // style comes from the scene-wide hitResult.
                    drawDamageText(graphics, this.hitResult, sprites[orderIndex[i]].damage, sprites[orderIndex[i]].x + sprites[orderIndex[i]].popupX, sprites[orderIndex[i]].y - 50 - sprites[orderIndex[i]].popupY);
                    // When the popup ends, a sprite without poison snaps back to its slot x, which
                    // undoes the 5 px knockback. An ally snaps back only while in pose 0; a foe
                    // always does. Foes subtract unitCount to turn the combined index into a foe
                    // index.
                    if (sprites[orderIndex[i]].popupPhase == 4) {
                        sprites[orderIndex[i]].popupPhase = 0;
                        sprites[orderIndex[i]].popupX = 0;
                        sprites[orderIndex[i]].popupY = 0;
                        sprites[orderIndex[i]].showingDamage = false;
                        if (sprites[orderIndex[i]].poisonTurns <= 0) {
                            if (sprites[orderIndex[i]].kind == 0) {
                                if (sprites[orderIndex[i]].action == 0) {
                                    sprites[orderIndex[i]].x = this.unitPositions[orderIndex[i]][0];
                                }
                            } else if (sprites[orderIndex[i]].kind == 1) {
                                sprites[orderIndex[i]].x = this.foePositions[orderIndex[i] - this.unitCount][0];
                            }
                        }
                    }
                } else {
                    sprites[orderIndex[i]].popupX = 0;
                    sprites[orderIndex[i]].popupY = 0;
                }
            }
        }

        // Banner timing by bannerTimer. Frames 1 to 5 grow a bar around y 123 until it is 40 px
        // high at y 103. Frames 6 to 9 slide the portrait in from x 300 to x 240. From frame 10
        // the name appears one character per frame, up to 10 characters by frame 20, and frame 21
        // ends the banner.
        if (this.bannerActive) {
            this.bannerTimer += 1;
            if (this.bannerTimer > 20) {
                this.bannerActive = false;
                this.bannerTimer = 0;
            }

            if (this.bannerTimer <= 5) {
                graphics.setColor(0);
                graphics.fillRect(-1, 123 - 40 * this.bannerTimer / 10, 322, 40 * this.bannerTimer / 5);
                graphics.setColor(16711680);
                graphics.drawRect(0, 123 - 40 * this.bannerTimer / 10, 320, 40 * this.bannerTimer / 5);
            } else if (this.bannerTimer >= 5 && this.bannerTimer < 10) {
                Draw.drawBanner(graphics, this.bannerImages, 0, 103, 320, 40, 0);
                Draw.resetClip(graphics);
                graphics.drawImage(this.portraitImages[this.unitIds[this.bannerUnit]], 320 - 100 * (this.bannerTimer - 5) / 5, 104, 0);
            } else if (this.bannerTimer >= 10) {
                Draw.drawBanner(graphics, this.bannerImages, 0, 103, 320, 40, 0);
                Draw.resetClip(graphics);
                graphics.setColor(16763904);
                String shown = "";
                // Rebuilds the visible prefix each frame: bannerTimer - 10 characters, capped at
                // the text length.
                for (int i = 0; i < this.bannerTimer - 10 && i < this.bannerText.length(); i++) {
                    shown = new StringBuffer().append(shown).append(this.bannerText.charAt(i)).toString();
                }
                graphics.drawString(shown, 30, 108, 0);
                graphics.drawImage(this.portraitImages[this.unitIds[this.bannerUnit]], 220, 104, 0);
            }
        }
    }

    /**
     * Waits out the defeat state. On the 31st call it resets the counter, sets timeoutFired and
     * switches GameCanvas.screenState to 47.
     */
    private void tickTimeout() {
        this.ticksWaiting += 1;
        if (this.ticksWaiting > 30) {
            this.ticksWaiting = 0;
            this.timeoutFired = true;
            GameCanvas.screenState = 47;
        }
    }

    /**
     * Bottom card for one ally: head image, name from the four-row strip hudImages[18] (row =
     * unitIds value, each row a quarter of the image height), level, and HP, MP and rage bars.
     * Each bar draws row 0 of hudImages[11] as background, then a cropped fill from row 1, 2 or 3
     * that is imageWidth * current / max wide. A 60 px strip with 45 of 90 HP fills 30 px.
     */
    private void drawStatusCard(Graphics graphics, int unitIndex) {
        Draw.resetClip(graphics);
        // Anchor 36 (bottom-left) pins the card back to the screen's bottom-left corner; anchor 40
        // pins the head bottom-right at (315, 236).
        graphics.drawImage(this.hudImages[2], 0, 240, 36);
        graphics.drawImage(this.headImages[this.unitIds[unitIndex]], 315, 236, 40);
        Draw.drawImageRegion(graphics, this.hudImages[18], 160, 5, 0, (this.unitIds[unitIndex] * this.hudImages[18].getHeight()) / 4, this.hudImages[18].getWidth(), this.hudImages[18].getHeight() / 4, 17);
        Draw.resetClip(graphics);
        Draw.drawImageRegion(graphics, this.hudImages[18], 50, 186, 0, (this.unitIds[unitIndex] * this.hudImages[18].getHeight()) / 4, this.hudImages[18].getWidth(), this.hudImages[18].getHeight() / 4, 20);
        graphics.drawImage(this.hudImages[7], 99, 186, 20);
        Draw.drawImageText(graphics, new StringBuffer().append("").append(this.battleData.getLevel(this.unitIds[unitIndex])).toString(), this.hudImages[1], 117, 186, 20);
        Draw.drawImageRegion(graphics, this.hudImages[11], 77, 212, 0, 0, this.hudImages[11].getWidth(), this.hudImages[11].getHeight() / 4, 36);
        Draw.drawImageRegion(graphics, this.hudImages[11], 77, 212, 0,
                this.hudImages[11].getHeight() / 4, (this.hudImages[11].getWidth() * this.battleData.getHp(this.unitIds[unitIndex])) / this.battleData.getMaxHp(this.unitIds[unitIndex]), this.hudImages[11].getHeight() / 4, 36);
        // The current value is drawn with anchor 24 and the maximum with anchor 20 at the same x
        // 126, so the two pieces meet there and read as "current/max".
        Draw.drawImageText(graphics, new StringBuffer().append(this.battleData.getHp(this.unitIds[unitIndex])).append("/").toString(), this.hudImages[6], 126, 212 - this.hudImages[11].getHeight() / 4, 24);
        Draw.drawImageText(graphics, new StringBuffer().append("").append(this.battleData.getMaxHp(this.unitIds[unitIndex])).toString(), this.hudImages[6], 126, 212 - this.hudImages[11].getHeight() / 4, 20);
        Draw.drawImageRegion(graphics, this.hudImages[11], 77, 221, 0, 0, this.hudImages[11].getWidth(), this.hudImages[11].getHeight() / 4, 36);
        Draw.drawImageRegion(graphics, this.hudImages[11], 77, 221, 0,
                (this.hudImages[11].getHeight() * 2) / 4, (this.hudImages[11].getWidth() * this.battleData.getMp(this.unitIds[unitIndex])) / this.battleData.getMaxMp(this.unitIds[unitIndex]), this.hudImages[11].getHeight() / 4, 36);
        Draw.drawImageText(graphics, new StringBuffer().append(this.battleData.getMp(this.unitIds[unitIndex])).append("/").toString(), this.hudImages[6], 126, 221 - this.hudImages[11].getHeight() / 4, 24);
        Draw.drawImageText(graphics, new StringBuffer().append("").append(this.battleData.getMaxMp(this.unitIds[unitIndex])).toString(), this.hudImages[6], 126, 221 - this.hudImages[11].getHeight() / 4, 20);
        Draw.drawImageRegion(graphics, this.hudImages[11], 77, 231, 0, 0, this.hudImages[11].getWidth(), this.hudImages[11].getHeight() / 4, 36);
        // Rage uses BattleData.maxRage() as its maximum for both the bar and the number.
        Draw.drawImageRegion(graphics, this.hudImages[11], 77, 231, 0,
                (this.hudImages[11].getHeight() * 3) / 4, (this.hudImages[11].getWidth() * this.battleData.getRage(this.unitIds[unitIndex])) / BattleData.maxRage(), this.hudImages[11].getHeight() / 4, 36);
        Draw.drawImageText(graphics, new StringBuffer().append(this.battleData.getRage(this.unitIds[unitIndex])).append("/").toString(), this.hudImages[6], 126, 231 - this.hudImages[11].getHeight() / 4, 24);
        Draw.drawImageText(graphics, new StringBuffer().append("").append(BattleData.maxRage()).toString(), this.hudImages[6], 126, 231 - this.hudImages[11].getHeight() / 4, 20);
    }

    /**
     * Top-panel line for one foe: its name with level and 级 ("level"), and an HP bar from row 1 of
     * hudImages[11] with the numbers centred over it. The ally bars are drawn below afterwards.
     */
    private void drawFoeInfo(Graphics graphics, int foeIndex) {
        Draw.resetClip(graphics);
        graphics.setColor(0);
        graphics.drawString(new StringBuffer().append(this.battlers[foeIndex].name).append(" ").append(this.battlers[foeIndex].level).append("级").toString(), 9, 8, 20);
        Draw.drawImageRegion(graphics, this.hudImages[11], 141, 15, 0, 0,
                this.hudImages[11].getWidth(), this.hudImages[11].getHeight() / 4, 20);
        Draw.drawImageRegion(graphics, this.hudImages[11], 141, 15, 0, this.hudImages[11].getHeight() / 4,
                (this.hudImages[11].getWidth() * this.battlers[foeIndex].hp) / this.battlers[foeIndex].maxHp,
                this.hudImages[11].getHeight() / 4, 20);
        Draw.drawImageText(graphics, new StringBuffer().append(this.battlers[foeIndex].hp).append("/").toString(), this.hudImages[6], 141 + (this.hudImages[11].getWidth() >> 1), 7, 24);
        Draw.drawImageText(graphics, new StringBuffer().append("").append(this.battlers[foeIndex].maxHp).toString(), this.hudImages[6], 141 + (this.hudImages[11].getWidth() >> 1), 7, 20);
        drawUnitBars(graphics);
    }

    /**
     * Compact bars for every ally, in columns 85 px apart starting at x 50 (50, 135, 220). Each
     * shows the name, HP and MP numbers and 39 px bars. 120 of 200 HP fills 39 * 120 / 200 = 23
     * px.
     */
    private void drawUnitBars(Graphics graphics) {
        Draw.resetClip(graphics);
        for (int i = 0; i < this.unitCount; i++) {
            Draw.drawImageRegion(graphics, this.hudImages[18], 50 + 85 * i, 190, 0,
                    (this.unitIds[i] * this.hudImages[18].getHeight()) / 4, this.hudImages[18].getWidth(), this.hudImages[18].getHeight() / 4, 20);
            Draw.drawImageText(graphics, new StringBuffer().append(this.battleData.getHp(this.unitIds[i])).append("/").toString(), this.hudImages[6], 50 + 85 * i + 20, 205, 24);
            Draw.drawImageText(graphics, new StringBuffer().append("").append(this.battleData.getMaxHp(this.unitIds[i])).toString(), this.hudImages[6], 50 + 85 * i + 20, 205, 20);
            graphics.setColor(0);
            graphics.drawRect(50 + 85 * i, 212, 40, 4);
            graphics.setColor(16711680);
            graphics.fillRect(50 + 85 * i + 1, 213, (39 * this.battleData.getHp(this.unitIds[i])) / this.battleData.getMaxHp(this.unitIds[i]), 3);
            Draw.drawImageText(graphics, new StringBuffer().append(this.battleData.getMp(this.unitIds[i])).append("/").toString(), this.hudImages[6], 50 + 85 * i + 20, 220, 24);
            Draw.drawImageText(graphics, new StringBuffer().append("").append(this.battleData.getMaxMp(this.unitIds[i])).toString(), this.hudImages[6], 50 + 85 * i + 20, 220, 20);
            graphics.setColor(0);
            graphics.drawRect(50 + 85 * i, 227, 40, 4);
            graphics.setColor(255);
            graphics.fillRect(50 + 85 * i + 1, 228, (39 * this.battleData.getMp(this.unitIds[i])) / this.battleData.getMaxMp(this.unitIds[i]), 3);
        }
    }

    /**
     * Notice for state 13; the text reads "cannot use".
     */
    private void drawCannotUse(Graphics graphics) {
        Draw.resetClip(graphics);
        Draw.drawFrame(graphics, this.panelImages, 40, 105, 240, 35, 16639936);
        graphics.setColor(4466728);
        graphics.drawString("不能使用", 160, 110, 17);
    }

    /**
     * Points at the chosen ally with the ally pointer and shows its status card.
     */
    private void drawActorSelect(Graphics graphics) {
        Draw.resetClip(graphics);
        this.cursorSprite.setAction(1);
        this.cursorSprite.draw(graphics, this.unitPositions[this.cursor][0], this.unitPositions[this.cursor][1]);
        drawStatusCard(graphics, this.cursor);
    }

    /**
     * Has two modes. While slideActive, two lines open out from x 160 by 53 px per frame (0, 53,
     * 106, 159, 212), then a translucent band grows 5 px on each side of y 80 until slideY reaches
     * 15, which ends the slide. Afterwards the band sits at y 65..95 with a row of dim icons
     * scrolled by menuIndex, and the bright icon and its label sit at x 127.
     */
    private void drawCommandWheel(Graphics graphics) {
        Draw.resetClip(graphics);
        drawStatusCard(graphics, this.cursor);
        Draw.resetClip(graphics);
        if (this.slideActive) {
            if (this.slideX < 160) {
                this.slideX += 53;
            } else {
                GameCanvas.fillAlpha = 150;
                GameCanvas.fillTranslucent(graphics, 0, 0, 80 - this.slideY, 320, this.slideY * 2);
                this.slideY += 5;
                if (this.slideY >= 15) {
                    this.slideActive = false;
                    this.slideX = 0;
                    this.slideY = 0;
                }
            }
            graphics.setColor(9865842);
            graphics.drawLine(160 - this.slideX, 80 - this.slideY, 160 + this.slideX, 80 - this.slideY);
            graphics.drawLine(160 - this.slideX, 80 + this.slideY, 160 + this.slideX, 80 + this.slideY);
        } else {
            GameCanvas.fillAlpha = 150;
            GameCanvas.fillTranslucent(graphics, 0, 0, 65, 320, 30);
            graphics.setColor(9865842);
            graphics.drawLine(0, 65, 320, 65);
            graphics.drawLine(0, 95, 320, 95);
            graphics.setClip(20, 0, 275, 240);
            // Three copies of the six icons, shifted by -6, 0 and +6 slots, keep the clipped row
            // filled for any menuIndex from -5 to 5. Icon i lands at 35 + 46 * (i + menuIndex),
            // with 46 px per slot and anchor 3 centring it.
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(this.commandIconsDim[i], 46 * i + 35 + 46 * this.menuIndex, 80, 3);
            }
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(this.commandIconsDim[i], 46 * (i + 6) + 35 + 46 * this.menuIndex, 80, 3);
            }
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(this.commandIconsDim[i], 46 * (i - 6) + 35 + 46 * this.menuIndex, 80, 3);
            }
            // A negative menuIndex counts back from the end: -1 uses cursorMap[5].
            if (this.menuIndex >= 0) {
                graphics.drawImage(this.commandIcons[this.cursorMap[this.menuIndex]], 127, 80 + this.slideY, 3);
            } else {
                graphics.drawImage(this.commandIcons[this.cursorMap[6 + this.menuIndex]], 127, 80 + this.slideY, 3);
            }
            // For two frames after each turn of the wheel (updateCommandWheel resets slideFrame),
            // the alternate label is drawn.
            if (this.slideFrame < 2) {
                this.slideFrame += 1;
                if (this.menuIndex >= 0) {
                    graphics.drawImage(this.commandLabelsAlt[this.cursorMap[this.menuIndex]], 127, 125, 3);
                } else {
                    graphics.drawImage(this.commandLabelsAlt[this.cursorMap[6 + this.menuIndex]], 127, 125, 3);
                }
            } else if (this.menuIndex >= 0) {
                graphics.drawImage(this.commandLabels[this.cursorMap[this.menuIndex]], 127, 125, 3);
            } else {
                graphics.drawImage(this.commandLabels[this.cursorMap[6 + this.menuIndex]], 127, 125, 3);
            }
            // Bobbing: slideX acts as a direction flag. slideY steps down to -2, flips, climbs to
            // 2 and flips again, so the icon at 80 + slideY moves between y 78 and 82.
            if (this.slideX == 0) {
                this.slideY -= 1;
                if (this.slideY < -1) {
                    this.slideX = 1;
                }
            } else {
                this.slideY += 1;
                if (this.slideY > 1) {
                    this.slideX = 0;
                }
            }
        }
    }

    /**
     * State 2 overlay. While a target is chosen (menuIndex 0), the pointer marks the chosen foe
     * and that foe's info shows. During the attack (menuIndex 1) only the ally bars show.
     */
    private void drawOwnAction(Graphics graphics) {
        Draw.resetClip(graphics);
        if (this.menuIndex == 0) {
            this.cursorSprite.setAction(0);
            this.cursorSprite.draw(graphics, this.foePositions[this.targetIndex][0], this.foePositions[this.targetIndex][1]);
            drawFoeInfo(graphics, this.targetIndex);
        } else if (this.menuIndex == 1) {
            drawUnitBars(graphics);
        }
    }

    /**
     * Draws the popup text 20 px left of x, by type. 0 draws "-n" in hudImages[15], 1 draws the
     * fixed hudImages[16] image with no number, 2 draws "-n" in hudImages[17], and 3 draws "+n" in
     * hudImages[15]. Any other type draws nothing.
     */
    private void drawDamageText(Graphics graphics, int type, int value, int x, int y) {
        Draw.resetClip(graphics);
        int textX = x - 20;
        if (type == 0) {
            Draw.drawImageText(graphics, new StringBuffer().append("-").append(value).toString(), this.hudImages[15], textX, y, 20);
        } else if (type == 1) {
            graphics.drawImage(this.hudImages[16], textX, y, 0);
        } else if (type == 2) {
            Draw.drawImageText(graphics, new StringBuffer().append("-").append(value).toString(), this.hudImages[17], textX, y, 20);
        } else if (type == 3) {
            Draw.drawImageText(graphics, new StringBuffer().append("+").append(value).toString(), this.hudImages[15], textX, y, 20);
        }
    }

    /**
     * Reward panel of state 11. Its x is screenSlide - 240, so it enters from the left. At
     * screenSlide 320 the 160 px panel sits at x 80, centred, and at 640 it has left at x 400. The
     * lines for battle won, experience gained and gold gained appear only once victoryShown is
     * set.
     */
    private void drawVictory(Graphics graphics) {
        int offsetX = -240 + this.screenSlide;
        if (this.resultShown) {
            Draw.resetClip(graphics);
            Draw.drawFrame(graphics, this.panelImages, offsetX, 100, 160, 74, 16639936);
            if (this.victoryShown) {
                graphics.setColor(4466728);
                graphics.drawString("战斗胜利", 160, 104, 17);
                graphics.drawString(new StringBuffer().append("获得").append(this.expGained).append("经验").toString(), 160, 126, 17);
                graphics.drawString(new StringBuffer().append("获得").append(this.goldReward).append("金钱").toString(), 160, 148, 17);
            }
        }
    }

    /**
     * Fixed notice for state 10; the text reads "battle lost".
     */
    private void drawDefeat(Graphics graphics) {
        Draw.resetClip(graphics);
        Draw.drawFrame(graphics, this.panelImages, 80, 40, 160, 30, 16639936);
        graphics.setColor(4466728);
        graphics.drawString("战斗失败", 160, 44, 17);
    }

    /**
     * State 9 pages. menuIndex 0 lists the drops under a "items obtained" heading, and menuIndex 1
     * shows one level-up. The drop frame grows 22 px per row from 52 px, so three rows give 118
     * px. With no drops, a single "none" line is drawn.
     */
    private void drawItemResult(Graphics graphics) {
        switch (this.menuIndex) {
            case 0:
                int offsetX = -240 + this.screenSlide;
                int boxHeight = 52 + this.lootCount * 22;
                Draw.drawFrame(graphics, this.panelImages, offsetX, 80, 160, boxHeight, 16639936);
                if (this.victoryShown) {
                    graphics.setColor(4466728);
                    graphics.drawString("获得物品", 160, 84, 17);
                    graphics.drawLine(offsetX + 12, 107, offsetX + 160 - 12, 107);
                    if (this.lootCount == 0) {
                        graphics.drawString("无", 160, 108, 17);
                        return;
                    }
                    for (int lootIndex = 0; lootIndex < this.lootCount; lootIndex++) {
                        // ItemEntry is built only to read the item's name. Item 15 uses a fixed
                        // label instead.
                        ItemEntry itemEntry = new ItemEntry(this.lootList[lootIndex][0], 0);
                        graphics.setColor(116001);
                        if (this.lootList[lootIndex][0] == 15) {
                            graphics.drawString(new StringBuffer().append("血晶石x").append(this.lootList[lootIndex][1]).toString(), 160, 108 + 22 * lootIndex, 17);
                        } else {
                            graphics.drawString(new StringBuffer().append("").append(itemEntry.name).append("x").append(this.lootList[lootIndex][1]).toString(), 160, 108 + 22 * lootIndex, 17);
                        }
                    }
                }
                break;
            case 1:
                drawLevelUpPanel(graphics, this.expIndex, 160);
                break;
        }
    }

    /**
     * Level-up page for levelUpList[listIndex]. It shows the name, the old level (the sprite's
     * startLevel) to the new one, and stat gains as levels gained times the character's statGrowth
     * columns 13, 15, 16 and 14, labelled attack, life, qi and defense. At screenSlide 320 the
     * panel sits at (320 - 160) / 2 - 320 + 320 = 80.
     */
    private void drawLevelUpPanel(Graphics graphics, int listIndex, int panelWidth) {
        int panelX = (320 - panelWidth) / 2 - 320 + this.screenSlide;
        Draw.drawFrame(graphics, this.panelImages, panelX, 40, panelWidth, 162, 16639936);
        if (this.victoryShown) {
            graphics.setColor(4466728);
            graphics.drawString(new StringBuffer().append(this.battleData.charNames[this.unitIds[this.levelUpList[listIndex][0]]]).append("升级").toString(), 160, 44, 17);
            graphics.setColor(116001);
            graphics.drawString(new StringBuffer().append(this.unitSprites[this.levelUpList[listIndex][0]].startLevel).append("级->").append(this.battleData.getLevel(this.unitIds[this.levelUpList[listIndex][0]])).append("级").toString(), 160, 66, 17);
            int statGain = this.battleData.getLevel(this.unitIds[this.levelUpList[listIndex][0]]) - this.unitSprites[this.levelUpList[listIndex][0]].startLevel;
            Draw.drawText(graphics, new StringBuffer().append("攻击+").append(statGain * this.battleData.statGrowth[this.unitIds[this.levelUpList[listIndex][0]]][13]).toString(), 160, 88, 7546642, 16777215, 17);
            Draw.drawText(graphics, new StringBuffer().append("生命+").append(statGain * this.battleData.statGrowth[this.unitIds[this.levelUpList[listIndex][0]]][15]).toString(), 160, 110, 7546642, 16777215, 17);
            Draw.drawText(graphics, new StringBuffer().append("真气+").append(statGain * this.battleData.statGrowth[this.unitIds[this.levelUpList[listIndex][0]]][16]).toString(), 160, 132, 7546642, 16777215, 17);
            Draw.drawText(graphics, new StringBuffer().append("防御+").append(statGain * this.battleData.statGrowth[this.unitIds[this.levelUpList[listIndex][0]]][14]).toString(), 160, 154, 7546642, 16777215, 17);
            // Column 1 holds the code from getNewSkill: 0 draws "learned <skill>" and 1 draws
            // "<skill> level raised". Column 2 is the skill slot, read together with the skill's
            // current level.
            if (this.levelUpList[listIndex][1] == 0) {
                SkillEntry skillEntry = new SkillEntry(BattleData.skillIds[this.unitIds[this.levelUpList[listIndex][0]]][this.levelUpList[listIndex][2]], this.battleData.skillLevels[this.unitIds[this.levelUpList[listIndex][0]]][this.levelUpList[listIndex][2]]);
                graphics.setColor(4466728);
                graphics.drawString(new StringBuffer().append("习得").append(skillEntry.name).toString(), 160, 176, 17);
            } else if (this.levelUpList[listIndex][1] == 1) {
                SkillEntry skillEntry = new SkillEntry(BattleData.skillIds[this.unitIds[this.levelUpList[listIndex][0]]][this.levelUpList[listIndex][2]], this.battleData.skillLevels[this.unitIds[this.levelUpList[listIndex][0]]][this.levelUpList[listIndex][2]]);
                graphics.setColor(4466728);
                graphics.drawString(new StringBuffer().append(skillEntry.name).append("等级提升").toString(), 160, 176, 17);
            }
        }
    }

    /**
     * State 4 screens, chosen by menuState. 0 shows three rows from scrollOffset at y 70, 100 and
     * 130 (60 + 10 * (i + 1) + 20 * i), with the highlighted row redrawn over a fill, then its
     * price and description. 1 is the quantity picker with the total price and current gold. 2 is
     * the result notice. The list always draws three rows, so itemEntries[0] needs at least three
     * entries.
     */
    private void drawShop(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawString("战斗商店", 30, 8, 20);
        switch (this.menuState) {
            case 0:
                Draw.resetClip(graphics);
                graphics.setColor(16639936);
                graphics.fillRect(40, 60, 240, 123);
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(6045739);
                    graphics.drawString(this.shopList.itemEntries[0][i + this.scrollOffset].name, 160, 60 + 10 * (i + 1) + 20 * i, 17);
                }

                graphics.setColor(16639936);
                // The highlight box starts 3 px above its row's text, e.g. y 97 for row 1.
                graphics.fillRect(40, 60 + 10 * (this.menuIndex + 1) + 20 * this.menuIndex - 3, 240, 25);
                graphics.setColor(116001);
                graphics.drawString(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].name, 160, 60 + 10 * (this.menuIndex + 1) + 20 * this.menuIndex, 17);
                graphics.setColor(13534542);
                graphics.fillRect(40, 157, 240, 25);
                graphics.setColor(787094);
                graphics.drawString(new StringBuffer().append(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].price).append(" 两").toString(), 160, 160, 17);
                graphics.setClip(23, 190, 194, 50);
                // A description wider than 180 px (length * charWidth) scrolls by 1 px per frame
                // at x 20 - textScroll. It restarts at -290 (x 310) once textScroll passes (length
                // - 4) * charWidth. Twenty characters of 12 px are 240 px wide and restart after
                // 192.
                if (this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                    this.textScroll += 1;
                    if (this.textScroll > (this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                        this.textScroll = -290;
                    }
                    graphics.setColor(0);
                    graphics.drawString(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].description, 20 - this.textScroll, 210, 20);
                } else {
                    graphics.setColor(0);
                    graphics.drawString(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].description, 160, 210, 17);
                }

                // Restores the full clip before the frame is drawn over the list.
                graphics.setClip(0, 0, 320, 240);
                Draw.drawFrame(graphics, this.panelImages, 40, 60, 240, 123);
                break;
            case 1:
                Draw.resetClip(graphics);
                graphics.setColor(16639936);
                graphics.fillRect(40, 45, 240, 153);
                graphics.setColor(6045739);
                graphics.drawString(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].name, 160, 55, 17);
                graphics.setColor(16639936);
                graphics.fillRect(40, 82, 240, 25);
                graphics.setColor(4466728);
                // The quantity line reads "<n>个" (pieces), the total line multiplies price by
                // quantity, and the gold line shows battleData.gold.
                graphics.drawString(new StringBuffer().append(this.quantity).append("个").toString(), 160, 85, 17);
                graphics.setColor(6045739);
                graphics.drawString(new StringBuffer().append("总价：").append(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].price * this.quantity).append("两").toString(), 160, 115, 17);
                graphics.setColor(6045739);
                graphics.drawString(new StringBuffer().append("金钱：").append(this.battleData.gold).append("两").toString(), 160, 145, 17);
                graphics.drawString("确定", 49, 175, 20);
                graphics.drawString("取消", 271, 175, 24);
                graphics.setColor(0);
                graphics.drawString(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].description, 160, 210, 17);
                Draw.drawFrame(graphics, this.panelImages, 40, 45, 240, 153);
                break;
            case 2:
                Draw.resetClip(graphics);
                Draw.drawFrame(graphics, this.panelImages, 40, 105, 240, 35, 16639936);
                graphics.setColor(4466728);
                // shopResult texts: 0 "purchase succeeded", 1 "not enough money", 2 "over the
                // maximum carried".
                if (this.shopResult == 0) {
                    graphics.drawString("购买成功", 160, 110, 17);
                } else if (this.shopResult == 1) {
                    graphics.drawString("金钱不够", 160, 110, 17);
                } else if (this.shopResult == 2) {
                    graphics.drawString("超过最大携带数量", 160, 110, 17);
                }
        }
    }

    /**
     * State 5 screens, chosen by menuState. 0 is the inventory list headed "use medicine", 1 the
     * target pointer, 4 the "escape succeeded" notice and 5 the "cannot use" notice. A null items
     * array shows an empty frame.
     */
    private void drawItemMenu(Graphics graphics) {
        Draw.resetClip(graphics);
        switch (this.menuState) {
            case 0:
                graphics.setColor(0);
                graphics.drawString("使用药品", 30, 8, 20);

                Draw.resetClip(graphics);
                graphics.setColor(16639936);
                graphics.fillRect(40, 60, 240, 123);
                if (this.battleData.inventory.items != null) {
                    // With three or fewer items the names are drawn from index 0. updateItemMenu
                    // never scrolls such a list, so scrollOffset stays 0 there and the highlight
                    // still matches.
                    if (this.battleData.inventory.items.length <= 3) {
                        for (int i = 0; i < this.battleData.inventory.items.length; i++) {
                            graphics.setColor(6045739);
                            graphics.drawString(this.battleData.inventory.items[i].name, 160, 70 + 30 * i, 17);
                        }

                        graphics.setColor(16639936);
                        // The highlight sits 3 px above row menuIndex (y 67, 97 or 127), and the
                        // count box is drawn at y 152.
                        graphics.fillRect(40, 70 + 30 * this.menuIndex - 3, 240, 30);
                        graphics.setColor(116001);
                        graphics.drawString(this.battleData.inventory.items[this.menuIndex + this.scrollOffset].name, 160, 70 + 30 * this.menuIndex, 17);
                        graphics.setColor(13534542);
                        graphics.fillRect(40, 152, 240, 30);
                        graphics.setColor(787094);
                        graphics.drawString(new StringBuffer().append(this.battleData.inventory.items[this.menuIndex + this.scrollOffset].count).append("个").toString(), 160, 155, 17);
                        graphics.setClip(23, 190, 194, 50);
                        if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                            this.textScroll += 1;
                            if (this.textScroll > (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                                this.textScroll = -290;
                            }
                            graphics.setColor(0);
                            graphics.drawString(this.battleData.inventory.items[this.menuIndex + this.scrollOffset].description, 20 - this.textScroll, 210, 20);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(this.battleData.inventory.items[this.menuIndex + this.scrollOffset].description, 160, 210, 17);
                        }

                        graphics.setClip(0, 0, 320, 240);
                    } else {
                        for (int i = 0; i < 3; i++) {
                            graphics.setColor(6045739);
                            graphics.drawString(this.battleData.inventory.items[i + this.scrollOffset].name, 160, 70 + 30 * i, 17);
                        }

                        graphics.setColor(16639936);
                        graphics.fillRect(40, 70 + 30 * this.menuIndex - 3, 240, 30);
                        graphics.setColor(116001);
                        graphics.drawString(this.battleData.inventory.items[this.menuIndex + this.scrollOffset].name, 160, 70 + 30 * this.menuIndex, 17);
                        graphics.setColor(13534542);
                        graphics.fillRect(40, 152, 240, 30);
                        graphics.setColor(787094);
                        graphics.drawString(new StringBuffer().append(this.battleData.inventory.items[this.menuIndex + this.scrollOffset].count).append("个").toString(), 160, 155, 17);
                        graphics.setClip(23, 190, 194, 50);
                        if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                            this.textScroll += 1;
                            if (this.textScroll > (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                                this.textScroll = -290;
                            }
                            graphics.setColor(0);
                            graphics.drawString(this.battleData.inventory.items[this.menuIndex + this.scrollOffset].description, 20 - this.textScroll, 210, 20);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(this.battleData.inventory.items[this.menuIndex + this.scrollOffset].description, 160, 210, 17);
                        }

                        graphics.setClip(0, 0, 320, 240);
                    }
                }
                Draw.drawFrame(graphics, this.panelImages, 40, 60, 240, 123);
                break;
            case 1:
                // Scope 0 targets one ally, shown with the pointer and a full status card. Any
                // other scope marks every ally and shows the compact bars.
                if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].scope == 0) {
                    this.cursorSprite.setAction(1);
                    this.cursorSprite.draw(graphics, this.unitPositions[this.targetIndex][0], this.unitPositions[this.targetIndex][1]);
                    drawStatusCard(graphics, this.targetIndex);
                } else {
                    for (int i = 0; i < this.unitCount; i++) {
                        this.cursorSprite.setAction(1);
                        this.cursorSprite.draw(graphics, this.unitPositions[i][0], this.unitPositions[i][1]);
                    }
                    drawUnitBars(graphics);
                }
                break;
            case 4:
                Draw.resetClip(graphics);
                Draw.drawFrame(graphics, this.panelImages, 40, 105, 240, 33, 16639936);
                graphics.setColor(4466728);
                graphics.drawString("逃跑成功", 160, 110, 17);
                break;
            case 5:
                Draw.resetClip(graphics);
                Draw.drawFrame(graphics, this.panelImages, 40, 105, 240, 35, 16639936);
                graphics.setColor(4466728);
                graphics.drawString("不能使用", 160, 110, 17);
        }
    }

    /**
     * State 3 screens. 0 is the acting ally's skill list under "use skill", and it also refreshes
     * skillCount. 1 shows pointers on foe targets and 2 pointers on ally targets. 3 and 4 are the
     * "not enough qi" and "not enough rage" notices. Pointers show only while subState is 0, i.e.
     * while targets are being chosen.
     */
    private void drawSkillMenu(Graphics graphics) {
        Draw.resetClip(graphics);
        switch (this.menuState) {
            case 0:
                graphics.setColor(0);
                graphics.drawString("使用技能", 30, 8, 20);
                Draw.resetClip(graphics);
                graphics.setColor(16639936);
                graphics.fillRect(40, 60, 240, 123);
                this.skillCount = this.battleData.skills[this.unitIds[this.cursor]].length;
                if (this.skillCount != 0) {
                    if (this.skillCount <= 3) {
                        for (int i = 0; i < this.skillCount; i++) {
                            graphics.setColor(6045739);
                            graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][i].name, 160, 70 + 30 * i, 17);
                        }

                        graphics.setColor(16639936);
                        graphics.fillRect(40, 70 + 30 * this.menuIndex - 3, 240, 25);
                        graphics.setColor(116001);
                        graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].name, 160, 70 + 30 * this.menuIndex, 17);
                        graphics.setColor(13534542);
                        graphics.fillRect(40, 157, 240, 25);
                        graphics.setColor(787094);
                        // costText is drawn in the box at y 157, where the item list shows counts.
                        graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].costText, 160, 160, 17);
                        graphics.setClip(23, 190, 194, 50);
                        if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                            this.textScroll += 1;
                            if (this.textScroll > (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                                this.textScroll = -290;
                            }
                            graphics.setColor(0);
                            graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].description, 20 - this.textScroll, 210, 20);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].description, 160, 210, 17);
                        }

                        graphics.setClip(0, 0, 320, 240);
                    } else {
                        for (int i = 0; i < 3; i++) {
                            graphics.setColor(6045739);
                            graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][i + this.scrollOffset].name, 160, 70 + 30 * i, 17);
                        }

                        graphics.setColor(16639936);
                        graphics.fillRect(40, 70 + 30 * this.menuIndex - 3, 240, 25);
                        graphics.setColor(116001);
                        graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].name, 160, 70 + 30 * this.menuIndex, 17);
                        graphics.setColor(13534542);
                        graphics.fillRect(40, 157, 240, 25);
                        graphics.setColor(787094);
                        graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].costText, 160, 160, 17);
                        graphics.setClip(23, 190, 194, 50);
                        if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].description.length() * GameCanvas.charWidth > 180) {
                            this.textScroll += 1;
                            if (this.textScroll > (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].description.length() - 4) * GameCanvas.charWidth) {
                                this.textScroll = -290;
                            }
                            graphics.setColor(0);
                            graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].description, 20 - this.textScroll, 210, 20);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].description, 160, 210, 17);
                        }

                        graphics.setClip(0, 0, 320, 240);
                    }
                }
                Draw.drawFrame(graphics, this.panelImages, 40, 60, 240, 123);
                break;
            case 1:
                if (this.subState == 0) {
                    for (int i = 0; i < this.targetCount; i++) {
                        this.cursorSprite.setAction(0);
                        this.cursorSprite.draw(graphics, this.foePositions[this.targetIds[i]][0], this.foePositions[this.targetIds[i]][1]);
                    }
                }
                // Foe info always shows the first target of the group.
                drawFoeInfo(graphics, this.targetIds[0]);
                break;
            case 2:
                if (this.subState == 0) {
                    for (int i = 0; i < this.targetCount; i++) {
                        this.cursorSprite.setAction(1);
                        this.cursorSprite.draw(graphics, this.unitPositions[this.targetIds[i]][0], this.unitPositions[this.targetIds[i]][1]);
                    }
                }
                drawUnitBars(graphics);
                break;
            case 3:
                Draw.resetClip(graphics);
                Draw.drawFrame(graphics, this.panelImages, 40, 105, 240, 35, 16639936);
                graphics.setColor(4466728);
                graphics.drawString("真气不足", 160, 110, 17);
                break;
            case 4:
                Draw.resetClip(graphics);
                Draw.drawFrame(graphics, this.panelImages, 40, 105, 240, 35, 16639936);
                graphics.setColor(4466728);
                graphics.drawString("怒气不足", 160, 110, 17);
        }
    }

    /**
     * One logic tick. It animates the cursor and, unless the banner is up, every sprite and
     * effect. It then checks for a party wipe and the forceWin flag and runs the handler of the
     * current state. A RuntimeException is printed and the rest of the tick is skipped.
     */
    public final void update() {
        try {
            if (this.cursorSprite != null) {
                this.cursorSprite.update();
            }
            if (this.bannerActive) {
                return;
            }
            // Sprites animate only after the banner check, so they freeze while the banner shows.
            for (int i = 0; i < this.unitCount; i++) {
                this.unitSprites[i].update();
            }
            for (int i = 0; i < this.foeCount; i++) {
                this.foeSprites[i].update();
            }
            if (this.effectSprites != null) {
                for (int i = 0; i < this.effectCount; i++) {
                    if (this.effectSprites[i].visible) {
                        // status effects follow the sprite they are attached to
                        if (this.effectSprites[i].kind == 4 && this.effectSprites[i].onAlly) {
                            this.effectSprites[i].x = this.unitSprites[this.effectSprites[i].ownerIndex].x;
                            this.effectSprites[i].y = this.unitSprites[this.effectSprites[i].ownerIndex].y;
                        } else if (this.effectSprites[i].kind == 4 && !this.effectSprites[i].onAlly) {
                            this.effectSprites[i].x = this.foeSprites[this.effectSprites[i].ownerIndex].x;
                            this.effectSprites[i].y = this.foeSprites[this.effectSprites[i].ownerIndex].y;
                        }
                    }
                    this.effectSprites[i].update();
                }
            }
            if (this.effectSprite != null) {
                this.effectSprite.update();
            }

            // A wipe means every ally is at 0 HP in battleData. It is checked every tick, before
            // the state handler runs.
            boolean alive = false;
            for (int i = 0; i < this.unitSprites.length; i++) {
                if (this.battleData.getHp(this.unitIds[i]) > 0) {
                    alive = true;
                }
            }

            if (!alive) {
                // When the battle may not be lost, a set reviveParty restores the whole party in
                // gameData to full HP, MP and rage. Ally statuses and every ally effect are
                // cleared, foes return to their slots, and play resumes in state 12 as a fresh
                // allies' phase. Without reviveParty the scene moves on through pendingScene 11.
                // When the battle may be lost, every ally is laid down and state 10 waits for the
                // timeout.
                if (!GameCanvas.canLoseBattle) {
                    if (GameCanvas.reviveParty) {
                        for (int i = 0; i < this.gameCanvas.gameData.partyIds.length; i++) {
                            this.gameCanvas.gameData.setHp(this.gameCanvas.gameData.partyIds[i], this.gameCanvas.gameData.getMaxHp(this.gameCanvas.gameData.partyIds[i]));
                            this.gameCanvas.gameData.setMp(this.gameCanvas.gameData.partyIds[i], this.gameCanvas.gameData.getMaxMp(this.gameCanvas.gameData.partyIds[i]));
                            this.gameCanvas.gameData.setRage(this.gameCanvas.gameData.partyIds[i], BattleData.maxRage());
                        }
                        for (int i = 0; i < this.unitCount; i++) {
                            this.unitSprites[i].setAction(0);
                            clearAllyStatus(i);
                        }
                        for (int i = 0; i < this.effectCount; i++) {
                            if (this.effectSprites[i].onAlly) {
                                this.effectSprites[i].visible = false;
                            }
                        }
                        for (int i = 0; i < this.foeCount; i++) {
                            this.foeSprites[i].x = this.foePositions[i][0];
                            this.foeSprites[i].y = this.foePositions[i][1];
                        }
                        // turnPending is set true before refreshFoeFlags, so every visible foe
                        // becomes targetable, and tickEnemies counts foe statuses down as at a
                        // normal phase end.
                        this.turnPending = true;
                        this.menuIndex = 0;
                        tickEnemies();
                        refreshFoeFlags();
                        for (int i = 0; i < this.aliveFlags.length; i++) {
                            this.aliveFlags[i] = true;
                        }
                        this.cursor = 0;
                        this.cursor = nextEnabled(this.aliveFlags, 0, this.unitCount);
                        this.phaseStep = 0;
                        this.state = 12;
                        GameCanvas.reviveParty = false;
                    } else {
                        // Without a revive, the battle hands off through pendingScene 11 and a
                        // transition; the state itself is left unchanged.
                        GameCanvas.pendingScene = 11;
                        this.gameCanvas.startTransition(50);
                    }
                } else {
                    for (int i = 0; i < this.unitCount; i++) {
                        this.unitSprites[i].setAction(5);
                    }
                    this.state = 10;
                }
            }

            // forceWin jumps to the wipe-out sequence at its first step.
            if (GameCanvas.forceWin) {
                this.state = 7;
                this.menuIndex = 0;
                GameCanvas.forceWin = false;
            }

            switch (this.state) {
                case -1:
                    updateIntro();
                    break;
                case 0:
                    updateActorSelect();
                    break;
                case 1:
                    updateCommandWheel();
                    break;
                case 2:
                    updateTarget();
                    break;
                case 3:
                    updateSkillMenu();
                    break;
                case 4:
                    updateShopMenu();
                    break;
                case 5:
                    updateItemMenu();
                    break;
                case 6:
                    updateGuard();
                    break;
                case 7:
                    updateWipeOut();
                    break;
                case 8:
                    updateEnemyTurn();
                    break;
                case 9:
                    updateVictory();
                    break;
                case 10:
                    tickTimeout();
                    return;
                case 11:
                    updateResult();
                    break;
                case 12:
                    updateConfusedAllies();
                    break;
                // Cannot-escape notice. OK returns to the wheel through setState(1), which resets
                // the menu fields that were kept when the notice opened.
                case 13:
                    if (GameCanvas.keyOk) {
                        GameCanvas.clearKeys();
                        setState(1);
                        break;
                    }
                    return;
                default:
                    return;
            }
        } catch (RuntimeException runtimeException) {
            System.out.println(new StringBuffer().append("逻辑出错").append(runtimeException).toString());
        }
    }

    /**
     * Only state 1 has entry work: it clears the menu counters and starts the wheel's slide-in.
     * Any other state is just stored.
     */
    private void setState(int newState) {
        switch (newState) {
            case 1:
                this.moveStep = 0;
                this.menuState = 0;
                this.scrollOffset = 0;
                this.subState = 0;
                this.slideX = 0;
                this.slideY = 0;
                this.slideActive = true;
                this.menuIndex = 0;
                break;
        }
        this.state = newState;
    }

    /**
     * Living allies step 8 px left per tick while they walk in; downed allies lie in place. After
     * 10 ticks, poses are set from HP and the first ally able to act gets the cursor.
     */
    private void updateIntro() {
        this.tickCount += 1;
        for (int i = 0; i < this.unitCount; i++) {
            if (this.battleData.getHp(this.unitIds[i]) <= 0) {
                this.unitSprites[i].setAction(5);
            } else {
                this.unitSprites[i].setAction(1);
                this.unitSprites[i].x -= 8;
            }
        }
        // On the 10th tick, living allies stand on their slots after covering 80 px, so their
        // poses and aliveFlags are set from HP.
        if (this.tickCount >= 10) {
            this.tickCount = 0;
            for (int i = 0; i < this.unitCount; i++) {
                if (this.battleData.getHp(this.unitIds[i]) <= 0) {
                    this.unitSprites[i].setAction(5);
                    this.aliveFlags[i] = false;
                } else {
                    if (this.battleData.getHp(this.unitIds[i]) <= (this.battleData.getMaxHp(this.unitIds[i]) * 3) / 10) {
                        this.unitSprites[i].setAction(4);
                    } else {
                        this.unitSprites[i].setAction(0);
                    }
                    this.aliveFlags[i] = true;
                }
            }
            // nextEnabled recurses until it finds a set flag, so at least one ally must be alive
            // here.
            this.cursor = nextEnabled(this.aliveFlags, this.cursor, this.unitCount);
            this.state = 0;
        }
    }

    /* Battle actions */
    private void updateActorSelect() {
        // Up and down move to the previous or next ally whose flag is still set, wrapping at the
        // ends. With flags {true, false, true}, cursor 0 and down, slot 1 is skipped and slot 2 is
        // chosen.
        if (GameCanvas.keyUp) {
            GameCanvas.clearKeys();
            this.cursor -= 1;
            this.cursor = prevEnabled(this.aliveFlags, this.cursor, this.unitCount);
        }

        if (GameCanvas.keyDown) {
            GameCanvas.clearKeys();
            this.cursor += 1;
            this.cursor = nextEnabled(this.aliveFlags, this.cursor, this.unitCount);
        }

        if (GameCanvas.keyOk) {
            GameCanvas.clearKeys();
            setState(1);
        }
    }

    /**
     * Input is ignored while the wheel slides in. Back returns to ally selection at the first ally
     * able to act. Left and right move one slot and reset to 0 on reaching -6 or 6, so menuIndex
     * stays in -5..5; slot -5 shows the same command as slot 1. OK enters the state that
     * wheelStates gives for the slot.
     */
    private void updateCommandWheel() {
        if (!this.slideActive) {
            if (GameCanvas.keyBack) {
                GameCanvas.clearKeys();
                this.cursor = 0;
                this.cursor = nextEnabled(this.aliveFlags, this.cursor, this.unitCount);
                this.state = 0;
            }

            if (GameCanvas.keyLeft) {
                GameCanvas.clearKeys();
                this.menuIndex -= 1;
                if (this.menuIndex == -6) {
                    this.menuIndex = 0;
                }
                this.slideFrame = 0;
            }

            if (GameCanvas.keyRight) {
                GameCanvas.clearKeys();
                this.menuIndex += 1;
                if (this.menuIndex == 6) {
                    this.menuIndex = 0;
                }
                this.slideFrame = 0;
            }

            if (GameCanvas.keyOk) {
                GameCanvas.clearKeys();
                // Negative slots map through 6 + menuIndex, the same way the wheel draws them.
                if (this.menuIndex >= 0) {
                    this.state = this.wheelStates[this.menuIndex];
                } else {
                    this.state = this.wheelStates[6 + this.menuIndex];
                }

                // Each shop visit builds a new ShopData(3).
                if (this.state == 4) {
                    this.shopList = new ShopData(3);
                } else if (this.state == 7) {
                    // Escaping needs canEscape. The state stays 7, but the battle waits while the
                    // transition runs. When escape is not allowed, state 13 shows a
                    // notice and keeps the menu fields; setState(1) resets them when the notice is
                    // dismissed.
                    if (this.canEscape) {
                        if (!GameCanvas.forceWin) {
                            GameCanvas.pendingScene = 10;
                            this.gameCanvas.startTransition(50);
                        }
                    } else {
                        this.state = 13;
                    }
                }

                // Every entered state except the notice starts with menuIndex, menuState and
                // textScroll at 0 and targetIndex on the first targetable foe. This needs at least
                // one set foeReady flag.
                if (this.state != 13) {
                    this.menuIndex = 0;
                    this.targetIndex = 0;
                    this.menuState = 0;
                    this.textScroll = 0;
                    this.targetIndex = nextEnabled(this.foeReady, this.targetIndex, this.foeCount);
                }
            }
        }
    }

    /**
     * State 2. With menuIndex 0 the player picks a foe among foeReady. OK gives the ally pose 1,
     * the pose it walks in with, and switches to menuIndex 1, which runs moveToTarget each tick
     * until the attack ends the turn.
     */
    private void updateTarget() {
        if (this.menuIndex == 0) {
            if (GameCanvas.keyUp) {
                GameCanvas.clearKeys();
                this.targetIndex -= 1;
                this.targetIndex = prevEnabled(this.foeReady, this.targetIndex, this.foeCount);
            }

            if (GameCanvas.keyDown) {
                GameCanvas.clearKeys();
                this.targetIndex += 1;
                this.targetIndex = nextEnabled(this.foeReady, this.targetIndex, this.foeCount);
            }

            if (GameCanvas.keyOk) {
                GameCanvas.clearKeys();
                this.menuIndex = 1;
                this.moveStep = 0;
                this.unitSprites[this.cursor].setAction(1);
            }

            if (GameCanvas.keyBack) {
                GameCanvas.clearKeys();
                setState(1);
            }
        } else if (this.menuIndex == 1) {
            moveToTarget(this.cursor, this.targetIndex);
        }
    }

    /**
     * Public way back to the command wheel, with the same resets as any return there.
     */
    public final void reset() {
        setState(1);
    }

    /* Skill menu */
    private void updateSkillMenu() {
        // Skill list (menuState 0). The window shows three rows. Moving past row 2 scrolls while
        // skills remain below, and moving above row 0 scrolls back. Each move sets textScroll to
        // -160 so that a long description restarts at x 180.
        switch (this.menuState) {
            case 0:
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    this.menuIndex -= 1;
                    if (this.menuIndex < 0) {
                        if (this.scrollOffset > 0) {
                            this.scrollOffset -= 1;
                        }
                        this.menuIndex = 0;
                    }
                    this.textScroll = -160;
                }

                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    this.menuIndex += 1;
                    // Lists of up to two skills clamp menuIndex to the last entry instead of
                    // scrolling.
                    if (this.skillCount > 2) {
                        if (this.menuIndex > 2) {
                            if (this.menuIndex + this.scrollOffset < this.skillCount) {
                                this.scrollOffset += 1;
                                this.menuIndex = 2;
                            } else {
                                this.menuIndex = 2;
                            }
                        }
                    } else if (this.menuIndex > this.skillCount - 1) {
                        this.menuIndex = this.skillCount - 1;
                    }
                    this.textScroll = -160;
                }

                if (GameCanvas.keyLeft) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.clearKeys();
                }
                // OK only checks the cost, MP for costType 0 and rage for costType 1. Nothing is
                // deducted until the targets are confirmed, so backing out of target choice costs
                // nothing. Skill kind 0 goes to foe targeting and any other kind to ally
                // targeting.
                if (GameCanvas.keyOk) {
                    GameCanvas.clearKeys();
                    this.targetCount = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].targetCount;
                    int skillType = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].costType;
                    if (skillType == 0) {
                        int cost = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].cost;
                        if (this.battleData.getMp(this.unitIds[this.cursor]) >= cost) {
                            if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].kind == 0) {
                                this.menuState = 1;
                                this.targetIds = null;
                                this.targetIds = new int[this.targetCount];
                                // Initial foe picks. Target i starts at index i and moves to the
                                // next ready foe, and a clash with an earlier pick moves it on
                                // once more. foeReady {false, true, true} with two targets gives
                                // {1, 2}. With fewer ready foes than targets, picks repeat.
                                for (int i = 0; i < this.targetIds.length; i++) {
                                    this.targetIds[i] = i;
                                    this.targetIds[i] = nextEnabled(this.foeReady, this.targetIds[i], this.foeCount);
                                    for (int j = 0; j < i; j++) {
                                        if (this.targetIds[i] == this.targetIds[j]) {
                                            this.targetIds[i] += 1;
                                            this.targetIds[i] = nextEnabled(this.foeReady, this.targetIds[i], this.foeCount);
                                        }
                                    }
                                }
                            } else {
                                // Support targets are the first targetCount ally slots, clamped to
                                // unitCount. updateSupportSkill rotates them as one block.
                                this.menuState = 2;
                                this.targetIds = null;
                                if (this.targetCount > this.unitCount) {
                                    this.targetCount = this.unitCount;
                                }
                                this.targetIds = new int[this.targetCount];
                                for (int i = 0; i < this.targetIds.length; i++) {
                                    this.targetIds[i] = i;
                                }
                            }
                            this.subState = 0;
                        } else {
                            // Not enough MP: menuState 3 shows the notice and the ally keeps its
                            // turn.
                            this.menuState = 3;
                            this.subState = 0;
                        }
                    } else if (skillType == 1) {
                        int cost = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].cost;
                        if (this.battleData.getRage(this.unitIds[this.cursor]) < cost) {
                            // Not enough rage: menuState 4 shows the matching notice.
                            this.menuState = 4;
                        } else {
                            if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].kind == 0) {
                                this.menuState = 1;
                                this.targetIds = null;
                                this.targetIds = new int[this.targetCount];
                                for (int i = 0; i < this.targetIds.length; i++) {
                                    this.targetIds[i] = i;
                                    this.targetIds[i] = nextEnabled(this.foeReady, this.targetIds[i], this.foeCount);
                                    for (int j = 0; j < i; j++) {
                                        if (this.targetIds[i] == this.targetIds[j]) {
                                            this.targetIds[i] += 1;
                                            this.targetIds[i] = nextEnabled(this.foeReady, this.targetIds[i], this.foeCount);
                                        }
                                    }
                                }
                            } else {
                                this.menuState = 2;
                                this.targetIds = null;
                                if (this.targetCount > this.unitCount) {
                                    this.targetCount = this.unitCount;
                                }
                                this.targetIds = new int[this.targetCount];
                                for (int i = 0; i < this.targetIds.length; i++) {
                                    this.targetIds[i] = i;
                                }
                            }
                        }
                        this.subState = 0;
                    }
                }

                if (GameCanvas.keyBack) {
                    GameCanvas.clearKeys();
                    setState(1);
                    return;
                }
                break;
            case 1:
                updateOffensiveSkill();
                return;
            case 2:
                updateSupportSkill();
                return;
            // Both notices return to the list on OK or fire; left and right are consumed so that
            // they do nothing.
            case 3:
                if (GameCanvas.keyLeft) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyOk || GameCanvas.keyFire) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    this.subState = 0;
                    return;
                }
                break;
            case 4:
                if (GameCanvas.keyLeft) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyOk || GameCanvas.keyFire) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    this.subState = 0;
                }
                break;
        }
    }

    /**
     * Offensive ally skill, by subState. 0 chooses targets and 1 shows the banner and cast. 2
     * waits for the bursts and starts the hit poses, and 3 applies damage and statuses. 4 waits
     * for the hit poses and removes dead foes, and 5 ends the ally's turn.
     */
    private void updateOffensiveSkill() {
        switch (this.subState) {
            case 0:
                // Up and down shift every target to the previous or next ready foe, resolving
                // clashes in order, so the group keeps its size.
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    for (int i = 0; i < this.targetIds.length; i++) {
                        this.targetIds[i] -= 1;
                        this.targetIds[i] = prevEnabled(this.foeReady, this.targetIds[i], this.foeCount);
                        for (int j = 0; j < i; j++) {
                            if (this.targetIds[i] == this.targetIds[j]) {
                                this.targetIds[i] -= 1;
                                this.targetIds[i] = prevEnabled(this.foeReady, this.targetIds[i], this.foeCount);
                            }
                        }
                    }
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    for (int i = 0; i < this.targetIds.length; i++) {
                        this.targetIds[i] += 1;
                        this.targetIds[i] = nextEnabled(this.foeReady, this.targetIds[i], this.foeCount);
                        for (int j = 0; j < i; j++) {
                            if (this.targetIds[i] == this.targetIds[j]) {
                                this.targetIds[i] += 1;
                                this.targetIds[i] = nextEnabled(this.foeReady, this.targetIds[i], this.foeCount);
                            }
                        }
                    }
                }
                // Confirm pays the cost and starts the banner. update skips all logic while the
                // banner runs, so stepCounter 0 below first runs on the tick after the banner
                // ends.
                if (GameCanvas.keyOk || GameCanvas.keyFire) {
                    GameCanvas.clearKeys();
                    applySkillCost();
                    this.bannerActive = true;
                    this.bannerTimer = 0;
                    this.bannerUnit = this.cursor;
                    this.bannerText = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].name;
                    this.subState = 1;
                    this.stepCounter = 0;
                }
                if (GameCanvas.keyBack) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    this.subState = 0;
                    this.targetIndex = 0;
                    return;
                }
                break;
            case 1:
                switch (this.stepCounter) {
                    case 0:
                        if (!this.bannerActive) {
                            this.unitSprites[this.cursor].setAction(3);
                            spawnEffect(this.cursor, 5, 13, 0, this.unitSprites[this.cursor].x, this.unitSprites[this.cursor].y, true);
                            this.subState = 1;
                            this.stepCounter = 1;
                        }
                        break;
                    case 1:
                        // Once the cast pose ends, the caster's pose follows HP again. A
                        // multi-target skill also darkens the screen until its impact flash.
                        if (this.unitSprites[this.cursor].isActionDone()) {
                            if (this.battleData.getHp(this.unitIds[this.cursor]) <= 0) {
                                this.unitSprites[this.cursor].setAction(5);
                                this.aliveFlags[this.cursor] = false;
                            } else if (this.battleData.getHp(this.unitIds[this.cursor]) <= this.battleData.getMaxHp(this.unitIds[this.cursor]) * 3 / 10) {
                                this.unitSprites[this.cursor].setAction(4);
                            } else {
                                this.unitSprites[this.cursor].setAction(0);
                            }
                            if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].targetCount > 1) {
                                this.blackFlash = true;
                            }
                            // five-target skills sweep the whole field in several bursts
                            if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].targetCount == 5) {
                                spawnEffect(0, 3, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction, targetOffsets[0][0],
                                        targetOffsets[0][1], false);
                                this.tickCount = 0;
                                this.stepCounter = 2;
                                break;
                            }
                            // One burst per target, at the foe's current position.
                            for (int i = 0; i < this.targetIds.length; i++) {
                                spawnEffect(this.targetIds[i], 3, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction,
                                        this.foeSprites[this.targetIds[i]].x, this.foeSprites[this.targetIds[i]].y, false);
                            }
                            this.tickCount = 0;
                            this.stepCounter = 0;
                            this.subState = 2;
                        }
                        break;
                    case 2:
                        // The remaining bursts play at targetOffsets[1] to [5] on ticks 2, 4, 6, 8
                        // and 10. The break after each one limits this to one burst per tick, and
                        // tick 10 moves on to subState 2.
                        this.tickCount++;
                        if (this.tickCount == 2) {
                            spawnEffect(0, 3, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction, targetOffsets[1][0], targetOffsets[1][1],
                                    false);
                            break;
                        }
                        if (this.tickCount == 4) {
                            spawnEffect(0, 3, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction, targetOffsets[2][0], targetOffsets[2][1],
                                    false);
                            break;
                        }
                        if (this.tickCount == 6) {
                            spawnEffect(0, 3, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction, targetOffsets[3][0], targetOffsets[3][1],
                                    false);
                            break;
                        }
                        if (this.tickCount == 8) {
                            spawnEffect(0, 3, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction, targetOffsets[4][0], targetOffsets[4][1],
                                    false);
                            break;
                        }
                        if (this.tickCount >= 10) {
                            spawnEffect(0, 3, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction, targetOffsets[5][0], targetOffsets[5][1],
                                    false);
                            this.stepCounter = 0;
                            this.subState = 2;
                            this.tickCount = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // Waits until no burst with the skill's effect id and action is still visible. The
                // bursts play at full size; the hit effect 10 follows on each target.
                if (isEffectDone(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction)) {
                    for (int i = 0; i < this.targetIds.length; i++) {
                        this.foeSprites[this.targetIds[i]].setAction(2);
                        spawnEffect(this.targetIds[i], 5, 10, 0, this.foeSprites[this.targetIds[i]].x, this.foeSprites[this.targetIds[i]].y + 1, false);
                    }
                    // Wide skills flash the screen and the corner images on impact, and rage
                    // skills (costType 1) also shake it.
                    if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].targetCount > 1) {
                        if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].costType == 1) {
                            this.shakeActive = true;
                        }
                        this.overlayActive = true;
                        this.flashActive = true;
                        this.flashTimer = 0;
                    }
                    // A single roll, with dodge rate 0 and the caster's crit rate, serves every
                    // target.
                    this.hitResult = rollHitResult(0, this.battleData.getCritRate(this.unitIds[this.cursor]));
                    this.subState = 3;
                    return;
                }
                break;
            case 3: {
                // Damage goes to at most as many targets as there are ready foes, so picks beyond
                // that count are skipped.
                int aliveFoes = 0;
                for (int i = 0; i < this.foeReady.length; i++) {
                    if (this.foeReady[i]) {
                        aliveFoes++;
                    }
                }
                for (int i = 0; i < this.targetCount && i < aliveFoes; i++) {
                    this.foeSprites[this.targetIds[i]].x = this.foePositions[this.targetIds[i]][0] - 5;
                    this.foeSprites[this.targetIds[i]].showingDamage = true;
                    // Damage = roll * (100 + attackBonus) * power / 100 / 100, less defense and
                    // floored at 0. Roll 80, bonus 20 and power 150 give 80 * 120 * 150 / 100 /
                    // 100 = 144, and defense 50 leaves 94. With statusType 4, defense is first cut
                    // by statusValue percent, so 50 at 40 becomes 30.
                    int roll = Draw.random(this.battleData.getMinAttack(this.unitIds[this.cursor]), this.battleData.getMaxAttack(this.unitIds[this.cursor]));
                    int defense;
                    if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].statusType == 4) {
                        defense = this.battlers[this.targetIds[i]].defense * (100 - this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].statusValue) / 100;
                    } else {
                        defense = this.battlers[this.targetIds[i]].defense;
                    }
                    this.foeSprites[this.targetIds[i]].damage = subtractFloor(roll * (100 + this.unitSprites[this.cursor].attackBonus) * this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].power / 100 / 100, defense);
                    // Status types are 1 stun, 2 poison and 3 confuse. Each lands only when the
                    // target's resistance roll, with base 1000, fails. It replaces any other
                    // status and spawns a kind-4 icon with action 2, 1 or 0. Poison per turn is
                    // 30% of the damage before the dodge or crit change below, so 94 gives 28.
                    if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].statusType == 1) {
                        if (!Draw.chance(this.battlers[this.targetIds[i]].resistances[0], 1000)) {
                            clearFoeStatus(this.targetIds[i]);
                            this.foeSprites[this.targetIds[i]].stunTurns = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].statusValue;
                            spawnEffect(this.targetIds[i], 4, 12, 2, this.foeSprites[this.targetIds[i]].x, this.foeSprites[this.targetIds[i]].y + 1, false);
                        }
                    } else if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].statusType == 2) {
                        if (!Draw.chance(this.battlers[this.targetIds[i]].resistances[1], 1000)) {
                            clearFoeStatus(this.targetIds[i]);
                            this.foeSprites[this.targetIds[i]].poisonTurns = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].statusValue;
                            this.foeSprites[this.targetIds[i]].poisonDamage = this.foeSprites[this.targetIds[i]].damage * 30 / 100;
                            spawnEffect(this.targetIds[i], 4, 12, 1, this.foeSprites[this.targetIds[i]].x, this.foeSprites[this.targetIds[i]].y + 1, false);
                        }
                    } else if (this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].statusType == 3 && !Draw.chance(this.battlers[this.targetIds[i]].resistances[2], 1000)) {
                        clearFoeStatus(this.targetIds[i]);
                        this.foeSprites[this.targetIds[i]].confuseTurns = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].statusValue;
                        spawnEffect(this.targetIds[i], 4, 12, 0, this.foeSprites[this.targetIds[i]].x, this.foeSprites[this.targetIds[i]].y + 1, false);
                    }
                    // Dodge zeroes the damage and crit doubles it, with a shake and flashes. This
                    // happens after the statuses have already been applied.
                    if (this.hitResult == 1) {
                        this.foeSprites[this.targetIds[i]].damage = 0;
                    } else if (this.hitResult == 2) {
                        this.overlayActive = true;
                        this.shakeActive = true;
                        this.flashActive = true;
                        this.flashTimer = 0;
                        this.foeSprites[this.targetIds[i]].damage += this.foeSprites[this.targetIds[i]].damage;
                    }
                    // Foe HP is floored at 0; removal of the dead waits for step 4.
                    this.battlers[this.targetIds[i]].hp = subtractFloor(this.battlers[this.targetIds[i]].hp, this.foeSprites[this.targetIds[i]].damage);
                }
                // Foes whose hit pose has already finished return to pose 0.
                for (int i = 0; i < this.targetCount; i++) {
                    if (this.foeSprites[this.targetIds[i]].action != 0 && this.foeSprites[this.targetIds[i]].visible && this.foeSprites[this.targetIds[i]].isActionDone()) {
                        this.foeSprites[this.targetIds[i]].setAction(0);
                    }
                }
                this.subState = 4;
                return;
            }
            case 4: {
                boolean waiting = false;
                for (int i = 0; i < this.targetCount; i++) {
                    if (this.foeSprites[this.targetIds[i]].action != 0 && this.foeSprites[this.targetIds[i]].visible) {
                        if (this.foeSprites[this.targetIds[i]].isActionDone()) {
                            this.foeSprites[this.targetIds[i]].setAction(0);
                        } else {
                            waiting = true;
                        }
                    }
                }
                // Once no target is still in a hit pose, targets return to their slots, undoing
                // the -5 knockback. Any target at 0 HP loses its status, plays the vanish effect
                // and becomes untargetable.
                if (!waiting) {
                    for (int i = 0; i < this.targetCount; i++) {
                        this.foeSprites[this.targetIds[i]].x = this.foePositions[this.targetIds[i]][0];
                    }
                    for (int i = 0; i < this.targetCount; i++) {
                        if (this.battlers[this.targetIds[i]].hp <= 0) {
                            clearFoeStatus(this.targetIds[i]);
                            spawnEffect(this.targetIds[i], 2, 7, 0, this.foeSprites[this.targetIds[i]].x, this.foeSprites[this.targetIds[i]].y, false);
                            this.foeSprites[this.targetIds[i]].visible = false;
                            this.foeReady[this.targetIds[i]] = false;
                        }
                    }
                    this.tickCount = 0;
                    this.subState = 5;
                }
                return;
            }
            // The caster's flag is cleared before endUnitTurn so that the caster is not picked
            // again this round.
            case 5:
                this.aliveFlags[this.cursor] = false;
                endUnitTurn(this.cursor);
                this.menuState = 0;
                this.subState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * A foe's skill from skillIds[skillIndex] against allies, by subState. 0 picks targets and
     * plays bursts, and 1 waits for them and rolls. 2 deals damage and statuses, and 3 returns the
     * targets after three ticks and sets poses. 4 waits for hit poses and hands back to aiPhase 0.
     * The SkillEntry is rebuilt from the id each tick, with level 0.
     */
    private void updateFoeSkill(int skillIndex) {
        SkillEntry skillEntry;
        switch (this.subState) {
            case 0:
                skillEntry = new SkillEntry(this.battlers[this.actorIndex].skillIds[skillIndex], 0);
                this.targetCount = skillEntry.targetCount;
                // Targets are capped at the ally count, so a foe skill never lists more targets
                // than there are ally slots.
                if (this.targetCount > this.unitCount) {
                    this.targetCount = this.unitCount;
                }

                if (skillEntry.kind == 0) {
                    this.targetIds = null;
                    this.targetIds = new int[this.targetCount];
                    for (int i = 0; i < this.targetIds.length; i++) {
                        // Each target starts at a random ally index, then moves to the next living
                        // ally: aliveFlags was refreshed to hp > 0, stunned allies included, when
                        // the enemy phase began. A collision with an earlier pick moves it on once
                        // more.
                        this.targetIds[i] = Draw.random(0, this.unitCount - 1);
                        this.targetIds[i] = nextEnabled(this.aliveFlags, this.targetIds[i], this.unitCount);
                        for (int j = 0; j < i; j++) {
                            if (this.targetIds[i] == this.targetIds[j]) {
                                this.targetIds[i] += 1;
                                this.targetIds[i] = nextEnabled(this.aliveFlags, this.targetIds[i], this.unitCount);
                            }
                        }
                    }

                    // Wide skills draw a 3x3 grid of bursts across the allies' half, at x
                    // 280/210/140 and y 100/170/240, instead of one burst per target.
                    if (this.targetCount >= 3) {
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j < 3; j++) {
                                spawnEffect(0, 3, skillEntry.effectId, skillEntry.effectAction, 280 - 70 * i, 100 + 70 * j, false);
                            }
                        }
                    } else {
                        for (int i = 0; i < this.targetIds.length; i++) {
                            spawnEffect(this.targetIds[i], 3, skillEntry.effectId, skillEntry.effectAction, this.unitSprites[this.targetIds[i]].x, this.unitSprites[this.targetIds[i]].y, false);
                        }
                    }
                    // Multi-target foe skills darken the field from now until the impact flash,
                    // like ally skills do.
                    if (this.targetCount > 1) {
                        this.blackFlash = true;
                    }
                }
                this.subState = 1;
                break;
            case 1:
                skillEntry = new SkillEntry(this.battlers[this.actorIndex].skillIds[skillIndex], 0);
                // Waits for every burst with the skill's effect id and action, including all nine
                // grid bursts of a wide skill.
                if (isEffectDone(skillEntry.effectId, skillEntry.effectAction)) {
                    this.subState = 2;
                    if (this.targetCount > 1) {
                        this.overlayActive = true;
                        this.flashActive = true;
                        this.flashTimer = 0;
                    }
                    // Dodge rate 0 again; one roll serves all targets.
                    this.hitResult = rollHitResult(0, this.battlers[this.actorIndex].critRate);
                }
                break;
            case 2:
                skillEntry = new SkillEntry(this.battlers[this.actorIndex].skillIds[skillIndex], 0);
                for (int i = 0; i < this.targetCount; i++) {
                    // Each target takes pose 6 and hit effect 10 with action 1, and is pushed 5 px
                    // right of its slot, away from the foe side.
                    this.unitSprites[this.targetIds[i]].setAction(6);
                    spawnEffect(this.targetIds[i], 5, 10, 1, this.unitSprites[this.targetIds[i]].x, this.unitSprites[this.targetIds[i]].y + 1, true);
                    this.unitSprites[this.targetIds[i]].x = this.unitPositions[this.targetIds[i]][0] + 5;
                    this.unitSprites[this.targetIds[i]].showingDamage = true;
                    // Foe skill damage has no random range. It is attack * (100 + attackBonus) *
                    // power / 100 / 100, less the target's defense plus guardDefense. Attack 60,
                    // bonus 0 and power 120 give 72, and defense 30 plus guard 15 leaves 27. Each
                    // target also gains 10 rage, capped at maxRage.
                    int baseAtk = this.battlers[this.actorIndex].attack;
                    int defense;
                    if (skillEntry.statusType == 4) {
                        defense = (this.battleData.getDefense(this.unitIds[this.targetIds[i]]) + this.unitSprites[this.targetIds[i]].guardDefense) * (100 - skillEntry.statusValue) / 100;
                    } else {
                        defense = this.battleData.getDefense(this.unitIds[this.targetIds[i]]) + this.unitSprites[this.targetIds[i]].guardDefense;
                    }
                    this.unitSprites[this.targetIds[i]].damage = subtractFloor(baseAtk * (100 + this.foeSprites[this.actorIndex].attackBonus) * skillEntry.power / 100 / 100, defense);
                    // Statuses follow the same rules as ally skills, but resistances come from
                    // battleData.getResistance with slots 0, 1 and 2.
                    if (skillEntry.statusType == 1) {
                        if (!Draw.chance(this.battleData.getResistance(this.unitIds[this.targetIds[i]], 0), 1000)) {
                            clearAllyStatus(this.targetIds[i]);
                            this.unitSprites[this.targetIds[i]].stunTurns = skillEntry.statusValue;
                            spawnEffect(this.targetIds[i], 4, 12, 2, this.unitSprites[this.targetIds[i]].x, this.unitSprites[this.targetIds[i]].y + 1, true);
                        }
                    } else if (skillEntry.statusType == 2) {
                        if (!Draw.chance(this.battleData.getResistance(this.unitIds[this.targetIds[i]], 1), 1000)) {
                            clearAllyStatus(this.targetIds[i]);
                            this.unitSprites[this.targetIds[i]].poisonTurns = skillEntry.statusValue;
                            this.unitSprites[this.targetIds[i]].poisonDamage = (this.unitSprites[this.targetIds[i]].damage * 30) / 100;
                            spawnEffect(this.targetIds[i], 4, 12, 1, this.unitSprites[this.targetIds[i]].x, this.unitSprites[this.targetIds[i]].y + 1, true);
                        }
                    } else if (skillEntry.statusType == 3) {
                        if (!Draw.chance(this.battleData.getResistance(this.unitIds[this.targetIds[i]], 2), 1000)) {
                            clearAllyStatus(this.targetIds[i]);
                            this.unitSprites[this.targetIds[i]].confuseTurns = skillEntry.statusValue;
                            spawnEffect(this.targetIds[i], 4, 12, 0, this.unitSprites[this.targetIds[i]].x, this.unitSprites[this.targetIds[i]].y + 1, true);
                        }
                    }
                    if (this.hitResult == 1) {
                        this.unitSprites[this.targetIds[i]].damage = 0;
                    } else if (this.hitResult == 2) {
                        this.overlayActive = true;
                        this.shakeActive = true;
                        this.flashActive = true;
                        this.flashTimer = 0;
                        this.unitSprites[this.targetIds[i]].damage += this.unitSprites[this.targetIds[i]].damage;
                    }
                    this.battleData.setHp(this.unitIds[this.targetIds[i]], subtractFloor(this.battleData.getHp(this.unitIds[this.targetIds[i]]), this.unitSprites[this.targetIds[i]].damage));
                    this.battleData.setRage(this.unitIds[this.targetIds[i]], clampAdd(this.battleData.getRage(this.unitIds[this.targetIds[i]]), 10, BattleData.maxRage()));
                }
                // Allies whose hit pose has already ended stand again.
                for (int i = 0; i < this.unitCount; i++) {
                    if (this.unitSprites[i].action == 6 && this.unitSprites[i].isActionDone()) {
                        this.unitSprites[i].setAction(0);
                    }
                }
                this.subState = 3;
                break;
            case 3:
                for (int i = 0; i < this.unitCount; i++) {
                    if (this.unitSprites[i].action == 6 && this.unitSprites[i].isActionDone()) {
                        this.unitSprites[i].setAction(0);
                    }
                }
                this.tickCount += 1;
                // tickCount reaches 3 on the third tick of this step. The foe counts as having
                // acted (foeReady false) before its targets finish their hit poses.
                if (this.tickCount > 2) {
                    for (int i = 0; i < this.targetCount; i++) {
                        this.unitSprites[this.targetIds[i]].x = this.unitPositions[this.targetIds[i]][0];
                    }
                    for (int i = 0; i < this.targetCount; i++) {
                        // Targets at 0 HP are laid down and lose their flag, so the rest of the
                        // enemy phase no longer picks them.
                        if (this.battleData.getHp(this.unitIds[this.targetIds[i]]) <= 0) {
                            this.unitSprites[this.targetIds[i]].setAction(5);
                            this.aliveFlags[this.targetIds[i]] = false;
                        } else if (this.battleData.getHp(this.unitIds[this.targetIds[i]]) <= (this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]) * 3) / 10) {
                            this.unitSprites[this.targetIds[i]].setAction(4);
                        }
                    }
                    this.tickCount = 0;
                    this.foeReady[this.actorIndex] = false;
                    this.subState = 4;
                    return;
                }
                break;
            case 4:
                // The foe's turn ends only when no ally is still in pose 6.
                boolean waiting = false;
                for (int i = 0; i < this.unitCount; i++) {
                    if (this.unitSprites[i].action == 6) {
                        if (this.unitSprites[i].isActionDone()) {
                            this.unitSprites[i].setAction(0);
                        } else {
                            waiting = true;
                        }
                    }
                }
                if (!waiting) {
                    this.aiPhase = 0;
                    this.menuState = 0;
                    this.subState = 0;
                }
                break;
        }
    }

    /**
     * Runs a support skill on allies. It follows the same step pattern as updateOffensiveSkill, but
     * the targets are ally slots chosen as a contiguous group.
     */
    private void updateSupportSkill() {
        switch (this.subState) {
            case 0:
                // Up and down rotate every target index by one with wraparound, downed allies
                // included. With three allies, {0, 1} becomes {2, 0} on up.
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    for (int i = 0; i < this.targetIds.length; i++) {
                        this.targetIds[i] -= 1;
                        if (this.targetIds[i] < 0) {
                            this.targetIds[i] = this.unitCount - 1;
                        }
                    }
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    for (int i = 0; i < this.targetIds.length; i++) {
                        this.targetIds[i] += 1;
                        if (this.targetIds[i] > this.unitCount - 1) {
                            this.targetIds[i] = 0;
                        }
                    }
                }
                if (GameCanvas.keyOk || GameCanvas.keyFire) {
                    GameCanvas.clearKeys();
                    // Same confirm as offensive skills: the cost is paid here and the banner
                    // pauses all logic until it ends.
                    applySkillCost();
                    this.bannerActive = true;
                    this.bannerTimer = 0;
                    this.bannerUnit = this.cursor;
                    this.bannerText = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].name;
                    this.subState = 1;
                }
                if (GameCanvas.keyBack) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    this.subState = 0;
                    this.targetIndex = 0;
                    return;
                }
                break;
            case 1:
                if (!this.bannerActive) {
                    // Cast effect 13 and pose 3 on the caster, as for offensive skills.
                    spawnEffect(this.cursor, 5, 13, 0, this.unitSprites[this.cursor].x, this.unitSprites[this.cursor].y, true);
                    this.unitSprites[this.cursor].setAction(3);
                    this.subState = 2;
                    return;
                }
                break;
            case 2:
                // Once the cast pose ends, the caster's pose follows HP and each target gets the
                // skill's effect as kind 5, on the ally side.
                if (this.unitSprites[this.cursor].isActionDone()) {
                    if (this.battleData.getHp(this.unitIds[this.cursor]) <= 0) {
                        this.unitSprites[this.cursor].setAction(5);
                        this.aliveFlags[this.cursor] = false;
                    } else if (this.battleData.getHp(this.unitIds[this.cursor]) <= this.battleData.getMaxHp(this.unitIds[this.cursor]) * 3 / 10) {
                        this.unitSprites[this.cursor].setAction(4);
                    } else {
                        this.unitSprites[this.cursor].setAction(0);
                    }
                    for (int i = 0; i < this.targetIds.length; i++) {
                        spawnEffect(this.targetIds[i], 5, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction, this.unitSprites[this.targetIds[i]].x,
                                this.unitSprites[this.targetIds[i]].y, true);
                    }
                    this.subState = 3;
                    return;
                }
                break;
            case 3:
                // Waits until every copy of the skill's effect is gone before applying it.
                if (isEffectDone(this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectId, this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].effectAction)) {
                    this.subState = 4;
                    return;
                }
                break;
            case 4: {
                // Effects by skill kind. 1 heals living allies by maxHp * power / 100. 2 clears
                // statuses and sets attackBonus to power. 3 does nothing here. 4 heals every
                // target, downed ones included. 5 only clears statuses. A heal on 70 of 100 HP
                // with power 50 is capped at 100, so the popup shows +30.
                int kind = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].kind;
                if (kind == 1) {
                    for (int i = 0; i < this.targetCount; i++) {
                        if (this.unitSprites[this.targetIds[i]].action != 5) {
                            this.unitSprites[this.targetIds[i]].showingDamage = true;
                            this.hitResult = 3;
                            int healed = clampAdd(this.battleData.getHp(this.unitIds[this.targetIds[i]]), this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]) * this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].power / 100,
                                    this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]));
                            this.unitSprites[this.targetIds[i]].damage = healed - this.battleData.getHp(this.unitIds[this.targetIds[i]]);
                            this.battleData.setHp(this.unitIds[this.targetIds[i]], healed);
                            // After healing, a target above 30% of max HP stands normally and one
                            // above 0 but at or below 30% takes pose 4.
                            if (this.battleData.getHp(this.unitIds[this.targetIds[i]]) > this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]) * 3 / 10) {
                                this.unitSprites[this.targetIds[i]].setAction(0);
                            } else if (this.battleData.getHp(this.unitIds[this.targetIds[i]]) <= this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]) * 3 / 10 && this.battleData.getHp(this.unitIds[this.targetIds[i]]) > 0) {
                                this.unitSprites[this.targetIds[i]].setAction(4);
                            }
                        }
                    }
                } else if (kind == 2) {
                    // clearAllyStatus leaves the icon visible. tickAllies hides it through
                    // clearEffectIfCured when the allies' phase ends. attackBonus stays on the
                    // sprite and raises later attack rolls by that percentage.
                    for (int i = 0; i < this.targetCount; i++) {
                        clearAllyStatus(this.targetIds[i]);
                        this.unitSprites[this.targetIds[i]].attackBonus = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].power;
                    }
                } else if (kind != 3) {
                    // Kind 4 has no downed check, so an ally at 0 HP comes back with HP and a
                    // standing pose. Its flag is set again at the next phase refresh.
                    if (kind == 4) {
                        for (int i = 0; i < this.targetCount; i++) {
                            this.unitSprites[this.targetIds[i]].showingDamage = true;
                            this.hitResult = 3;
                            int healed = clampAdd(this.battleData.getHp(this.unitIds[this.targetIds[i]]), this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]) * this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].power / 100,
                                    this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]));
                            this.unitSprites[this.targetIds[i]].damage = healed - this.battleData.getHp(this.unitIds[this.targetIds[i]]);
                            this.battleData.setHp(this.unitIds[this.targetIds[i]], healed);
                            if (this.battleData.getHp(this.unitIds[this.targetIds[i]]) > this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]) * 3 / 10) {
                                this.unitSprites[this.targetIds[i]].setAction(0);
                            } else if (this.battleData.getHp(this.unitIds[this.targetIds[i]]) <= this.battleData.getMaxHp(this.unitIds[this.targetIds[i]]) * 3 / 10 && this.battleData.getHp(this.unitIds[this.targetIds[i]]) > 0) {
                                this.unitSprites[this.targetIds[i]].setAction(4);
                            }
                        }
                    } else if (kind == 5) {
                        for (int i = 0; i < this.targetCount; i++) {
                            clearAllyStatus(this.targetIds[i]);
                        }
                    }
                }
                this.subState = 5;
                return;
            }
            // A short pause of three ticks before the turn ends.
            case 5:
                this.tickCount++;
                if (this.tickCount > 2) {
                    this.tickCount = 0;
                    this.subState = 6;
                    return;
                }
                break;
            // Clears the menu fields before handing over, since menuIndex and scrollOffset
            // selected the skill until now.
            case 6:
                this.menuIndex = 0;
                this.moveStep = 0;
                this.phaseStep = 0;
                this.aliveFlags[this.cursor] = false;
                endUnitTurn(this.cursor);
                this.menuState = 0;
                this.subState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * The shop uses the same three-row window as the skill menu, over shopList.itemEntries[0]. menuState
     * 0 is the list, 1 the quantity picker, and 2 the result notice.
     */
    private void updateShopMenu() {
        switch (this.menuState) {
            case 0:
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                        this.menuIndex = 0;
                    }
                    this.textScroll = -160;
                }
                // Down scrolls once the highlight passes row 2 while entries remain below.
                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    this.menuIndex++;
                    if (this.menuIndex > 2) {
                        if (this.menuIndex + this.scrollOffset < this.shopList.itemEntries[0].length) {
                            this.scrollOffset++;
                        }
                        this.menuIndex = 2;
                    }
                    this.textScroll = -160;
                }
                if (GameCanvas.keyLeft) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyOk) {
                    GameCanvas.clearKeys();
                    this.menuState = 1;
                    // The picker always starts at one unit.
                    this.quantity = 1;
                }
                if (GameCanvas.keyBack) {
                    GameCanvas.clearKeys();
                    setState(1);
                    return;
                }
                break;
            case 1:
                // Up and down are not cleared here, so the quantity changes on every tick the key
                // flag stays set. It is kept at least 1 and at most 99 minus the count already
                // carried.
                if (GameCanvas.keyUp) {
                    this.quantity--;
                    if (this.quantity < 1) {
                        this.quantity = 1;
                    }
                }
                if (GameCanvas.keyDown) {
                    this.quantity++;
                    // at most 99 of one item can be carried
                    if (this.battleData.inventory.indexOf(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].itemId) != -1) {
                        // Owning 95 of the item caps the quantity at 4.
                        if (this.quantity > 99 - this.battleData.inventory.items[this.battleData.inventory.indexOf(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].itemId)].count) {
                            this.quantity = 99 - this.battleData.inventory.items[this.battleData.inventory.indexOf(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].itemId)].count;
                        }
                    } else if (this.quantity > 99) {
                        this.quantity = 99;
                    }
                }
                if (GameCanvas.keyLeft) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.clearKeys();
                }
                // The carry check comes before the gold check, so an over-limit purchase reports 2
                // even when gold is short. Gold is paid and items are added only when both checks
                // pass.
                if (GameCanvas.keyOk || GameCanvas.keyFire) {
                    GameCanvas.clearKeys();
                    if (this.battleData.inventory.indexOf(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].itemId) != -1) {
                        if (this.quantity + this.battleData.inventory.items[this.battleData.inventory.indexOf(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].itemId)].count > 99) {
                            this.shopResult = 2;
                        } else if (this.battleData.gold >= this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].price * this.quantity) {
                            this.battleData.gold -= this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].price * this.quantity;
                            this.battleData.inventory.add(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].itemId, this.quantity);
                            this.shopResult = 0;
                        } else {
                            this.shopResult = 1;
                        }
                    } else if (this.battleData.gold >= this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].price * this.quantity) {
                        this.battleData.gold -= this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].price * this.quantity;
                        this.battleData.inventory.add(this.shopList.itemEntries[0][this.menuIndex + this.scrollOffset].itemId, this.quantity);
                        this.shopResult = 0;
                    } else {
                        this.shopResult = 1;
                    }
                    this.menuState = 2;
                }
                if (GameCanvas.keyBack) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    return;
                }
                break;
            case 2:
                if (!GameCanvas.keyOk && !GameCanvas.keyFire) {
                    break;
                }
                GameCanvas.clearKeys();
                // After a not-enough-gold notice, OK also leaves the battle screen for
                // pendingScene 5, with resumeState 11.
                if (this.shopResult == 1) {
                    this.shopResult = 0;
                    this.gameCanvas.resumeState = 11;
                    GameCanvas.pendingScene = 5;
                    this.gameCanvas.startTransition(50);
                }
                this.menuState = 0;
                this.quantity = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Item use, by menuState. 0 is the list, 1 target choice and use, and 2 waits for the heal
     * effect and shows popups. 3 consumes one item and ends the turn. 4 is the escape notice and 5
     * the cannot-use notice.
     */
    private void updateItemMenu() {
        switch (this.menuState) {
            case 0:
                // Back goes straight to state 1 without setState, so the wheel does not slide in
                // again.
                if (GameCanvas.keyBack) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    this.menuIndex = 0;
                    this.scrollOffset = 0;
                    this.state = 1;
                }
                // With no items the list only answers Back.
                if (this.battleData.inventory.items == null) {
                    return;
                }
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                        this.menuIndex = 0;
                    }
                    this.textScroll = -160;
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    this.menuIndex++;
                    if (this.battleData.inventory.items.length > 2) {
                        if (this.menuIndex > 2) {
                            if (this.menuIndex + this.scrollOffset < this.battleData.inventory.items.length) {
                                this.scrollOffset++;
                                this.menuIndex = 2;
                            } else {
                                this.menuIndex = 2;
                            }
                        }
                    } else if (this.menuIndex > this.battleData.inventory.items.length - 1) {
                        this.menuIndex = this.battleData.inventory.items.length - 1;
                    }
                    this.textScroll = -160;
                }
                if (GameCanvas.keyLeft) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.clearKeys();
                }
                if (GameCanvas.keyOk) {
                    GameCanvas.clearKeys();
                    // Category 10 items cannot be chosen; OK does nothing for them.
                    if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].category != 10) {
                        this.menuState = 1;
                        this.quantity = 1;
                        this.targetIndex = 0;
                        return;
                    }
                }
                break;
            case 1:
                // Target choice wraps over all allies, downed ones included.
                if (GameCanvas.keyUp) {
                    GameCanvas.clearKeys();
                    this.targetIndex--;
                    if (this.targetIndex < 0) {
                        this.targetIndex = this.unitCount - 1;
                    }
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.clearKeys();
                    this.targetIndex++;
                    if (this.targetIndex > this.unitCount - 1) {
                        this.targetIndex = 0;
                    }
                }
                if (GameCanvas.keyOk || GameCanvas.keyFire) {
                    GameCanvas.clearKeys();
                    // Category 3: with canUseItem, one is removed at once and the escape notice
                    // opens, whose OK sets screenState 47. Otherwise the cannot-use notice opens.
                    if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].category == 3) {
                        if (this.canUseItem) {
                            this.battleData.inventory.removeItem(this.menuIndex + this.scrollOffset, 1);
                            this.menuState = 4;
                        } else {
                            this.menuState = 5;
                        }
                    } else if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].category == 2) {
                        if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].scope == 0) {
                            switch (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power) {
                                case 1:
                                    this.unitSprites[this.targetIndex].stunTurns = 0;
                                    break;
                                case 2:
                                    this.unitSprites[this.targetIndex].poisonDamage = 0;
                                    this.unitSprites[this.targetIndex].poisonTurns = 0;
                                    break;
                                case 3:
                                    this.unitSprites[this.targetIndex].confuseTurns = 0;
                                    break;
                                case 4:
                                    clearAllyStatus(this.targetIndex);
                                    break;
                                default:
                                    break;
                            }
                            clearEffectIfCured(this.targetIndex);
                            this.menuState = 3;
                        } else {
                            for (int i = 0; i < this.unitCount; i++) {
                                switch (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power) {
                                    case 1:
                                        this.unitSprites[i].stunTurns = 0;
                                        break;
                                    case 2:
                                        this.unitSprites[i].poisonDamage = 0;
                                        this.unitSprites[i].poisonTurns = 0;
                                        break;
                                    case 3:
                                        this.unitSprites[i].confuseTurns = 0;
                                        break;
                                    case 4:
                                        clearAllyStatus(i);
                                        break;
                                    default:
                                        break;
                                }
                                clearEffectIfCured(i);
                            }
                            this.menuState = 3;
                        }
                    } else if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].scope == 0) {
                        this.hitResult = 3;
                        applyItem(this.targetIndex);
                        if (this.battleData.getHp(this.unitIds[this.targetIndex]) > 0) {
                            spawnEffect(this.targetIndex, 5, 11, 0, this.unitSprites[this.targetIndex].x, this.unitSprites[this.targetIndex].y, true);
                            this.menuState = 2;
                        } else if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power <= 0 || this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpPower <= 0) {
                            this.menuState = 5;
                        } else {
                            spawnEffect(this.targetIndex, 5, 11, 0, this.unitSprites[this.targetIndex].x, this.unitSprites[this.targetIndex].y, true);
                            this.menuState = 2;
                        }
                    } else {
                        // For a party item every ally gets applyItem, but only living allies play
                        // effect 11.
                        for (int i = 0; i < this.unitCount; i++) {
                            this.hitResult = 3;
                            applyItem(i);
                            if (this.battleData.getHp(this.unitIds[i]) > 0) {
                                spawnEffect(i, 5, 11, 0, this.unitSprites[i].x, this.unitSprites[i].y, true);
                            }
                        }
                        this.menuState = 2;
                    }
                }
                if (GameCanvas.keyBack) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    this.targetIndex = 0;
                    return;
                }
                break;
            case 2:
                // Once effect 11 is gone the popups start, and hitResult 3 makes them read "+n".
                if (isEffectDone(11, 0)) {
                    if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].scope == 0) {
                        this.hitResult = 3;
                        if (this.battleData.getHp(this.unitIds[this.targetIndex]) > 0) {
                            this.unitSprites[this.targetIndex].showingDamage = true;
                        }
                    } else {
                        for (int i = 0; i < this.unitCount; i++) {
                            this.hitResult = 3;
                            if (this.battleData.getHp(this.unitIds[i]) > 0) {
                                this.unitSprites[i].showingDamage = true;
                            }
                        }
                    }
                    this.menuState = 3;
                    return;
                }
                break;
            case 3:
                // freeAction 0 uses up the ally's turn. Otherwise its flag stays set and
                // endUnitTurn can hand the same ally the cursor again. Either way one item is
                // removed and endUnitTurn runs, which also applies this ally's poison.
                if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].freeAction == 0) {
                    this.aliveFlags[this.cursor] = false;
                }
                this.battleData.inventory.removeItem(this.menuIndex + this.scrollOffset, 1);
                endUnitTurn(this.cursor);
                return;
            case 4:
                if (!GameCanvas.keyOk && !GameCanvas.keyFire) {
                    break;
                }
                GameCanvas.clearKeys();
                GameCanvas.screenState = 47;
                return;
            case 5:
                if (!GameCanvas.keyOk && !GameCanvas.keyFire) {
                    break;
                }
                GameCanvas.clearKeys();
                this.menuState = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Guard halves defense into guardDefense (45 gives 22) for two counts of tickAllies, which
     * runs when the allies' phase ends. guardTurns becomes 1 before the enemy phase and 0 at the
     * end of the next allies' phase, so the guard covers one enemy phase. The whole action runs in
     * a single tick.
     */
    private void updateGuard() {
        this.unitSprites[this.cursor].guardDefense = this.battleData.getDefense(this.unitIds[this.cursor]) >> 1;
        this.unitSprites[this.cursor].guardTurns = 2;
        spawnEffect(this.cursor, 5, 14, 0, this.unitSprites[this.cursor].x, this.unitSprites[this.cursor].y, true);
        this.aliveFlags[this.cursor] = false;
        endUnitTurn(this.cursor);
    }

    /**
     * Wipe-out sequence by menuIndex. 0 starts a red flash, overlay and shake. 1 waits until paint
     * has ended all three, then sets every living foe to 0 HP, hides it and plays its vanish
     * effect. 2 waits for those effects. 3 calls endUnitTurn, which finds every foe down and opens
     * the reward screen.
     */
    private void updateWipeOut() {
        switch (this.menuIndex) {
            case 0:
                this.redFlash = true;
                this.overlayActive = true;
                this.shakeActive = true;
                this.menuIndex = 1;
                return;
            case 1:
                if (!this.shakeActive && !this.overlayActive && !this.redFlash) {
                    for (int i = 0; i < this.battlers.length; i++) {
                        if (this.battlers[i].hp > 0) {
                            this.battlers[i].hp = 0;
                            clearFoeStatus(i);
                            this.foeSprites[i].visible = false;
                            spawnEffect(i, 2, 7, 0, this.foeSprites[i].x, this.foeSprites[i].y, false);
                        }
                    }
                    this.menuIndex = 2;
                    return;
                }
                break;
            case 2:
                if (isEffectDone(7, 0)) {
                    this.menuIndex = 3;
                    return;
                }
                break;
            case 3:
                this.menuIndex = 0;
                endUnitTurn(this.cursor);
                break;
            default:
                break;
        }
    }

    /**
     * True when no pooled sprite with this effect id and action is still visible. Both branches
     * test only visibility, so the sprite's kind does not change the result.
     */
    private boolean isEffectDone(int effectId, int action) {
        boolean running = false;
        for (int i = 0; i < this.effectCount; i++) {
            if (this.effectSprites[i].effectId == effectId && this.effectSprites[i].action == action) {
                if (this.effectSprites[i].kind != 2 && this.effectSprites[i].kind != 5) {
                    if (this.effectSprites[i].visible) {
                        running = true;
                        break;
                    }
                } else if (this.effectSprites[i].visible) {
                    running = true;
                    break;
                }
            }
        }
        if (!running) {
            return true;
        }
        return false;
    }

    /**
     * Ends one action. If every foe is at 0 HP, living allies take pose 7 and state 11 starts the
     * rewards. Otherwise poison hurts the acting ally and the first ally whose flag is still set
     * goes next, in state 12 if confused and state 0 otherwise. With no ally left, ally statuses
     * tick down, the flags refresh for the enemy phase, and state 8 begins.
     */
    private void endUnitTurn(int unit) {
        // Cleared first. Only finding another ally to act sets it again, and that is how the code
        // below tells whether the allies' phase is over.
        this.turnPending = false;
        boolean allDefeated = true;
        for (int i = 0; i < this.battlers.length; i++) {
            if (this.battlers[i].hp > 0) {
                allDefeated = false;
            }
        }
        if (allDefeated) {
            this.menuIndex = 0;
            this.resultShown = false;
            this.screenSlide = 0;
            this.victoryShown = false;
            this.resultPending = true;
            for (int i = 0; i < this.unitCount; i++) {
                if (this.battleData.getHp(this.unitIds[i]) > 0) {
                    this.unitSprites[i].setAction(7);
                }
            }
            this.state = 11;
            return;
        }
        // Ally poison deals damage at the end of that ally's own turn, using the amount tickAllies
        // has decayed so far; the enemy phase's call when no ally could act (state 8) is nobody's
        // turn. hitResult 0 makes the popup read as a plain hit.
        if (this.unitSprites[unit].poisonTurns > 0 && this.state != 8) {
            this.unitSprites[unit].showingDamage = true;
            this.unitSprites[unit].popupX = 0;
            this.unitSprites[unit].popupY = 0;
            this.hitResult = 0;
            this.unitSprites[unit].damage = this.unitSprites[unit].poisonDamage;
            this.battleData.setHp(this.unitIds[unit], subtractFloor(this.battleData.getHp(this.unitIds[unit]), this.unitSprites[unit].damage));
            if (this.battleData.getHp(this.unitIds[unit]) <= 0) {
                this.unitSprites[unit].setAction(5);
                this.aliveFlags[unit] = false;
            } else if (this.battleData.getHp(this.unitIds[unit]) <= this.battleData.getMaxHp(this.unitIds[unit]) * 3 / 10) {
                this.unitSprites[unit].setAction(4);
            }
        }
        // Only the first set flag is considered, so allies act in slot order unless the player
        // moves the cursor in state 0.
        int next = 0;
        while (next < this.aliveFlags.length) {
            if (!this.aliveFlags[next]) {
                next++;
                continue;
            }
            if (this.unitSprites[next].confuseTurns > 0) {
                this.turnPending = true;
                this.phaseStep = 0;
                this.state = 12;
            } else {
                this.turnPending = true;
                this.cursor = next;
                this.state = 0;
            }
            break;
        }
        // no ally left to act: the enemies take their turn
        if (!this.turnPending) {
            this.menuIndex = 0;
            this.cursor = 0;
            // tickAllies runs before the refreshes, and turnPending is false, so refreshAliveFlags
            // marks every living ally as a target and refreshFoeFlags leaves stunned foes out.
            tickAllies();
            refreshAliveFlags();
            refreshFoeFlags();
            this.aiPhase = 0;
            this.state = 8;
        }
    }

    /**
     * Enemy phase. aiPhase 0 takes the first foe still ready, and with none left the phase ends.
     * Each foe waits 11 ticks, takes its poison damage if any, then acts once and clears its own
     * foeReady.
     */
    private void updateEnemyTurn() {
        switch (this.aiPhase) {
            case 0: {
                boolean found = false;
                for (int i = 0; i < this.foeReady.length; i++) {
                    if (this.foeReady[i]) {
                        found = true;
                        this.actorIndex = i;
                        break;
                    }
                }
                // Phase end. Foe statuses tick down, then turnPending goes true before the
                // refreshes, so stunned allies are left out and every visible foe becomes
                // targetable. If foes remain and an ally can act, state 12 lets confused allies go
                // first. Otherwise endUnitTurn(0) runs while the state is still 8, so no poison
                // applies, and it either opens the rewards or starts another enemy phase when
                // every ally is stunned or down.
                if (!found) {
                    this.turnPending = true;
                    this.menuIndex = 0;
                    tickEnemies();
                    refreshAliveFlags();
                    refreshFoeFlags();
                    boolean allDefeated = true;
                    for (int i = 0; i < this.battlers.length; i++) {
                        if (this.battlers[i].hp > 0) {
                            allDefeated = false;
                            break;
                        }
                    }
                    if (!allDefeated) {
                        boolean anyAlive = false;
                        for (int i = 0; i < this.aliveFlags.length; i++) {
                            if (this.aliveFlags[i]) {
                                anyAlive = true;
                                break;
                            }
                        }
                        if (anyAlive) {
                            this.cursor = 0;
                            this.cursor = nextEnabled(this.aliveFlags, 0, this.unitCount);
                            this.phaseStep = 0;
                            this.state = 12;
                            break;
                        }
                    }
                    this.menuIndex = 0;
                    this.moveStep = 0;
                    this.phaseStep = 0;
                    endUnitTurn(0);
                    this.menuState = 0;
                    this.subState = 0;
                    return;
                }
                this.tickCount++;
                // The foe waits until the 11th tick before doing anything.
                if (this.tickCount > 10) {
                    this.tickCount = 0;
                    // Foe poison hits when the foe's turn comes. A foe killed by it vanishes and
                    // loses its action, and aiPhase stays 0 so the next foe is picked.
                    if (this.foeSprites[this.actorIndex].poisonTurns > 0) {
                        this.foeSprites[this.actorIndex].showingDamage = true;
                        this.foeSprites[this.actorIndex].popupX = 0;
                        this.foeSprites[this.actorIndex].popupY = 0;
                        this.hitResult = 0;
                        this.foeSprites[this.actorIndex].damage = this.foeSprites[this.actorIndex].poisonDamage;
                        this.battlers[this.actorIndex].hp = subtractFloor(this.battlers[this.actorIndex].hp, this.foeSprites[this.actorIndex].poisonDamage);
                        if (this.battlers[this.actorIndex].hp <= 0) {
                            clearFoeStatus(this.actorIndex);
                            spawnEffect(this.actorIndex, 2, 7, 0, this.foeSprites[this.actorIndex].x, this.foeSprites[this.actorIndex].y, false);
                            this.foeSprites[this.actorIndex].visible = false;
                            this.foeReady[this.actorIndex] = false;
                            break;
                        }
                        this.aiPhase = 1;
                        break;
                    }
                    this.aiPhase = 1;
                    break;
                }
                return;
            }
            case 1:
                // A confused foe targets a random ally on a roll of 0 and another living foe
                // otherwise. A failed pick is rolled again next tick. If only one foe is visible,
                // it gives up its turn.
                if (this.foeSprites[this.actorIndex].confuseTurns > 0) {
                    int roll = Draw.random(0, 5);
                    if (roll == 0) {
                        this.targetSlot = Draw.random(0, this.unitCount - 1);
                        if (this.aliveFlags[this.targetSlot]) {
                            this.aiPhase = 2;
                        }
                    } else {
                        this.targetSlot = Draw.random(0, this.foeCount - 1);
                        if (this.battlers[this.targetSlot].hp > 0 && this.targetSlot != this.actorIndex) {
                            this.aiPhase = 3;
                        }
                        int visibleFoes = 0;
                        for (int i = 0; i < this.foeSprites.length; i++) {
                            if (this.foeSprites[i].visible) {
                                visibleFoes++;
                            }
                        }
                        if (visibleFoes == 1) {
                            this.foeReady[this.actorIndex] = false;
                            this.aiPhase = 0;
                        }
                    }
                } else {
                    // A non-confused foe uses a skill only on a roll of 0, and only if skillIds[0]
                    // is non-negative. When slot 1 is also set, Draw.random(0, 1) picks between
                    // them. Any other roll, or having no skill, means a basic attack on a random
                    // living ally; an unusable pick is rolled again next tick.
                    int roll = Draw.random(0, 5);
                    if (roll == 0) {
                        if (this.battlers[this.actorIndex].skillIds[0] >= 0) {
                            if (this.battlers[this.actorIndex].skillIds[1] >= 0) {
                                int pick = Draw.random(0, 1);
                                if (pick == 0) {
                                    this.aiPhase = 4;
                                } else {
                                    this.aiPhase = 5;
                                }
                            } else {
                                this.aiPhase = 4;
                            }
                        } else {
                            this.targetSlot = Draw.random(0, this.unitCount - 1);
                            if (this.aliveFlags[this.targetSlot]) {
                                this.aiPhase = 2;
                                this.actionStep = 0;
                            }
                        }
                    } else {
                        this.targetSlot = Draw.random(0, this.unitCount - 1);
                        if (this.aliveFlags[this.targetSlot]) {
                            this.aiPhase = 2;
                        }
                    }
                }
                this.actionStep = 0;
                return;
            case 2:
                switch (this.actionStep) {
                    case 0: {
                        boolean arrivedX = false;
                        boolean arrivedY = false;
                        // Walk example: a foe at (50, 124) moving toward an ally at (250, 135)
                        // gets stepX = (250 - 70) / 5 = 36 and stepY = |135 - 125| / 5 = 2. x goes
                        // 50, 86, 122, 158, 194, 230 and stops once x + 20 reaches the ally's x.
                        int stepX = (this.unitPositions[this.targetSlot][0] - (this.foePositions[this.actorIndex][0] + 20)) / 5;
                        int stepY = Math.abs(this.unitPositions[this.targetSlot][1] - (this.foePositions[this.actorIndex][1] + 1)) / 5;
                        if (this.foeSprites[this.actorIndex].x + 20 < this.unitSprites[this.targetSlot].x) {
                            this.foeSprites[this.actorIndex].x += stepX;
                        } else {
                            arrivedX = true;
                        }
                        if (this.foeSprites[this.actorIndex].y + 1 > this.unitSprites[this.targetSlot].y + stepY) {
                            this.foeSprites[this.actorIndex].y -= stepY;
                        } else if (this.foeSprites[this.actorIndex].y + 1 < this.unitSprites[this.targetSlot].y - stepY) {
                            this.foeSprites[this.actorIndex].y += stepY;
                        } else {
                            arrivedY = true;
                        }
                        if (arrivedX && arrivedY) {
                            this.foeSprites[this.actorIndex].setAction(1);
                            this.actionStep = 1;
                        }
                        break;
                    }
                    case 1:
                        if (this.foeSprites[this.actorIndex].isActionDone()) {
                            this.unitSprites[this.targetSlot].setAction(6);
                            spawnEffect(this.targetSlot, 5, 10, 1, this.unitSprites[this.targetSlot].x, this.unitSprites[this.targetSlot].y, true);
                            this.foeSprites[this.actorIndex].setAction(0);
                            // The basic attack's roll uses the ally's dodge rate and the foe's
                            // crit rate.
                            this.hitResult = rollHitResult(this.battleData.getDodgeRate(this.unitIds[this.targetSlot]), this.battlers[this.actorIndex].critRate);
                            this.actionStep = 2;
                        }
                        break;
                    case 2: {
                        // Being hit gives the ally 10 rage, even on a dodge. Damage is attack less
                        // defense plus guardDefense, floored at 0, so attack 50 against 30 + 15
                        // leaves 5.
                        this.battleData.setRage(this.unitIds[this.targetSlot], clampAdd(this.battleData.getRage(this.unitIds[this.targetSlot]), 10, BattleData.maxRage()));
                        this.unitSprites[this.targetSlot].x = this.unitPositions[this.targetSlot][0] + 5;
                        this.unitSprites[this.targetSlot].showingDamage = true;
                        this.unitSprites[this.targetSlot].damage = subtractFloor(this.battlers[this.actorIndex].attack, this.battleData.getDefense(this.unitIds[this.targetSlot]) + this.unitSprites[this.targetSlot].guardDefense);
                        if (this.hitResult == 1) {
                            this.unitSprites[this.targetSlot].damage = 0;
                        } else if (this.hitResult == 2) {
                            this.overlayActive = true;
                            this.shakeActive = true;
                            this.flashActive = true;
                            this.flashTimer = 0;
                            this.unitSprites[this.targetSlot].damage += this.unitSprites[this.targetSlot].damage;
                        }
                        this.battleData.setHp(this.unitIds[this.targetSlot], subtractFloor(this.battleData.getHp(this.unitIds[this.targetSlot]), this.unitSprites[this.targetSlot].damage));
                        this.actionStep = 3;
                        break;
                    }
                    case 3:
                        if (this.unitSprites[this.targetSlot].action == 6 && this.unitSprites[this.targetSlot].isActionDone()) {
                            if (this.battleData.getHp(this.unitIds[this.targetSlot]) <= 0) {
                                this.unitSprites[this.targetSlot].setAction(5);
                                this.aliveFlags[this.targetSlot] = false;
                            } else if (this.battleData.getHp(this.unitIds[this.targetSlot]) * 10 / 3 <= this.battleData.getMaxHp(this.unitIds[this.targetSlot])) {
                                this.unitSprites[this.targetSlot].setAction(4);
                            } else {
                                this.unitSprites[this.targetSlot].setAction(0);
                            }
                            // The foe walks back to its slot and is marked as done. tickCount
                            // restarts, so the next foe waits its own 11 ticks.
                            this.aiPhase = 0;
                            this.foeSprites[this.actorIndex].x = this.foePositions[this.actorIndex][0];
                            this.foeSprites[this.actorIndex].y = this.foePositions[this.actorIndex][1];
                            this.foeReady[this.actorIndex] = false;
                            this.tickCount = 0;
                            this.actionStep = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (this.actionStep) {
                    case 0: {
                        boolean arrivedX = false;
                        boolean arrivedY = false;
                        // Same walk, toward another foe, with no 1 px y offset.
                        int stepX = (this.foePositions[this.targetSlot][0] - (this.foePositions[this.actorIndex][0] + 20)) / 5;
                        int stepY = Math.abs(this.foePositions[this.targetSlot][1] - this.foePositions[this.actorIndex][1]) / 5;
                        if (this.foeSprites[this.actorIndex].x + 20 < this.foeSprites[this.targetSlot].x) {
                            this.foeSprites[this.actorIndex].x += stepX;
                        } else {
                            arrivedX = true;
                        }
                        if (this.foeSprites[this.actorIndex].y > this.foeSprites[this.targetSlot].y + stepY) {
                            this.foeSprites[this.actorIndex].y -= stepY;
                        } else if (this.foeSprites[this.actorIndex].y < this.foeSprites[this.targetSlot].y - stepY) {
                            this.foeSprites[this.actorIndex].y += stepY;
                        } else {
                            arrivedY = true;
                        }
                        if (arrivedX && arrivedY) {
                            this.foeSprites[this.actorIndex].setAction(1);
                            this.actionStep = 1;
                        }
                        break;
                    }
                    case 1:
                        if (this.foeSprites[this.actorIndex].action == 1 && this.foeSprites[this.actorIndex].isActionDone()) {
                            this.foeSprites[this.actorIndex].setAction(0);
                            this.foeSprites[this.targetSlot].setAction(2);
                            // The roll uses the target foe's dodge rate and the acting foe's crit
                            // rate.
                            this.hitResult = rollHitResult(this.battlers[this.targetSlot].dodgeRate, this.battlers[this.actorIndex].critRate);
                            this.actionStep = 2;
                        }
                        break;
                    case 2:
                        spawnEffect(this.targetSlot, 5, 10, 1, this.foeSprites[this.targetSlot].x, this.foeSprites[this.targetSlot].y, false);
                        this.foeSprites[this.targetSlot].x = this.foePositions[this.targetSlot][0] + 5;
                        this.foeSprites[this.targetSlot].showingDamage = true;
                        // Foe-on-foe damage is attack less the target's defense, and a target
                        // brought to 0 HP vanishes at once.
                        this.foeSprites[this.targetSlot].damage = subtractFloor(this.battlers[this.actorIndex].attack, this.battlers[this.targetSlot].defense);
                        if (this.hitResult == 1) {
                            this.foeSprites[this.targetSlot].damage = 0;
                        } else if (this.hitResult == 2) {
                            this.overlayActive = true;
                            this.shakeActive = true;
                            this.flashActive = true;
                            this.flashTimer = 0;
                            this.foeSprites[this.targetSlot].damage += this.foeSprites[this.targetSlot].damage;
                        }
                        this.battlers[this.targetSlot].hp = subtractFloor(this.battlers[this.targetSlot].hp, this.foeSprites[this.targetSlot].damage);
                        if (this.battlers[this.targetSlot].hp <= 0) {
                            clearFoeStatus(this.targetSlot);
                            spawnEffect(this.targetSlot, 2, 7, 0, this.foeSprites[this.targetSlot].x, this.foeSprites[this.targetSlot].y, false);
                            this.foeSprites[this.targetSlot].visible = false;
                            this.foeReady[this.targetSlot] = false;
                        }
                        if (this.foeSprites[this.targetSlot].action == 2 && this.foeSprites[this.targetSlot].isActionDone()) {
                            this.foeSprites[this.targetSlot].setAction(0);
                        }
                        this.actionStep = 3;
                        break;
                    case 3:
                        // The acting foe returns only after the target is back in pose 0. A target
                        // that vanished keeps its hit pose until its animation finishes, and this
                        // step sets it back to 0.
                        if (this.foeSprites[this.targetSlot].action == 0) {
                            this.foeSprites[this.actorIndex].x = this.foePositions[this.actorIndex][0];
                            this.foeSprites[this.actorIndex].y = this.foePositions[this.actorIndex][1];
                            this.foeReady[this.actorIndex] = false;
                            this.tickCount = 0;
                            this.aiPhase = 0;
                            this.actionStep = 0;
                            break;
                        }
                        if (this.foeSprites[this.targetSlot].action == 2 && this.foeSprites[this.targetSlot].isActionDone()) {
                            this.foeSprites[this.targetSlot].setAction(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                updateFoeSkill(0);
                return;
            case 5:
                updateFoeSkill(1);
                break;
            default:
                break;
        }
    }

    /**
     * State 9 pages. Each page slides in by 60 per tick until screenSlide reaches 320 (60 up to
     * 300, then 360 clamped), accepts OK, then slides out until 640. Input is locked while a page
     * slides. The drop page (menuIndex 0) is followed by one level-up page per levelUpList row
     * when any ally levelled, and the last page sets screenState 47.
     */
    private void updateVictory() {
        if (this.menuIndex == 0) {
            if (!this.resultDone) {
                GameCanvas.inputLocked = true;
                this.screenSlide += 60;
                if (this.screenSlide >= 320) {
                    this.screenSlide = 320;
                    this.victoryShown = true;
                    GameCanvas.inputLocked = false;
                }
            }
            if (this.victoryShown && (GameCanvas.keyOk || GameCanvas.keyFire)) {
                GameCanvas.clearKeys();
                this.resultDone = true;
                this.victoryShown = false;
                GameCanvas.inputLocked = true;
            }
            if (this.resultDone) {
                this.screenSlide += 60;
                if (this.screenSlide >= 640) {
                    this.screenSlide = 0;
                    this.resultShown = false;
                    this.resultDone = false;
                    this.screenSlide = 0;
                    // With at least one level-up, the level-up pages follow, starting from
                    // expIndex 0.
                    if (this.levelUpCount > 0) {
                        this.menuIndex = 1;
                        return;
                    }
                    this.menuIndex = 0;
                    GameCanvas.screenState = 47;
                    return;
                }
            }
        } else if (this.menuIndex == 1) {
            if (!this.resultDone) {
                GameCanvas.inputLocked = true;
                this.screenSlide += 60;
                if (this.screenSlide >= 320) {
                    this.screenSlide = 320;
                    this.victoryShown = true;
                    GameCanvas.inputLocked = false;
                }
            }
            if (this.victoryShown && (GameCanvas.keyOk || GameCanvas.keyFire)) {
                GameCanvas.clearKeys();
                this.resultDone = true;
                this.victoryShown = false;
                GameCanvas.inputLocked = true;
            }
            if (this.resultDone) {
                this.screenSlide += 60;
                if (this.screenSlide >= 640) {
                    this.screenSlide = 0;
                    this.resultShown = false;
                    this.resultDone = false;
                    this.screenSlide = 0;
                    // expIndex walks through the levelUpList rows. After the last row it resets
                    // and the battle ends.
                    this.expIndex++;
                    if (this.expIndex >= this.levelUpCount) {
                        this.menuIndex = 0;
                        this.expIndex = 0;
                        GameCanvas.screenState = 47;
                    }
                    GameCanvas.inputLocked = false;
                }
            }
        }
    }

    /**
     * State 11. The first call computes the rewards once: gold, drops, quest kills, MP
     * regeneration and experience, then it collects level-ups. Every call then hides status icons,
     * waits for the other effects to finish, and runs the reward panel's slide-in, OK and
     * slide-out, after which state 9 shows drops and level-ups.
     */
    private void updateResult() {
        if (this.resultPending) {
            this.goldReward = 0;
            this.lootList = null;
            // Ten rows are enough, because each foe adds at most one drop and there are at most
            // five foes.
            this.lootList = new int[10][2];
            this.lootCount = 0;
            for (int i = 0; i < this.lootList.length; i++) {
                this.lootList[i][0] = -1;
                this.lootList[i][1] = -1;
            }
            // Every foe's gold counts, whatever the drop rolls.
            for (int i = 0; i < this.battlers.length; i++) {
                this.goldReward += this.battlers[i].gold;
            }
            this.battleData.gold += this.goldReward;
            // each enemy has a 20% drop chance; the drop table depends on its level
            for (int i = 0; i < this.battlers.length; i++) {
                if (Draw.chance(20, 100)) {
                    int group;
                    int pick;
                    // The drop table depends on foe level: 0..29 draws from lootGroups[0], 30..59
                    // from [1], and anything higher from [2].
                    if (this.battlers[i].level / 30 == 0) {
                        group = 0;
                        pick = Draw.random(0, lootGroups[0].length - 1);
                    } else if (this.battlers[i].level / 30 == 1) {
                        group = 1;
                        pick = Draw.random(0, lootGroups[1].length - 1);
                    } else {
                        group = 2;
                        pick = Draw.random(0, lootGroups[2].length - 1);
                    }
                    // A repeated item raises the count of its existing row instead of adding a new
                    // one.
                    boolean isNew = true;
                    for (int j = 0; j < this.lootCount; j++) {
                        if (this.lootList[j][0] == lootGroups[group][pick]) {
                            this.lootList[j][1]++;
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        this.lootList[this.lootCount][0] = lootGroups[group][pick];
                        this.lootList[this.lootCount][1] = 1;
                        this.lootCount++;
                    }
                }
            }
            if (this.lootCount > 0) {
                for (int i = 0; i < this.lootCount; i++) {
                    // On area 27, map 17, when Draw.random(0, 60) exceeds 10, the first drop row
                    // becomes one unit of item 17 and replaces whatever was rolled there.
                    if (i == 0 && Draw.random(0, 60) > 10 && this.gameCanvas.areaId == 27 && this.gameCanvas.mapIndex == 17) {
                        this.lootList[0][0] = 17;
                        this.lootList[0][1] = 1;
                    }
                    // Item 15 is also counted into gameData.redStoneCount as well as going into
                    // the inventory.
                    if (this.lootList[i][0] == 15) {
                        this.gameCanvas.gameData.redStoneCount += this.lootList[i][1];
                    }
                    this.battleData.inventory.add(this.lootList[i][0], this.lootList[i][1]);
                }
            }
            // Unfinished type-1 quests gain one progress for each defeated foe whose typeId
            // matches targetId, up to goal.
            if (this.gameCanvas.activeQuests != null) {
                for (int i = 0; i < this.gameCanvas.activeQuests.length; i++) {
                    if (this.gameCanvas.quests[this.gameCanvas.activeQuests[i][0]].type == 1 && !this.gameCanvas.quests[this.gameCanvas.activeQuests[i][0]].finished) {
                        for (int j = 0; j < this.battlers.length; j++) {
                            if (this.gameCanvas.quests[this.gameCanvas.activeQuests[i][0]].targetId == this.battlers[j].typeId
                                    && this.gameCanvas.quests[this.gameCanvas.activeQuests[i][0]].progress < this.gameCanvas.quests[this.gameCanvas.activeQuests[i][0]].goal) {
                                this.gameCanvas.quests[this.gameCanvas.activeQuests[i][0]].progress++;
                            }
                        }
                    }
                }
            }
            // startLevel is recorded for every ally before experience is applied, so
            // collectLevelUps and the level-up page can compare against it.
            for (int i = 0; i < this.unitSprites.length; i++) {
                this.unitSprites[i].startLevel = this.battleData.getLevel(this.unitIds[i]);
                if (this.battleData.getHp(this.unitIds[i]) > 0) {
                    // Living allies regain 20% of max MP, capped, so 30 of 100 becomes 50.
                    int regen = 20 * this.battleData.getMaxMp(this.unitIds[i]) / 100;
                    int restored = this.battleData.getMp(this.unitIds[i]) + regen;
                    int mp = restored > this.battleData.getMaxMp(this.unitIds[i]) ? this.battleData.getMaxMp(this.unitIds[i]) : restored;
                    this.battleData.setMp(this.unitIds[i], mp);
                    this.unitSprites[i].expEarned = 0;
                    this.expGained = 0;
                    // Experience per foe. A foe at or above the ally's level gives exp plus 10%
                    // per level of difference. A foe more than 7 levels below gives 5% of exp, and
                    // one 1 to 7 levels below gives 10%. With exp 50, foe 12 against ally 10 gives
                    // 50 + 2 * 10 * 50 / 100 = 60, foe 10 against ally 12 gives 5, and foe 10
                    // against ally 20 gives 2.
                    for (int j = 0; j < this.battlers.length; j++) {
                        if (this.battlers[j].level >= this.battleData.getLevel(this.unitIds[i])) {
                            this.unitSprites[i].expEarned += (this.battlers[j].level - this.battleData.getLevel(this.unitIds[i])) * 10 * this.battlers[j].exp / 100 + this.battlers[j].exp;
                            this.expGained += (this.battlers[j].level - this.battleData.getLevel(this.unitIds[i])) * 10 * this.battlers[j].exp / 100 + this.battlers[j].exp;
                        } else if (this.battleData.getLevel(this.unitIds[i]) - this.battlers[j].level > 7) {
                            this.unitSprites[i].expEarned += 5 * this.battlers[j].exp / 100;
                            this.expGained += 5 * this.battlers[j].exp / 100;
                        } else if (this.battleData.getLevel(this.unitIds[i]) - this.battlers[j].level <= 7 && this.battleData.getLevel(this.unitIds[i]) > this.battlers[j].level) {
                            this.unitSprites[i].expEarned += 10 * this.battlers[j].exp / 100;
                            this.expGained += 10 * this.battlers[j].exp / 100;
                        }
                    }
                    // The total is split by unitCount, downed allies included, so 60 for three
                    // allies gives 20 each.
                    this.unitSprites[i].expEarned = this.unitSprites[i].expEarned / this.unitCount;
                    this.expGained = this.unitSprites[i].expEarned;
                    this.unitSprites[i].expPending = this.unitSprites[i].expEarned;
                    applyExp(i);
                }
            }
            collectLevelUps();
            this.menuIndex = 0;
            this.resultPending = false;
        }
        // Status icons (kind 4) are hidden here rather than waited for; only other visible effects
        // hold back the panel.
        boolean effectsDone = true;
        for (int i = 0; i < this.effectCount; i++) {
            if (this.effectSprites[i] != null) {
                if (this.effectSprites[i].kind != 4) {
                    if (this.effectSprites[i].visible) {
                        effectsDone = false;
                    }
                } else {
                    this.effectSprites[i].visible = false;
                }
            }
        }
        if (effectsDone) {
            this.resultShown = true;
            if (!this.resultDone) {
                GameCanvas.inputLocked = true;
                this.screenSlide += 60;
                if (this.screenSlide >= 320) {
                    this.screenSlide = 320;
                    this.victoryShown = true;
                    GameCanvas.inputLocked = false;
                }
            }
            if (this.victoryShown && (GameCanvas.keyOk || GameCanvas.keyFire)) {
                GameCanvas.clearKeys();
                this.resultDone = true;
                this.victoryShown = false;
                GameCanvas.inputLocked = true;
            }
            if (this.resultDone) {
                this.screenSlide += 60;
                if (this.screenSlide >= 640) {
                    this.screenSlide = 0;
                    this.resultShown = false;
                    this.resultDone = false;
                    this.screenSlide = 0;
                    this.state = 9;
                }
            }
        }
    }

    /**
     * Applies the selected inventory item to one ally and writes the amount gained into damage for
     * the "+n" popup. Category 0 restores HP and/or MP, category 1 adds rage, and category 2 only
     * resets a matching cooldown. An item with both HP and MP parts also works on a downed ally;
     * HP-only and MP-only items need the ally alive.
     */
    private void applyItem(int unit) {
        if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].category == 0) {
            if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power > 0 && this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpPower > 0) {
                // When power and mpPower are both 100 the ally gets full HP, MP and rage and a
                // standing pose.
                if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power == 100 && this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpPower == 100) {
                    this.unitSprites[unit].damage = clampAdd(this.battleData.getHp(this.unitIds[unit]), this.battleData.getMaxHp(this.unitIds[unit]), this.battleData.getMaxHp(this.unitIds[unit])) - this.battleData.getHp(this.unitIds[unit]);
                    this.battleData.setHp(this.unitIds[unit], this.battleData.getMaxHp(this.unitIds[unit]));
                    this.battleData.setMp(this.unitIds[unit], this.battleData.getMaxMp(this.unitIds[unit]));
                    this.battleData.setRage(this.unitIds[unit], BattleData.maxRage());
                    this.unitSprites[unit].setAction(0);
                    return;
                }
                // HP gain is maxHp * power / 100 + hpBonus, capped at maxHp. With maxHp 200, power
                // 25 and hpBonus 10 the gain is 60, so 170 HP becomes 200 and the popup shows 30.
                this.unitSprites[unit].damage = clampAdd(this.battleData.getHp(this.unitIds[unit]),
                        this.battleData.getMaxHp(this.unitIds[unit]) * this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power / 100 + this.battleData.inventory.items[this.menuIndex + this.scrollOffset].hpBonus, this.battleData.getMaxHp(this.unitIds[unit]))
                        - this.battleData.getHp(this.unitIds[unit]);
                this.battleData.setHp(this.unitIds[unit],
                        clampAdd(this.battleData.getHp(this.unitIds[unit]), this.battleData.getMaxHp(this.unitIds[unit]) * this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power / 100 + this.battleData.inventory.items[this.menuIndex + this.scrollOffset].hpBonus,
                        this.battleData.getMaxHp(this.unitIds[unit])));
                this.battleData.setMp(this.unitIds[unit],
                        clampAdd(this.battleData.getMp(this.unitIds[unit]), this.battleData.getMaxMp(this.unitIds[unit]) * this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpPower / 100 + this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpBonus,
                        this.battleData.getMaxMp(this.unitIds[unit])));
                if (this.battleData.getHp(this.unitIds[unit]) > this.battleData.getMaxHp(this.unitIds[unit]) * 3 / 10) {
                    this.unitSprites[unit].setAction(0);
                    return;
                }
                this.unitSprites[unit].setAction(4);
                return;
            }
            if (this.battleData.getHp(this.unitIds[unit]) > 0) {
                if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power > 0 && this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpPower == 0) {
                    this.unitSprites[unit].damage = clampAdd(this.battleData.getHp(this.unitIds[unit]),
                            this.battleData.getMaxHp(this.unitIds[unit]) * this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power / 100 + this.battleData.inventory.items[this.menuIndex + this.scrollOffset].hpBonus, this.battleData.getMaxHp(this.unitIds[unit]))
                            - this.battleData.getHp(this.unitIds[unit]);
                    this.battleData.setHp(this.unitIds[unit],
                            clampAdd(this.battleData.getHp(this.unitIds[unit]),
                            this.battleData.getMaxHp(this.unitIds[unit]) * this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power / 100 + this.battleData.inventory.items[this.menuIndex + this.scrollOffset].hpBonus, this.battleData.getMaxHp(this.unitIds[unit])));
                    if (this.battleData.getHp(this.unitIds[unit]) > this.battleData.getMaxHp(this.unitIds[unit]) * 3 / 10) {
                        this.unitSprites[unit].setAction(0);
                        return;
                    }
                    this.unitSprites[unit].setAction(4);
                    return;
                }
                // MP-only items show the MP gained in the popup and leave the pose as it is.
                if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power == 0 && this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpPower > 0) {
                    this.unitSprites[unit].damage = clampAdd(this.battleData.getMp(this.unitIds[unit]),
                            this.battleData.getMaxMp(this.unitIds[unit]) * this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpPower / 100 + this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpBonus, this.battleData.getMaxMp(this.unitIds[unit]))
                            - this.battleData.getMp(this.unitIds[unit]);
                    this.battleData.setMp(this.unitIds[unit],
                            clampAdd(this.battleData.getMp(this.unitIds[unit]),
                            this.battleData.getMaxMp(this.unitIds[unit]) * this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpPower / 100 + this.battleData.inventory.items[this.menuIndex + this.scrollOffset].mpBonus, this.battleData.getMaxMp(this.unitIds[unit])));
                    return;
                }
            }
        } else {
            if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].category == 1) {
                // Rage items add power up to maxRage. With power 30, 80 of 100 becomes 100 and the
                // popup shows 20.
                this.unitSprites[unit].damage = clampAdd(this.battleData.getRage(this.unitIds[unit]), this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power, BattleData.maxRage()) - this.battleData.getRage(this.unitIds[unit]);
                this.battleData.setRage(this.unitIds[unit], clampAdd(this.battleData.getRage(this.unitIds[unit]), this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power, BattleData.maxRage()));
                return;
            }
            if (this.battleData.inventory.items[this.menuIndex + this.scrollOffset].category == 2 && this.unitCooldowns[unit] == this.battleData.inventory.items[this.menuIndex + this.scrollOffset].power + 1) {
                this.unitCooldowns[unit] = 0;
            }
        }
    }

    /**
     * State 12. Confused allies that can still act go first, one at a time. Step 0 takes the first
     * such ally and clears its flag, step 1 rolls a target, and steps 2 and 3 run the normal
     * strike code against a foe or another ally. Each strike ends with endUnitTurn, which comes
     * back here while the next acting ally is confused. With no confused ally left, state 0 hands
     * control to the player.
     */
    private void updateConfusedAllies() {
        switch (this.phaseStep) {
            case 0: {
                boolean found = false;
                for (int i = 0; i < this.unitSprites.length; i++) {
                    if (this.aliveFlags[i] && this.unitSprites[i].confuseTurns > 0) {
                        this.selectedUnit = i;
                        this.aliveFlags[i] = false;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    this.phaseStep = 1;
                    break;
                }
                this.selectedUnit = 0;
                this.targetUnit = 0;
                this.phaseStep = 0;
                this.state = 0;
                return;
            }
            case 1: {
                // a confused ally attacks a random enemy or another ally
                int roll = Draw.random(0, 5);
                // A roll of 0 targets a random foe and anything else a random other ally. A dead
                // or self pick is rolled again next tick. If this ally is the only one alive, it
                // ends its turn instead.
                if (roll == 0) {
                    this.targetUnit = Draw.random(0, this.foeCount - 1);
                    if (this.battlers[this.targetUnit].hp > 0) {
                        this.phaseStep = 2;
                        this.moveStep = 0;
                        break;
                    }
                } else {
                    this.targetUnit = Draw.random(0, this.unitCount - 1);
                    if (this.battleData.getHp(this.unitIds[this.targetUnit]) > 0 && this.targetUnit != this.selectedUnit) {
                        this.phaseStep = 3;
                        this.moveStep = 0;
                    }
                    int aliveCount = 0;
                    for (int i = 0; i < this.unitSprites.length; i++) {
                        if (this.battleData.getHp(this.unitIds[i]) > 0) {
                            aliveCount++;
                        }
                    }
                    if (aliveCount == 1) {
                        this.aliveFlags[this.selectedUnit] = false;
                        this.phaseStep = 0;
                        endUnitTurn(this.selectedUnit);
                    }
                }
                return;
            }
            case 2:
                moveToTarget(this.selectedUnit, this.targetUnit);
                return;
            case 3:
                attackAlly(this.selectedUnit, this.targetUnit);
                break;
            default:
                break;
        }
    }

    /**
     * An ally's normal attack on a foe, used by state 2 and by confused allies. The ally walks
     * left to the foe, strikes, waits for the foe's hit pose, clears the foe if it is dead, and
     * ends its turn.
     */
    private void moveToTarget(int unit, int foe) {
        switch (this.moveStep) {
            case 0: {
                boolean arrivedX = false;
                boolean arrivedY = false;
                // Walk example: an ally at (250, 135) moving toward a foe at (50, 124) gets stepX
                // = (250 - 60) / 5 = 38 and stepY = |135 - 125| / 5 = 2. x goes 250, 212, 174,
                // 136, 98 and stops once it no longer exceeds 50 + 10 + 38; y goes 135 down to
                // 127.
                int stepX = (this.unitPositions[unit][0] - (this.foePositions[foe][0] + 10)) / 5;
                int stepY = Math.abs(this.unitPositions[unit][1] - (this.foePositions[foe][1] + 1)) / 5;
                if (this.unitSprites[unit].x > this.foeSprites[foe].x + 10 + stepX) {
                    this.unitSprites[unit].x -= stepX;
                } else {
                    arrivedX = true;
                }
                if (this.unitSprites[unit].y > this.foePositions[foe][1] + 1 + stepY) {
                    this.unitSprites[unit].y -= stepY;
                } else if (this.unitSprites[unit].y < this.foePositions[foe][1] + 1) {
                    this.unitSprites[unit].y += stepY;
                } else {
                    arrivedY = true;
                }
                // After arriving, three ticks pass before the swing. The foe is nudged 5 px left
                // as knockback, and the roll uses the foe's dodge rate and the ally's crit rate.
                if (arrivedX && arrivedY) {
                    this.tickCount++;
                    if (this.tickCount > 2) {
                        this.foeSprites[foe].x = this.foePositions[foe][0] - 5;
                        this.unitSprites[unit].setAction(2);
                        this.hitResult = 0;
                        this.tickCount = 0;
                        this.hitResult = rollHitResult(this.battlers[foe].dodgeRate, this.battleData.getCritRate(this.unitIds[unit]));
                        this.secondStrike = this.hitResult != 1;
                        this.moveStep = 2;
                    }
                }
                return;
            }
            case 1:
                return;
            case 2:
                // The character with unitIds 0 strikes at animation frame 2. If secondStrike
                // is set, it strikes a second time when its animation ends, with a fresh roll.
                // Every other character strikes once, when its animation ends.
                if (this.unitIds[unit] == 0) {
                    if (this.unitSprites[unit].animation.frame == 2 && !this.foeSprites[foe].showingDamage) {
                        spawnEffect(foe, 5, 10, 0, this.foeSprites[foe].x, this.foeSprites[foe].y, false);
                        this.foeSprites[foe].popupX = 0;
                        this.foeSprites[foe].popupY = 0;
                        this.foeSprites[foe].showingDamage = true;
                        int roll = Draw.random(this.battleData.getMinAttack(this.unitIds[unit]), this.battleData.getMaxAttack(this.unitIds[unit]));
                        this.foeSprites[foe].damage = subtractFloor(roll * (100 + this.unitSprites[unit].attackBonus) / 100, this.battlers[foe].defense);
                        if (this.hitResult == 1) {
                            this.foeSprites[foe].damage = 0;
                        } else if (this.hitResult == 2) {
                            this.overlayActive = true;
                            this.shakeActive = true;
                            this.flashActive = true;
                            this.flashTimer = 0;
                            this.foeSprites[foe].damage += this.foeSprites[foe].damage;
                        }
                        if (this.hitResult != 1) {
                            this.foeSprites[foe].setAction(2);
                        }
                        this.battlers[foe].hp = subtractFloor(this.battlers[foe].hp, this.foeSprites[foe].damage);
                    }
                    if (this.unitSprites[unit].animation.frame > 2) {
                        if (this.secondStrike) {
                            if (this.unitSprites[unit].isActionDone()) {
                                this.foeSprites[foe].setAction(2);
                                spawnEffect(foe, 5, 10, 0, this.foeSprites[foe].x, this.foeSprites[foe].y, false);
                                this.hitResult = rollHitResult(this.battlers[foe].dodgeRate, this.battleData.getCritRate(this.unitIds[unit]));
                                this.foeSprites[foe].popupX = 0;
                                this.foeSprites[foe].popupY = 0;
                                this.foeSprites[foe].showingDamage = true;
                                int roll = Draw.random(this.battleData.getMinAttack(this.unitIds[unit]), this.battleData.getMaxAttack(this.unitIds[unit]));
                                this.foeSprites[foe].damage = subtractFloor(roll * (100 + this.unitSprites[unit].attackBonus) / 100, this.battlers[foe].defense);
                                if (this.hitResult == 1) {
                                    this.foeSprites[foe].damage = 0;
                                } else if (this.hitResult == 2) {
                                    this.overlayActive = true;
                                    this.shakeActive = true;
                                    this.flashActive = true;
                                    this.flashTimer = 0;
                                    this.foeSprites[foe].damage += this.foeSprites[foe].damage;
                                }
                                this.battlers[foe].hp = subtractFloor(this.battlers[foe].hp, this.foeSprites[foe].damage);
                                if (this.battleData.getHp(this.unitIds[unit]) <= this.battleData.getMaxHp(this.unitIds[unit]) * 3 / 10) {
                                    this.unitSprites[unit].setAction(4);
                                } else {
                                    this.unitSprites[unit].setAction(0);
                                }
                                this.unitSprites[unit].x = this.unitPositions[unit][0];
                                this.unitSprites[unit].y = this.unitPositions[unit][1];
                                this.moveStep = 3;
                            }
                        } else {
                            if (this.battleData.getHp(this.unitIds[unit]) <= this.battleData.getMaxHp(this.unitIds[unit]) * 3 / 10) {
                                this.unitSprites[unit].setAction(4);
                            } else {
                                this.unitSprites[unit].setAction(0);
                            }
                            this.unitSprites[unit].x = this.unitPositions[unit][0];
                            this.unitSprites[unit].y = this.unitPositions[unit][1];
                            this.moveStep = 3;
                        }
                    }
                    if (this.foeSprites[foe].isActionDone()) {
                        this.foeSprites[foe].setAction(0);
                    }
                } else if (this.unitSprites[unit].isActionDone()) {
                    this.foeSprites[foe].showingDamage = true;
                    this.foeSprites[foe].popupX = 0;
                    this.foeSprites[foe].popupY = 0;
                    int roll = Draw.random(this.battleData.getMinAttack(this.unitIds[unit]), this.battleData.getMaxAttack(this.unitIds[unit]));
                    // Normal attack damage is roll * (100 + attackBonus) / 100, less defense and
                    // floored at 0. Roll 60 with bonus 50 gives 90, and defense 40 leaves 50.
                    this.foeSprites[foe].damage = subtractFloor(roll * (100 + this.unitSprites[unit].attackBonus) / 100, this.battlers[foe].defense);
                    if (this.hitResult == 1) {
                        this.foeSprites[foe].damage = 0;
                    } else if (this.hitResult == 2) {
                        this.overlayActive = true;
                        this.shakeActive = true;
                        this.flashActive = true;
                        this.flashTimer = 0;
                        this.foeSprites[foe].damage += this.foeSprites[foe].damage;
                    }
                    if (this.hitResult != 1) {
                        this.foeSprites[foe].setAction(2);
                        spawnEffect(foe, 5, 10, 0, this.foeSprites[foe].x, this.foeSprites[foe].y, false);
                    }
                    this.battlers[foe].hp = subtractFloor(this.battlers[foe].hp, this.foeSprites[foe].damage);
                    if (this.battleData.getHp(this.unitIds[unit]) <= this.battleData.getMaxHp(this.unitIds[unit]) * 3 / 10) {
                        this.unitSprites[unit].setAction(4);
                    } else {
                        this.unitSprites[unit].setAction(0);
                    }
                    this.unitSprites[unit].x = this.unitPositions[unit][0];
                    this.unitSprites[unit].y = this.unitPositions[unit][1];
                    this.moveStep = 3;
                }
                this.tickCount = 0;
                return;
            case 3:
                // Waits for the foe's hit pose. A foe at 0 HP then loses its status, vanishes and
                // becomes untargetable.
                if (this.foeSprites[foe].isActionDone()) {
                    this.foeSprites[foe].setAction(0);
                    if (this.battlers[foe].hp <= 0) {
                        clearFoeStatus(foe);
                        spawnEffect(foe, 2, 7, 0, this.foeSprites[foe].x, this.foeSprites[foe].y, false);
                        this.foeSprites[foe].visible = false;
                        this.foeReady[foe] = false;
                    }
                    this.tickCount = 0;
                    this.moveStep = 4;
                    return;
                }
                break;
            // Clears the step counters and the attacker's flag, then hands over.
            case 4:
                this.menuIndex = 0;
                this.moveStep = 0;
                this.phaseStep = 0;
                this.aliveFlags[unit] = false;
                endUnitTurn(unit);
                break;
            default:
                break;
        }
    }

    /**
     * A confused ally striking another ally. It walks to 20 px right of the target and waits six
     * ticks, then swings and applies damage against the target's defense plus guardDefense. After
     * three more ticks it sets poses, returns and ends its turn.
     */
    private void attackAlly(int unit, int target) {
        switch (this.moveStep) {
            case 0: {
                boolean arrivedX = false;
                boolean arrivedY = false;
                int stepX = (this.unitPositions[unit][0] - (this.unitPositions[target][0] + 20)) / 5;
                int stepY = Math.abs(this.unitPositions[unit][1] - this.unitPositions[target][1]) / 5;
                // The x and y steps run twice per tick, first against the target's slot y and then
                // against its sprite y, so the walker can cover two steps of stepX in one tick.
                if (this.unitSprites[unit].x > this.unitSprites[target].x + 20) {
                    this.unitSprites[unit].x -= stepX;
                } else {
                    arrivedX = true;
                }
                if (this.unitSprites[unit].y > this.unitPositions[target][1] + stepY) {
                    this.unitSprites[unit].y -= stepY;
                } else if (this.unitSprites[unit].y < this.unitPositions[target][1] - stepY) {
                    this.unitSprites[unit].y += stepY;
                } else {
                    arrivedY = true;
                }
                if (this.unitSprites[unit].x > this.unitSprites[target].x + 20) {
                    this.unitSprites[unit].x -= stepX;
                } else {
                    arrivedX = true;
                }
                if (this.unitSprites[unit].y > this.unitSprites[target].y + stepY) {
                    this.unitSprites[unit].y -= stepY;
                } else if (this.unitSprites[unit].y < this.unitSprites[target].y - stepY) {
                    this.unitSprites[unit].y += stepY;
                } else {
                    arrivedY = true;
                }
                if (arrivedX && arrivedY) {
                    this.tickCount++;
                    if (this.tickCount > 5) {
                        // The target is pushed 5 px left, and the roll uses the target's dodge
                        // rate and the attacker's crit rate.
                        this.unitSprites[target].x = this.unitPositions[target][0] - 5;
                        this.unitSprites[unit].setAction(2);
                        this.moveStep = 1;
                        this.hitResult = 0;
                        this.tickCount = 0;
                        this.hitResult = rollHitResult(this.battleData.getDodgeRate(this.unitIds[target]), this.battleData.getCritRate(this.unitIds[unit]));
                    }
                }
                return;
            }
            case 1:
                // The character with unitIds 0 strikes at animation frame 2 and, unless the
                // first roll was a dodge, again when its animation ends.
                if (this.unitIds[unit] == 0) {
                    if (this.unitSprites[unit].animation.frame == 2) {
                        this.unitSprites[target].setAction(6);
                        spawnEffect(target, 5, 10, 1, this.unitSprites[target].x, this.unitSprites[target].y, true);
                        this.unitSprites[target].showingDamage = true;
                        int roll = Draw.random(this.battleData.getMinAttack(this.unitIds[unit]), this.battleData.getMaxAttack(this.unitIds[unit]));
                        this.unitSprites[target].damage = subtractFloor(roll * (100 + this.unitSprites[unit].attackBonus) / 100, this.battleData.getDefense(this.unitIds[target]) + this.unitSprites[target].guardDefense);
                        if (this.hitResult == 1) {
                            this.unitSprites[target].damage = 0;
                        } else if (this.hitResult == 2) {
                            this.overlayActive = true;
                            this.shakeActive = true;
                            this.flashActive = true;
                            this.flashTimer = 0;
                            this.unitSprites[target].damage += this.unitSprites[target].damage;
                        }
                        this.battleData.setHp(this.unitIds[target], subtractFloor(this.battleData.getHp(this.unitIds[target]), this.unitSprites[target].damage));
                    }
                    // Unless the first roll was a dodge, the second hit waits for the swing to
                    // finish. After a dodge the step moves on at once.
                    if (this.hitResult != 1) {
                        if (this.unitSprites[unit].isActionDone()) {
                            this.unitSprites[target].setAction(6);
                            spawnEffect(target, 5, 10, 1, this.unitSprites[target].x, this.unitSprites[target].y, true);
                            this.unitSprites[target].showingDamage = true;
                            this.hitResult = rollHitResult(this.battleData.getDodgeRate(this.unitIds[target]), this.battleData.getCritRate(this.unitIds[unit]));
                            int roll = Draw.random(this.battleData.getMinAttack(this.unitIds[unit]), this.battleData.getMaxAttack(this.unitIds[unit]));
                            this.unitSprites[target].damage = subtractFloor(roll * (100 + this.unitSprites[unit].attackBonus) / 100, this.battleData.getDefense(this.unitIds[target]) + this.unitSprites[target].guardDefense);
                            if (this.hitResult == 1) {
                                this.unitSprites[target].damage = 0;
                            } else if (this.hitResult == 2) {
                                this.overlayActive = true;
                                this.shakeActive = true;
                                this.flashActive = true;
                                this.flashTimer = 0;
                                this.unitSprites[target].damage += this.unitSprites[target].damage;
                            }
                            this.battleData.setHp(this.unitIds[target], subtractFloor(this.battleData.getHp(this.unitIds[target]), this.unitSprites[target].damage));
                            this.moveStep = 2;
                            return;
                        }
                        break;
                    }
                    this.moveStep = 2;
                    return;
                }
                if (this.unitSprites[unit].isActionDone()) {
                    this.unitSprites[target].setAction(6);
                    spawnEffect(target, 5, 10, 1, this.unitSprites[target].x, this.unitSprites[target].y, true);
                    this.unitSprites[target].showingDamage = true;
                    int roll = Draw.random(this.battleData.getMinAttack(this.unitIds[unit]), this.battleData.getMaxAttack(this.unitIds[unit]));
                    this.unitSprites[target].damage = subtractFloor(roll * (100 + this.unitSprites[unit].attackBonus) / 100, this.battleData.getDefense(this.unitIds[target]) + this.unitSprites[target].guardDefense);
                    if (this.hitResult == 1) {
                        this.unitSprites[target].damage = 0;
                    } else if (this.hitResult == 2) {
                        this.overlayActive = true;
                        this.shakeActive = true;
                        this.flashActive = true;
                        this.flashTimer = 0;
                        this.unitSprites[target].damage += this.unitSprites[target].damage;
                    }
                    this.battleData.setHp(this.unitIds[target], subtractFloor(this.battleData.getHp(this.unitIds[target]), this.unitSprites[target].damage));
                    this.moveStep = 2;
                    return;
                }
                break;
            case 2:
                this.tickCount++;
                if (this.tickCount > 2) {
                    // A target at 0 HP is laid down and loses its flag. The attacker stands by its
                    // own HP and returns to its slot.
                    if (this.battleData.getHp(this.unitIds[target]) <= 0) {
                        this.unitSprites[target].setAction(5);
                        this.aliveFlags[target] = false;
                    } else if (this.battleData.getHp(this.unitIds[target]) <= this.battleData.getMaxHp(this.unitIds[target]) * 3 / 10) {
                        this.unitSprites[target].setAction(4);
                    }
                    if (this.battleData.getHp(this.unitIds[unit]) <= this.battleData.getMaxHp(this.unitIds[unit]) * 3 / 10) {
                        this.unitSprites[unit].setAction(4);
                    } else {
                        this.unitSprites[unit].setAction(0);
                    }
                    this.unitSprites[unit].x = this.unitPositions[unit][0];
                    this.unitSprites[unit].y = this.unitPositions[unit][1];
                    this.tickCount = 0;
                    this.moveStep = 3;
                    return;
                }
                break;
            case 3:
                this.menuIndex = 0;
                this.moveStep = 0;
                this.phaseStep = 0;
                this.aliveFlags[unit] = false;
                endUnitTurn(unit);
                break;
            default:
                break;
        }
    }

    /**
     * Counts down guard, stun, poison and confuse on every ally once per allies' phase, at its
     * end. Poison damage shrinks to two thirds each time (30, 20, 13) and resets when the turns
     * run out. Each expired status hides its icon if the first visible icon on that ally matches
     * it, and clearEffectIfCured then hides any icon left on a status-free ally.
     */
    private void tickAllies() {
        for (int i = 0; i < this.unitCount; i++) {
            if (this.unitSprites[i].guardTurns > 0) {
                this.unitSprites[i].guardTurns--;
                if (this.unitSprites[i].guardTurns == 0) {
                    this.unitSprites[i].guardDefense = 0;
                    if (findAllyStatusEffect(i) >= 0 && this.effectSprites[findAllyStatusEffect(i)].kind == 4 && this.effectSprites[findAllyStatusEffect(i)].onAlly && this.effectSprites[findAllyStatusEffect(i)].effectId == 14
                            && this.effectSprites[findAllyStatusEffect(i)].action == 0) {
                        this.effectSprites[findAllyStatusEffect(i)].visible = false;
                    }
                }
            }
            if (this.unitSprites[i].stunTurns > 0) {
                this.unitSprites[i].stunTurns--;
                if (this.unitSprites[i].stunTurns == 0 && findAllyStatusEffect(i) >= 0 && this.effectSprites[findAllyStatusEffect(i)].kind == 4 && this.effectSprites[findAllyStatusEffect(i)].onAlly && this.effectSprites[findAllyStatusEffect(i)].effectId == 12
                        && this.effectSprites[findAllyStatusEffect(i)].action == 2) {
                    this.effectSprites[findAllyStatusEffect(i)].visible = false;
                }
            }
            if (this.unitSprites[i].poisonTurns > 0) {
                this.unitSprites[i].poisonTurns--;
                this.unitSprites[i].poisonDamage = this.unitSprites[i].poisonDamage * 2 / 3;
                if (this.unitSprites[i].poisonTurns == 0) {
                    this.unitSprites[i].poisonDamage = 0;
                    if (findAllyStatusEffect(i) >= 0 && this.effectSprites[findAllyStatusEffect(i)].kind == 4 && this.effectSprites[findAllyStatusEffect(i)].onAlly && this.effectSprites[findAllyStatusEffect(i)].effectId == 12
                            && this.effectSprites[findAllyStatusEffect(i)].action == 1) {
                        this.effectSprites[findAllyStatusEffect(i)].visible = false;
                    }
                }
            }
            if (this.unitSprites[i].confuseTurns > 0) {
                this.unitSprites[i].confuseTurns--;
                if (this.unitSprites[i].confuseTurns == 0 && findAllyStatusEffect(i) >= 0 && this.effectSprites[findAllyStatusEffect(i)].kind == 4 && this.effectSprites[findAllyStatusEffect(i)].onAlly && this.effectSprites[findAllyStatusEffect(i)].effectId == 12
                        && this.effectSprites[findAllyStatusEffect(i)].action == 0) {
                    this.effectSprites[findAllyStatusEffect(i)].visible = false;
                }
            }
            clearEffectIfCured(i);
        }
    }

    /**
     * When an ally has no stun, poison or confuse turns left, its poison damage is zeroed and its
     * status icon hidden.
     */
    private void clearEffectIfCured(int unit) {
        if (this.unitSprites[unit].stunTurns == 0 && this.unitSprites[unit].poisonTurns == 0 && this.unitSprites[unit].confuseTurns == 0) {
            this.unitSprites[unit].poisonDamage = 0;
            if (findAllyStatusEffect(unit) >= 0 && this.effectSprites[findAllyStatusEffect(unit)].kind == 4 && this.effectSprites[findAllyStatusEffect(unit)].onAlly) {
                this.effectSprites[findAllyStatusEffect(unit)].visible = false;
            }
        }
    }

    /**
     * Index of the first visible kind-4 icon attached to this ally, or -1. Exceptions are printed
     * and treated as no icon.
     */
    private int findAllyStatusEffect(int unit) {
        try {
            for (int i = 0; i < this.effectCount; i++) {
                if (this.effectSprites[i].visible && this.effectSprites[i].onAlly && this.effectSprites[i].kind == 4 && this.effectSprites[i].ownerIndex == unit) {
                    return i;
                }
            }
            return -1;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("roleskilld").append(exception).toString());
            return -1;
        }
    }

    /**
     * Foe counterpart: first visible kind-4 icon owned by this foe, or -1.
     */
    private int findFoeStatusEffect(int foe) {
        try {
            for (int i = 0; i < this.effectCount; i++) {
                if (this.effectSprites[i].visible && !this.effectSprites[i].onAlly && this.effectSprites[i].kind == 4 && this.effectSprites[i].ownerIndex == foe) {
                    return i;
                }
            }
            return -1;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("enemykilld").append(exception).toString());
            return -1;
        }
    }

    /**
     * Zeroes an ally's status counters but leaves its icon; clearEffectIfCured or the caller hides
     * it. clearFoeStatus hides the foe's icon as well.
     */
    private void clearAllyStatus(int unit) {
        this.unitSprites[unit].stunTurns = 0;
        this.unitSprites[unit].poisonDamage = 0;
        this.unitSprites[unit].poisonTurns = 0;
        this.unitSprites[unit].confuseTurns = 0;
    }

    /**
     * Foe counterpart of tickAllies, run when the enemy phase ends and on a revive. Icons are
     * checked for each status, with no final sweep.
     */
    private void tickEnemies() {
        for (int i = 0; i < this.foeCount; i++) {
            if (this.foeSprites[i].guardTurns > 0) {
                this.foeSprites[i].guardTurns--;
                if (this.foeSprites[i].guardTurns == 0) {
                    this.foeSprites[i].guardDefense = 0;
                    int effect = findFoeStatusEffect(i);
                    if (effect >= 0 && this.effectSprites[effect].kind == 4 && !this.effectSprites[effect].onAlly && this.effectSprites[effect].effectId == 14 && this.effectSprites[effect].action == 0) {
                        this.effectSprites[effect].visible = false;
                    }
                }
            }
            if (this.foeSprites[i].stunTurns > 0) {
                this.foeSprites[i].stunTurns--;
                int effect;
                if (this.foeSprites[i].stunTurns == 0 && (effect = findFoeStatusEffect(i)) >= 0 && this.effectSprites[effect].kind == 4 && !this.effectSprites[effect].onAlly && this.effectSprites[effect].effectId == 12
                        && this.effectSprites[effect].action == 2) {
                    this.effectSprites[effect].visible = false;
                }
            }
            if (this.foeSprites[i].poisonTurns > 0) {
                this.foeSprites[i].poisonTurns--;
                this.foeSprites[i].poisonDamage = this.foeSprites[i].poisonDamage * 2 / 3;
                if (this.foeSprites[i].poisonTurns == 0) {
                    this.foeSprites[i].poisonDamage = 0;
                    int effect;
                    if ((effect = findFoeStatusEffect(i)) >= 0 && this.effectSprites[effect].kind == 4 && !this.effectSprites[effect].onAlly && this.effectSprites[effect].effectId == 12 && this.effectSprites[effect].action == 1) {
                        this.effectSprites[effect].visible = false;
                    }
                }
            }
            if (this.foeSprites[i].confuseTurns > 0) {
                this.foeSprites[i].confuseTurns--;
                int effect;
                if (this.foeSprites[i].confuseTurns == 0 && (effect = findFoeStatusEffect(i)) >= 0 && this.effectSprites[effect].kind == 4 && !this.effectSprites[effect].onAlly && this.effectSprites[effect].effectId == 12
                        && this.effectSprites[effect].action == 0) {
                    this.effectSprites[effect].visible = false;
                }
            }
        }
    }

    /**
     * Zeroes a foe's statuses and hides its first visible icon. It is called before a new status
     * is applied and when a foe dies.
     */
    private void clearFoeStatus(int foe) {
        this.foeSprites[foe].stunTurns = 0;
        this.foeSprites[foe].poisonDamage = 0;
        this.foeSprites[foe].poisonTurns = 0;
        this.foeSprites[foe].confuseTurns = 0;
        int effect;
        if ((effect = findFoeStatusEffect(foe)) >= 0) {
            this.effectSprites[effect].visible = false;
        }
    }

    /**
     * Lists allies whose level differs from startLevel, together with the two values from
     * BattleData.getNewSkill. Three rows match the limit of three allies.
     */
    private void collectLevelUps() {
        this.levelUpCount = 0;
        this.levelUpList = new int[3][3];
        for (int i = 0; i < this.unitSprites.length; i++) {
            if (this.unitSprites[i].startLevel != this.battleData.getLevel(this.unitIds[i])) {
                this.levelUpList[this.levelUpCount][0] = i;
                int[] newSkill = this.battleData.getNewSkill(this.unitIds[i]);
                this.levelUpList[this.levelUpCount][1] = newSkill[0];
                this.levelUpList[this.levelUpCount][2] = newSkill[1];
                this.levelUpCount++;
            }
        }
    }

    /**
     * Adds expPending to an ally's experience, levelling up while the total reaches getExpToLevel.
     * Each level-up sets the new level, refills HP and MP and resets exp to 0, and getExpToLevel
     * is asked again after every setLevel. With exp 80 of 100 and 150 pending, 20 fills the level
     * and 130 remain; if the next threshold is 120, a second level leaves 10.
     */
    private void applyExp(int unit) {
        int level = this.battleData.getLevel(this.unitIds[unit]);
        while (this.battleData.getExp(this.unitIds[unit]) + this.unitSprites[unit].expPending >= this.battleData.getExpToLevel(this.unitIds[unit])) {
            this.unitSprites[unit].expPending = this.unitSprites[unit].expPending - (this.battleData.getExpToLevel(this.unitIds[unit]) - this.battleData.getExp(this.unitIds[unit]));
            level++;
            this.battleData.setLevel(this.unitIds[unit], level);
            this.battleData.setHp(this.unitIds[unit], this.battleData.getMaxHp(this.unitIds[unit]));
            this.battleData.setMp(this.unitIds[unit], this.battleData.getMaxMp(this.unitIds[unit]));
            this.battleData.setExp(this.unitIds[unit], 0);
        }
        this.battleData.setExp(this.unitIds[unit], this.battleData.getExp(this.unitIds[unit]) + this.unitSprites[unit].expPending);
    }

    /**
     * Steps backwards from index to the nearest set flag, wrapping -1 to count - 1. Flags {true,
     * false, false} from -1 visit 2 and 1, then return 0. It recurses until it finds a set flag,
     * so one must exist, and index must be below count.
     */
    private int prevEnabled(boolean[] flags, int index, int count) {
        int result = index;
        if (index < 0) {
            result = count - 1;
        }
        if (!flags[result]) {
            if (--result < 0) {
                result = count - 1;
            }
            result = prevEnabled(flags, result, count);
        }
        return result;
    }

    /**
     * Deducts the highlighted skill's cost from the acting ally's MP (costType 0) or rage
     * (costType 1). updateSkillMenu has already checked that enough was left.
     */
    private void applySkillCost() {
        int costType = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].costType;
        if (costType == 0) {
            int cost = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].cost;
            this.battleData.setMp(this.unitIds[this.cursor], this.battleData.getMp(this.unitIds[this.cursor]) - cost);
            return;
        }
        if (costType == 1) {
            int cost = this.battleData.skills[this.unitIds[this.cursor]][this.menuIndex + this.scrollOffset].cost;
            this.battleData.setRage(this.unitIds[this.cursor], this.battleData.getRage(this.unitIds[this.cursor]) - cost);
        }
    }

    /**
     * Forward counterpart of prevEnabled. It wraps past count - 1 to 0 and skips cleared flags, so
     * {false, true, false} from 2 goes to 0 and then 1. It needs a set flag somewhere and an index
     * of at least 0.
     */
    private int nextEnabled(boolean[] flags, int index, int count) {
        int result = index;
        if (index > count - 1) {
            result = 0;
        }
        if (!flags[result]) {
            result++;
            if (result > count - 1) {
                result = 0;
            }
            result = nextEnabled(flags, result, count);
        }
        return result;
    }

    /** Returns 1 when the target dodges, 2 on a critical hit, otherwise 0. */
    private static int rollHitResult(int dodgeRate, int critRate) {
        // Dodge is tried first, so a dodged attack never also crits. Both rates go to Draw.chance
        // with base 100.
        if (Draw.chance(dodgeRate, 100)) {
            return 1;
        }
        if (Draw.chance(critRate, 100)) {
            return 2;
        }
        return 0;
    }

    /**
     * value - amount, never below 0: (60, 45) gives 15 and (45, 60) gives 0. Used both for damage
     * after defense and for HP after damage.
     */
    private static int subtractFloor(int value, int amount) {
        int result = 0;
        if (value - amount >= 0) {
            result = value - amount;
        }
        return result;
    }

    /**
     * value + amount, capped at max: (95, 10, 100) gives 100. There is no lower bound.
     */
    private static int clampAdd(int value, int amount, int max) {
        int result;
        if (value + amount >= max) {
            result = max;
        } else {
            result = value + amount;
        }
        return result;
    }

    /**
     * Despite the name, a flag here means the ally can still act this round: it needs hp > 0 and
     * no stun left. The code also clears an ally's flag as soon as that ally has acted, so during
     * the allies' phase a true flag marks an ally who has not yet moved. When the enemy phase
     * starts (turnPending false), the flags mark the foes' targets instead, and a stunned ally keeps
     * its flag.
     */
    public final void refreshAliveFlags() {
        for (int i = 0; i < this.aliveFlags.length; i++) {
            // An ally with 40 HP and one stun turn is false while turnPending is true and true
            // once it is false.
            if (this.battleData.getHp(this.unitIds[i]) > 0 && (this.unitSprites[i].stunTurns <= 0 || !this.turnPending)) {
                this.aliveFlags[i] = true;
            } else {
                this.aliveFlags[i] = false;
            }
        }
    }

    /**
     * foeReady is true for visible foes. When the enemy phase starts (turnPending false), a stunned
     * foe is left out, so the flags mark the foes that can act; at any other refresh they mark the
     * foes the allies can target, stunned ones included.
     */
    public final void refreshFoeFlags() {
        for (int i = 0; i < this.foeReady.length; i++) {
            // A stunned but visible foe is true while turnPending is true and false when the enemy
            // phase starts.
            if (this.foeSprites[i].visible && (this.foeSprites[i].stunTurns <= 0 || this.turnPending)) {
                this.foeReady[i] = true;
            } else {
                this.foeReady[i] = false;
            }
        }
    }

    /**
     * Creates an effect sprite and stores it in the pool. Kind 2 uses the fixed vanish asset and
     * kind 4 the status-icon asset, while every other kind loads the /battle/effect/<effectId>
     * files again. The sprite is placed 2 px below y, plays the given action, and belongs to ally
     * or foe index owner according to onAlly. Kind-4 sprites follow their owner in update.
     */
    private void spawnEffect(int owner, int kind, int effectId, int action, int x, int y, boolean onAlly) {
        BattleSprite sprite;
        if (kind == 2) {
            sprite = new BattleSprite(this.turnAsset, owner, kind, x, y);
        } else if (kind == 4) {
            sprite = new BattleSprite(this.hitAsset, owner, kind, x, y);
        } else {
            this.effectAsset = null;
            this.effectAsset = new SpriteAsset(new StringBuffer().append("/battle/effect/").append(effectId).append(".sprite").toString(),
                    new StringBuffer().append("/battle/effect/").append(effectId).append(".png").toString());
            sprite = new BattleSprite(this.effectAsset, owner, kind, x, y);
        }
        sprite.effectId = effectId;
        sprite.ownerIndex = owner;
        sprite.kind = kind;
        sprite.x = x;
        sprite.y = y + 2;
        sprite.onAlly = onAlly;
        sprite.setAction(action);
        sprite.visible = true;
        // reuse the first slot whose effect has finished
        boolean reused = false;
        for (int i = 0; i < this.effectCount; i++) {
            if (!this.effectSprites[i].visible) {
                this.effectSprites[i] = sprite;
                reused = true;
                break;
            }
        }
        // With no hidden slot to reuse, the pool grows by one; the array has room for 100.
        if (!reused) {
            this.effectSprites[this.effectCount++] = sprite;
        }
    }
}
