import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One figure on the battlefield: an ally (kind 0), a foe (kind 1), an effect (kinds 2 to 5) or
 * the pointer and ambient layer (kind -1). It carries the per-battle counters BattleScene keeps
 * for that figure. Effects of kinds 2, 3 and 5 vanish when their action ends; everything else
 * loops or holds as the .sprite file says.
 */
public final class BattleSprite {
    /** The sheet and actions this sprite plays. */
    private SpriteAsset asset = null;
    /** Position on screen; the asset's origin is drawn here. */
    public int x = 0;
    public int y = 0;
    /** 0 ally, 1 foe, 2 death burst, 3 skill burst, 4 status mark, 5 one-shot effect, -1 other. */
    public int kind = 0;
    public boolean visible = true;
    /** The current action (pose); see setAction. */
    public int action = 0;
    /** Frame position in the current action. */
    public Animation animation = new Animation();

    /** Amount shown by the damage popup, and the popup's state. */
    public int damage = 0;
    public boolean showingDamage = false;
    public int popupX = 0;
    public int popupY = 0;
    public int popupPhase = 0;

    /** Status counters, in turns, and the poison damage per turn. */
    public int stunTurns = 0;
    public int poisonTurns = 0;
    public int poisonDamage = 0;
    public int confuseTurns = 0;
    /** Extra defense from guarding and the turns it lasts. */
    public int guardDefense = 0;
    public int guardTurns = 0;
    /** Attack bonus in percent from a support skill. */
    public int attackBonus = 0;

    /** EXP earned in this battle, what is still to be applied, and the level before it. */
    public int expEarned = 0;
    public int expPending = 0;
    public int startLevel = 0;

    /** For effects: the effect id, the slot it belongs to, and whether that slot is an ally. */
    public int effectId = 0;
    public int ownerIndex = 0;
    public boolean onAlly = false;

    public BattleSprite(SpriteAsset asset, int kind, int x, int y) {
        this.asset = asset;
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    public BattleSprite(SpriteAsset asset, int owner, int kind, int x, int y) {
        this(asset, kind, x, y);
        this.ownerIndex = owner;
    }

    /**
     * Allies: 0 idle, 1 step, 2 strike, 3 cast, 4 weak, 5 down, 6 hurt, 7 victory. Foes: 0 idle,
     * 1 attack, 2 hurt. Pointer: 0 at a foe, 1 at an ally. Setting the current action again
     * does not restart it.
     */
    public final void setAction(int action) {
        if (action != this.action) {
            this.action = action;
            this.animation.restart();
        }
    }

    /**
     * One tick.
     */
    public final void update() {
        boolean loop = this.action < this.asset.loops.length && this.asset.loops[this.action];
        if (this.animation.step(this.asset.length(this.action), loop) && (this.kind == 2 || this.kind == 3 || this.kind == 5)) {
            this.visible = false;
        }
    }

    /**
     * True once the current action has played to its end.
     */
    public final boolean isActionDone() {
        return this.animation.done;
    }

    public final void draw(Graphics graphics, int dx, int dy) {
        if (this.asset.image == null) {
            return;
        }
        int cell = 0;
        if (this.action < this.asset.frames.length) {
            cell = this.asset.frames[this.action][this.animation.frame];
        }
        graphics.drawRegion(this.asset.image, (cell % this.asset.columns) * this.asset.cellWidth, (cell / this.asset.columns) * this.asset.cellHeight, this.asset.cellWidth, this.asset.cellHeight,
                Sprite.TRANS_NONE, this.x + dx - this.asset.originX, this.y + dy - this.asset.originY, Graphics.TOP | Graphics.LEFT);
    }
}
