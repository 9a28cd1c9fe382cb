/*
 * Draws and drives a four-tab party menu on a 320x240 screen: character attributes with equipment
 * and skill sub-pages, a list of equipment, a bag of usable items, and a task page. render and
 * update both dispatch on viewState. update reads the static key flags on GameCanvas, moves the
 * cursor fields and calls into game.gameData to equip, use or sell, and render reads those same
 * fields on the next frame. Nested state fields (subState, subMode, panelState, useState, mode)
 * pick which popup is layered over the current tab. The scrolling description line is advanced
 * inside the draw methods rather than in update, so its speed follows the render rate, and
 * resetSelection plus clearKeys run on nearly every transition to restart that text and drop stale
 * key presses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipmentPanel {
    /**
     * Labels for the two-entry action popup of the equipment and bag tabs. Index 0 leads to target
     * selection or direct use, index 1 to the sell-quantity popup (panelState 3). Both update
     * handlers clamp menuCursor to 0..length-1 without wrapping.
     */
    private static final String[] equipMenuItems = {"装备使用", "淘汰出售"};
    /**
     * Entries of the menu opened by confirm on the attribute tab. Only its length is read, as the
     * row count for drawRowBars and the wrap bound for menuCursor; the visible labels come from
     * menuImages[2]. Cursor 0 opens the equipment-change page (subState 3), cursor 1 the skill
     * page (subState 4), cursor 2 the stat popup (subState 2).
     */
    private static final String[] mainMenuItems = {"更换装备", "查看技能", "查看属性"};
    
    /**
     * Frame and arrow pieces shared by the drawing helpers. Indices 0, 1, 2, 10 and 11 are tiled
     * into panel borders. 5 is an up/down arrow sheet whose top and bottom halves are drawn
     * separately. 6 and 7 are the bottom corner icons, and 9 is a left/right arrow sheet split
     * into halves. The array is kept by reference from the constructor and never replaced here.
     */
    private Image[] uiImages = null;
    /**
     * Label and digit sheets. 0 holds eight stacked stat labels and 1 the character name strips
     * indexed by party id. 2 holds the main-menu labels, 3 and 4 the normal and cursor row
     * backgrounds, and 5 small 10x9 arrows. 6 is the level tag, 7 a five-row bar sheet (row 0 the
     * empty track, rows 1 to 4 the fills), and 8 the task headings. 9 and 10 are the digit fonts
     * passed to Draw.drawImageText.
     */
    private Image[] menuImages = null;
    /**
     * Horizontal strip of 15-pixel-wide icons. drawSlotRow and drawEquipRow pick one by clipping
     * to a 15-pixel window and drawing the strip shifted left by index*15, so icon 7 starts 105
     * pixels into the strip.
     */
    private Image slotImage = null;

    /**
     * Row shown as highlighted by drawSlotRow and drawEquipRow. In the scrolling lists it is
     * copied from selectedIndex after each move. On the equipment-change page it is the slot
     * number 0..3 and is passed to gameData's preview and equipItem calls, so there it must stay
     * in that range.
     */
    public int selectedRow = 0;
    /**
     * Index of the first list entry in view. Every list lookup is entry[selectedIndex +
     * scrollOffset], except in the equipment candidate popup, where one is subtracted because its
     * row 0 is the fixed unequip entry.
     */
    private int scrollOffset = 0;
    /**
     * Owner of the shared game state. All data comes through game.gameData, and the task page also
     * reads game.activeQuests, game.quests and game.sayIndex.
     */
    public GameCanvas game;

    /**
     * Pulse counter for the left/right arrows. It is incremented once per frame while arrows are
     * visible and wrapped from 11 back to 0, then added to the arrows' outward offset, so they
     * drift up to 10 pixels away and snap back. The equipment page, skill page and stat popup all
     * share it.
     */
    private int pulseTick = 0;               // 箭头动画计数器
    private int textIndex = 0;               // 当前描述文字滚动索引
    private int textOffset = 0;              // 文字滚动像素偏移
    private int scrollTick = 0;              // 文字滚动节拍计数器
    private int rowSpacing = 28;              // 每行高度（像素）
    private int listX = 80;                  // 列表左边界 X
    private int listY = 45;                  // 列表顶部 Y
    /**
     * Scrolled text on the attribute sub-pages is drawn at textY + 1. That gives a 20-pixel band
     * at y 169..188 inside the description card drawn at panelY + 141 = 157.
     */
    private int textY = 168;                 // 描述文字 Y
    private int panelX = 70;                 // 面板外框左边界 X
    private int panelY = 16;                 // 主面板外框上边界 Y
    private int panelWidth = 166;            // 主面板外框宽度
    /**
     * panelY + panelHeight + 27 = 220 is the bottom edge the two corner icons are anchored to,
     * both in drawHeader and on the sub-pages that redraw them.
     */
    private int panelHeight = 177;           // 主面板外框高度
    /**
     * canUse and levelEnough are set true only by the equipment tab's target confirm. They are
     * cleared only when a result box is dismissed, so drawEquipList always shows the verdict of
     * the last equip attempt. Class is checked before level when choosing the message.
     */
    private boolean canUse = false;          // 是否可穿戴（职业匹配）
    private boolean levelEnough = false;     // 等级是否足够
    /**
     * Cursor inside the visible window: 0..3 in the equipment and bag lists, 0..2 on the skill
     * page, and 0..3 in the candidate popup, where 0 is the unequip row.
     */
    private int selectedIndex = 0;

    /**
     * Cached portrait of the selected character, loaded on first draw from /head/<party id>.png.
     * Every change of selectedChar clears it, so the next render loads the new one.
     */
    public Image headImage = null;           // 角色头像缓存
    /**
     * Scrollbar thumb drawn on the 85-pixel track at x 225 in the equipment and bag lists.
     */
    private Image scrollTrackImage;
    /**
     * Frame drawn behind each row icon in drawEquipRow.
     */
    private Image iconImage;
    private int mode = 0;                    // 任务页：0=列表 1=详情
    private String[] descLines = null;       // 任务详情多行文字
    private String[] scrollLines = null;     // 当前滚动显示的描述文字行

    // ── 子状态 ───────────────────────────────────────────────
    public int viewState = 0;                // 大状态：0=属性 1=装备列表 2=背包 3=任务
    /**
     * Values used by the equipment and bag tabs: 0 list, 1 action menu, 2 target selection, 3 sell
     * quantity popup, 4 result popup.
     */
    public int panelState = 0;               // 操作子状态
    /**
     * Values: 0 plain view, 1 main menu, 2 stat popup, 3 equipment-change page, 4 skill page.
     * drawDetail always paints the attribute page first and these layer over it.
     */
    public int subState = 0;                 // 角色详情子状态

    // ── 光标系统 ─────────────────────────────────────────────────
    public int selectedChar = 0;             // 选中的队员下标
    /**
     * Wraps around in the attribute menu but is clamped at both ends in the equipment and bag
     * action menus.
     */
    private int menuCursor = 0;              // 菜单光标
    /**
     * Chooses which of drawTargetSelect's two boxes holds targetIndex. Up sets it to 0 and down to
     * 1, so the two visible names are always targetIndex and its neighbour on that side.
     */
    private int cursorSide = 0;              // 目标选择高亮行（0=上 1=下）
    private int targetIndex = 0;             // 目标光标
    /**
     * Values: 0 browsing the four slots, 1 candidate popup, 2 stat preview, 3 commit. update
     * performs the commit on its next call without waiting for a key.
     */
    private int subMode = 0;                 // 更换装备子状态
    /**
     * Values: 0 waiting for confirm on the chosen target, 1 showing a result to dismiss, 2 showing
     * the revive-needed message.
     */
    private int useState = 0;                // 道具使用结果状态
    /**
     * Kept between 1 and the matching entry's owned count by the sell popup's up/down handling.
     */
    private int quantity = 0;                // 出售数量

    // ── 任务区 ──────────────────────────────────────────────
    private int columnCursor = 0;           // 任务光标（0=当前任务）
    private int itemOffset = 0;             // 任务列表滚动偏移
    
    /**
     * Bag entry captured when the action menu opens, so drawBagList can choose the popup from its
     * kind without re-indexing the list.
     */
    private ItemEntry selectedItem;
    /**
     * CHOICE_LEFT plus half of CHOICE_ITEM_WIDTH is 85 + 75 = 160, the screen's horizontal centre,
     * where the popup labels are drawn.
     */
    private static final int CHOICE_LEFT = 85;
    private static final int CHOICE_ITEM_WIDTH = 150;

    // ── 构造函数 ─────────────────────────────────────────────────
    public EquipmentPanel(GameCanvas game, Image[] uiImages, Image[] menuImages, Image slotImage) {
        // Keeps the caller's image arrays by reference and loads the scroll thumb and icon frame
        // itself. Cursors start at zero, and headImage stays null until the first attribute-page
        // render.
        this.game = game;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.selectedRow = 0;
        this.uiImages = uiImages;
        this.slotImage = slotImage;
        this.menuImages = menuImages;
        this.scrollTrackImage = Draw.loadImage("/ui/scrolltile.png");
        this.iconImage = Draw.loadImage("/ui/iconk.png");
    }

    // ── 绘图方法 ─────────────────────────────────────────────────

    private static void drawBar(Graphics g, Image[] frames, int x, int y, int width, int height) {
        // Width is clamped to 32..320. Middle tiles from frames[1] are laid every 16 pixels from
        // x+16. Then frames[0] is drawn at the left end and passed to Draw.drawTransformed for the right
        // end at x+width-16, on top of the last tile. For width 176 the tiles cover i = 1..10 and
        // the right cap sits at x+160.
        if (width < 32) width = 32;
        else if (width > 320) width = 320;
        for (int i = 1; i < width / 16; i++) {
            g.drawImage(frames[1], x + 16 * i, y, 0);
        }
        g.drawImage(frames[0], x, y, Graphics.TOP | Graphics.LEFT);
        Draw.drawTransformed(g, frames[0], (byte) 2, x + width - 16, y);
    }

    private void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor) {
        // Clamped copies w (16..320) and h (16..240) drive the tiling, while the background fill
        // uses the raw width and height inset by 2. Top edge tiles are 10 pixels apart; bottom and
        // side tiles are 16 apart. For 154x60 the top gets tiles at i = 1..14, the bottom at i =
        // 1..8, and each side at y+16 and y+32.
        int w = width, h = height;
        if (w < 16) w = 16;
        else if (w > 320) w = 320;
        if (h <= 16) h = 16;
        else if (h > 240) h = 240;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        for (int i = 1; i < w / 10; i++) {
            g.drawImage(uiImages[11], x + 10 * i, y, 0);
        }
        for (int i = 1; i < w / 16; i++) {
            Draw.drawTransformed(g, uiImages[1], (byte) 1, x + 16 * i, y + h - 16);
        }
        for (int i = 1; i < h / 16; i++) {
            g.drawImage(uiImages[2], x, y + i * 16, Graphics.TOP | Graphics.LEFT);
            Draw.drawTransformed(g, uiImages[2], (byte) 2, x + w - 16, y + i * 16);
        }
        // Corners are drawn after the tiles so they overlap the tile ends. The top pair uses
        // uiImages[10] and the bottom pair uiImages[0].
        g.drawImage(uiImages[10], x, y, Graphics.TOP | Graphics.LEFT);
        Draw.drawTransformed(g, uiImages[10], (byte) 2, x + w - 24, y);
        Draw.drawTransformed(g, uiImages[0], (byte) 1, x, y + h - 16);
        Draw.drawTransformed(g, uiImages[0], (byte) 3, x + w - 16, y + h - 16);
    }

    private void drawFramedPanel(Graphics g, int x, int y, int width, int height, int fillColor) {
        // Same layout as drawPanel but with a minimum of 32 in both directions, uiImages[1] on
        // both horizontal edges and uiImages[0] at all four corners; it backs every centred popup.
        // For a height of 65 the side tiles sit at y+16, y+32 and y+48, and the bottom edge and
        // corners at y+49.
        int w = width, h = height;
        if (w < 32) w = 32;
        else if (w > 320) w = 320;
        if (h <= 32) h = 32;
        else if (h > 240) h = 240;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        for (int i = 1; i < w / 16; i++) {
            g.drawImage(uiImages[1], x + 16 * i, y, 0);
            if (h == 16) {
                Draw.drawTransformed(g, uiImages[1], (byte) 1, x + i * 16, y + 8);
            } else {
                Draw.drawTransformed(g, uiImages[1], (byte) 1, x + i * 16, y + h - 16);
            }
        }
        for (int i = 1; i < h / 16; i++) {
            g.drawImage(uiImages[2], x, y + i * 16, Graphics.TOP | Graphics.LEFT);
            Draw.drawTransformed(g, uiImages[2], (byte) 2, x + w - 16, y + i * 16);
        }
        g.drawImage(uiImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        Draw.drawTransformed(g, uiImages[0], (byte) 2, x + w - 16, y);
        if (h == 16) {
            Draw.drawTransformed(g, uiImages[0], (byte) 1, x, y + 8);
            Draw.drawTransformed(g, uiImages[0], (byte) 3, x + w - 16, y + 8);
        } else {
            Draw.drawTransformed(g, uiImages[0], (byte) 1, x, y + h - 16);
            Draw.drawTransformed(g, uiImages[0], (byte) 3, x + w - 16, y + h - 16);
        }
    }

    /** 裁剪绘制图片的指定行 */
    private static void drawClippedImage(Graphics g, Image image, int x, int y, int width, int height, int row) {
        // Clips to one width x height cell and draws the sheet shifted up by row*height so only
        // that row shows. For example, row 2 of 13-pixel cells draws the image 26 pixels above y.
        // The clip is reset afterwards so later drawing is unaffected.
        g.setClip(x, y, width, height);
        g.drawImage(image, x, y - row * height, 0);
        Draw.resetClip(g);
    }

    // ── 渲染主入口 ────────────────────────────────────────────────

    public final void render(Graphics g) {
        // The header is painted on every tab before the page body. The clip is reset in between so
        // the page starts from the full screen, whatever the header left set.
        drawHeader(g);
        Draw.resetClip(g);

        switch (viewState) {
            case 0:
                drawDetail(g);
                return;
            case 1:
                drawEquipList(g);
                return;
            case 2:
                drawBagList(g);
                return;
            case 3:
                drawTaskPanel(g);
                break;
        }
    }

    // ── 头部（页签 + 金钱）────────────────────────────────────────

    private void drawHeader(Graphics g) {
        // Copies the panel layout into locals. The frame and tab origins derive from panelX and
        // panelY, so moving those fields moves the whole header.
        int width = panelWidth;
        int height = panelHeight;
        int originX = panelX;
        int originY = panelY;

        // Either frame sheet may be null on GameCanvas; that frame is then skipped and the tabs
        // are still drawn.
        if (GameCanvas.panelFrame != null) {
            drawBar(g, GameCanvas.panelFrame, originX, originY, 176, 208);
        }
        if (GameCanvas.listFrame != null) {
            drawBar(g, GameCanvas.listFrame, originX + 6, originY + 26, width, height);
        }

        // 4 个分类页签
        for (int i = 0; i < 4; i++) {
            g.drawImage(GameCanvas.tabImages[0], originX + 6 + i * 41, originY + 26 - 21, 0);
            drawClippedImage(g, GameCanvas.tabImages[2],
                    originX + 6 + i * 41 + 8, originY + 26 - 21 + 3, 25, 13, i);
        }

        // 当前激活页签（高亮）
        g.drawImage(GameCanvas.tabImages[1], originX + 6 + viewState * 41, originY + 26 - 21, 0);
        drawClippedImage(g, GameCanvas.tabImages[3],
                originX + 6 + viewState * 41 + 7, originY + 26 - 21 + 3, 28, 15, viewState);

        // 金钱显示
        Draw.drawText(g, "金钱", originX + 55, originY + 184, 9922103, -1, 0);
        Draw.drawImageText(g, new StringBuffer().append("").append(game.gameData.gold).toString(),
                menuImages[10], originX + 120, originY + 189, Graphics.TOP | Graphics.RIGHT);

        // 底部左右角图标
        g.drawImage(uiImages[6], originX + 5, originY + height + 27, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(uiImages[7], originX + 176 - 5, originY + height + 27, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // ── 属性信息面板 ──────────────────────────────────────────────

    private void drawDetail(Graphics g) {
        Draw.resetClip(g);

        // 角色头像框
        int x = panelX;
        int y = panelY;
        // The detail card starts 12 pixels in and 43 down from the panel origin. The 64x64
        // portrait background shares that corner with the 153x66 card.
        int cx = x + 12;
        int cy = y + 43;
        g.setColor(13273163);
        g.fillRoundRect(cx, cy, 153, 66, 4, 4);
        // Loaded only when the cache is empty. update clears it on character change, so this runs
        // once per switch rather than every frame.
        if (headImage == null) {
            headImage = Draw.loadImage(new StringBuffer("/head/")
                    .append(game.gameData.partyIds[this.selectedChar]).append(".png").toString());
        }
        g.setColor(6373174);
        g.fillRoundRect(cx, cy, 64, 64, 4, 4);
        g.drawImage(headImage, cx, cy, 0);

        // 角色名称图
        int hx = x + 22;
        int hy = y + 32;
        // The name label is cut from menuImages[1] as a 53x13 cell at y = party id * 13, so each
        // party id owns one 13-pixel row of that sheet.
        Draw.drawImageRegion(g, menuImages[1], hx, hy - 3, 0,
                game.gameData.partyIds[selectedChar] * 13,
                53, 13, Graphics.TOP | Graphics.LEFT);

        // 上下切换箭头
        if (this.selectedChar != 0) {
            Draw.drawImageRegion(g, uiImages[5], x + 13, y + 44, 0, 0,
                    uiImages[5].getWidth(), uiImages[5].getHeight() / 2,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.game.gameData.partyIds.length > 1) {
            Draw.drawImageRegion(g, uiImages[5], x + 13, y + 108, 0,
                    uiImages[5].getHeight() / 2,
                    uiImages[5].getWidth(), uiImages[5].getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Lv 标识
        g.drawImage(menuImages[6], hx + 60, hy - 2, 0);
        Draw.drawImageText(g, new StringBuffer().append("")
                .append(game.gameData.getLevel(game.gameData.partyIds[selectedChar])).toString(),
                menuImages[9], hx + 80, hy - 2, Graphics.TOP | Graphics.LEFT);

        // HP 行
        Draw.drawImageRegion(g, menuImages[0], x + 83, y + 50, 0, 0,
                menuImages[0].getWidth(), menuImages[0].getHeight() / 8,
                Graphics.TOP | Graphics.LEFT);
        // HP 底槽 + 填充
        Draw.drawImageRegion(g, menuImages[7], x + 109, y + 49, 0, 0,
                menuImages[7].getWidth(), menuImages[7].getHeight() / 5,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[7], x + 109, y + 49, 0, menuImages[7].getHeight() / 5,
                menuImages[7].getWidth() * game.gameData.getHp(game.gameData.partyIds[this.selectedChar])
                        / game.gameData.getMaxHp(game.gameData.partyIds[this.selectedChar]),
                menuImages[7].getHeight() / 5,
                Graphics.TOP | Graphics.LEFT);
        // The current value plus slash is right-aligned and the maximum left-aligned on the same
        // x, so the slash always meets the maximum at x + 140 whatever the digit counts.
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getHp(game.gameData.partyIds[this.selectedChar]))
                .append("/").toString(),
                menuImages[10], x + 140, y + 54, Graphics.TOP | Graphics.RIGHT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getMaxHp(game.gameData.partyIds[this.selectedChar])).toString(),
                menuImages[10], x + 140, y + 54, Graphics.TOP | Graphics.LEFT);

        // MP 行
        Draw.drawImageRegion(g, menuImages[0], x + 83, y + 64, 0, menuImages[0].getHeight() / 8,
                menuImages[0].getWidth(), menuImages[0].getHeight() / 8,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[7], x + 109, y + 63, 0, 0,
                menuImages[7].getWidth(), menuImages[7].getHeight() / 5,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[7], x + 109, y + 63, 0, menuImages[7].getHeight() * 2 / 5,
                menuImages[7].getWidth() * game.gameData.getMp(game.gameData.partyIds[this.selectedChar])
                        / game.gameData.getMaxMp(game.gameData.partyIds[this.selectedChar]),
                menuImages[7].getHeight() / 5,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getMp(game.gameData.partyIds[this.selectedChar]))
                .append("/").toString(),
                menuImages[10], x + 140, y + 69, Graphics.TOP | Graphics.RIGHT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getMaxMp(game.gameData.partyIds[this.selectedChar])).toString(),
                menuImages[10], x + 140, y + 69, Graphics.TOP | Graphics.LEFT);

        // 经验行
        Draw.drawImageRegion(g, menuImages[0], x + 83, y + 78, 0, menuImages[0].getHeight() * 2 / 8,
                menuImages[0].getWidth(), menuImages[0].getHeight() / 8,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[7], x + 109, y + 77, 0, 0,
                menuImages[7].getWidth(), menuImages[7].getHeight() / 5,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[7], x + 109, y + 77, 0, menuImages[7].getHeight() * 3 / 5,
                menuImages[7].getWidth() * game.gameData.getExp(game.gameData.partyIds[this.selectedChar])
                        / BattleData.maxExp(),
                menuImages[7].getHeight() / 5,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getExp(game.gameData.partyIds[this.selectedChar]))
                .append("/").toString(),
                menuImages[10], x + 140, y + 83, Graphics.TOP | Graphics.RIGHT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(BattleData.maxExp()).toString(),
                menuImages[10], x + 140, y + 83, Graphics.TOP | Graphics.LEFT);

        // 怒（Fury）行
        Draw.drawImageRegion(g, menuImages[0], x + 83, y + 92, 0, menuImages[0].getHeight() * 3 / 8,
                menuImages[0].getWidth(), menuImages[0].getHeight() / 8,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[7], x + 109, y + 91, 0, 0,
                menuImages[7].getWidth(), menuImages[7].getHeight() / 5,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[7], x + 109, y + 91, 0, menuImages[7].getHeight() * 4 / 5,
                menuImages[7].getWidth() * game.gameData.getRage(game.gameData.partyIds[this.selectedChar])
                        / BattleData.maxRage(),
                menuImages[7].getHeight() / 5,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getRage(game.gameData.partyIds[this.selectedChar]))
                .append("/").toString(),
                menuImages[10], x + 140, y + 97, Graphics.TOP | Graphics.RIGHT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(BattleData.maxRage()).toString(),
                menuImages[10], x + 140, y + 97, Graphics.TOP | Graphics.LEFT);

        // 四项属性面板
        drawPanel(g, x + 11, y + 120, 154, 60, 16639936);
        g.setColor(14595152);
        g.drawLine(x + 88, y + 133, x + 88, y + 174); // 分隔线
        Draw.drawImageRegion(g, menuImages[0], x + 30, y + 139, 0, menuImages[0].getHeight() * 4 / 8,
                menuImages[0].getWidth(), menuImages[0].getHeight() / 8,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getMaxAttack(game.gameData.partyIds[this.selectedChar])).toString(),
                menuImages[10], x + 57, y + 141, Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[0], x + 30, y + 153, 0, menuImages[0].getHeight() * 5 / 8,
                menuImages[0].getWidth(), menuImages[0].getHeight() / 8,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getDefense(game.gameData.partyIds[this.selectedChar])).toString(),
                menuImages[10], x + 57, y + 155, Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[0], x + 95, y + 139, 0, menuImages[0].getHeight() * 6 / 8,
                menuImages[0].getWidth(), menuImages[0].getHeight() / 8,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getCritRate(game.gameData.partyIds[this.selectedChar])).toString(),
                menuImages[10], x + 124, y + 141, Graphics.TOP | Graphics.LEFT);
        Draw.drawImageRegion(g, menuImages[0], x + 95, y + 153, 0, menuImages[0].getHeight() * 7 / 8,
                menuImages[0].getWidth(), menuImages[0].getHeight() / 8,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, new StringBuffer("")
                .append(game.gameData.getDodgeRate(game.gameData.partyIds[this.selectedChar])).toString(),
                menuImages[10], x + 124, y + 155, Graphics.TOP | Graphics.LEFT);

        // 根据子状态分发绘制子面板
        switch (subState) {
            case 0:
                break;
            case 1:
                // menuImages[2] is split into mainMenuItems.length equal rows, one label per
                // entry, highlighted by menuCursor.
                drawRowBars(g, menuImages[2],
                        mainMenuItems.length,
                        menuCursor);
                return;
            case 2:
                // Stat popup for the selected character, with arrows shown. Its first value pairs
                // getMinAttack with getMaxAttack as "a/b"; the rest are single numbers.
                drawStatPanel(g, true,
                        new StringBuffer("")
                                .append(game.gameData.getMinAttack(game.gameData.partyIds[this.selectedChar]))
                                .append("/")
                                .append(game.gameData.getMaxAttack(game.gameData.partyIds[this.selectedChar])).toString(),
                        new StringBuffer("")
                                .append(game.gameData.getMaxHp(game.gameData.partyIds[this.selectedChar])).toString(),
                        new StringBuffer("")
                                .append(game.gameData.getMaxMp(game.gameData.partyIds[this.selectedChar])).toString(),
                        new StringBuffer("")
                                .append(game.gameData.getDefense(game.gameData.partyIds[this.selectedChar])).toString(),
                        new StringBuffer("")
                                .append(game.gameData.getCritRate(game.gameData.partyIds[this.selectedChar])).toString(),
                        new StringBuffer("")
                                .append(game.gameData.getDodgeRate(game.gameData.partyIds[this.selectedChar])).toString());
                return;
            case 3: {
                // 更换装备面板
                int offset = 0;
                // Repaints the outer frame over the attribute page. Then it draws the selected
                // character's name strip, one quarter of menuImages[1] per party id, centred at x
                // 160 above the slot list.
                drawBar(g, GameCanvas.panelFrame, panelX, this.panelY, 176, 208);
                Draw.drawImageRegion(g, menuImages[1],
                        160, this.panelY + 10,
                        0, menuImages[1].getHeight() * this.game.gameData.partyIds[this.selectedChar] / 4,
                        menuImages[1].getWidth(),
                        menuImages[1].getHeight() / 4,
                        Graphics.TOP | Graphics.HCENTER);

                // 显示向左向右的箭头
                if (this.game.gameData.partyIds.length > 1) {
                    this.pulseTick++;
                    if (this.pulseTick > 10) {
                        this.pulseTick = 0;
                    }

                    // left
                    Draw.drawImageRegion(g, uiImages[9],
                            (320 - menuImages[1].getWidth()) / 2 - 2 - this.pulseTick,
                            this.panelY + 12,
                            0, 0,
                            uiImages[9].getWidth() / 2,
                            uiImages[9].getHeight(),
                            Graphics.TOP | Graphics.RIGHT);
                    
                    // right
                    Draw.drawImageRegion(g, uiImages[9],
                            (320 + menuImages[1].getWidth()) / 2 + 2 + this.pulseTick,
                            this.panelY + 12,
                            uiImages[9].getWidth() / 2,
                            0,
                            uiImages[9].getWidth() / 2,
                            uiImages[9].getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                }
                // Four slot rows at listY + slot * rowSpacing, i.e. y 45, 73, 101 and 129, named
                // from the skillTable row chosen by skillRowOf. Slot 0's icon column is
                // classOf(id), so it changes with the character's class; slots 1 to 3 use fixed
                // columns 4, 5 and 6. No rows are drawn while skillTable is null.
                while (offset < 4) {

                    // 绘制四个装备栏
                    if (this.game.gameData.skillTable != null) {
                        if (offset == 0) {
                            drawSlotRow(g, this.listX + 25,
                                    this.listY + offset * rowSpacing,
                                    offset,
                                    this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][offset].name,
                                    this.slotImage,
                                    offset + this.game.gameData.classOf(game.gameData.partyIds[this.selectedChar]),
                                    null);
                        }
                        if (offset == 1) {
                            drawSlotRow(g, this.listX + 25,
                                    this.listY + offset * rowSpacing,
                                    offset,
                                    this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][offset].name,
                                    this.slotImage,
                                    4,
                                    null);
                        }
                        if (offset == 2) {
                            drawSlotRow(g, this.listX + 25,
                                    this.listY + offset * rowSpacing,
                                    offset,
                                    this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][offset].name,
                                    this.slotImage,
                                    5,
                                    null);
                        }
                        if (offset == 3) {
                            drawSlotRow(g, this.listX + 25,
                                    this.listY + offset * rowSpacing,
                                    offset,
                                    this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][offset].name,
                                    this.slotImage,
                                    6,
                                    null);
                        }
                    }
                    ++offset;
                }
                // From here on, offset is reused as the y of the scrolling text band, textY + 1 =
                // 169.
                offset = this.textY + 1;

                // 描述面板
                drawPanel(g, this.panelX + 11,
                        this.panelY + 141,
                        154, 40,
                        16639936);
                g.drawImage(this.uiImages[6],
                        this.panelX + 5,
                        this.panelY + this.panelHeight + 27,
                        Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(this.uiImages[7],
                        this.panelX + 176 - 5,
                        this.panelY + this.panelHeight + 27,
                        Graphics.BOTTOM | Graphics.RIGHT);

                // 底部滚动描述文字
                if (this.subMode == 0 && scrollLines != null) {
                    g.setClip(this.panelX, offset, this.panelWidth, 20);
                    g.setColor(0);
                    g.drawString(scrollLines[this.textIndex],
                            160, offset + this.textOffset,
                            Graphics.TOP | Graphics.HCENTER);
                    if (this.textIndex < scrollLines.length - 1) {
                        g.drawString(scrollLines[this.textIndex + 1],
                                160, offset + 20 + this.textOffset,
                                Graphics.TOP | Graphics.HCENTER);
                    } else if (this.textIndex == scrollLines.length - 1) {
                        g.drawString(scrollLines[0],
                                160, offset + 20 + this.textOffset,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    this.scrollTick++;
                    if (this.scrollTick > 20) {
                        this.textOffset--;
                        if (this.textOffset < -20) {
                            this.textIndex++;
                            this.scrollTick = 0;
                            this.textOffset = 0;
                            if (this.textIndex > scrollLines.length - 1) {
                                this.textIndex = 0;
                            }
                        }
                    }
                }

                // 装备候选列表
                if (this.subMode == 1) {
                    try {
                        int rowCount = 0;
                        if (this.game.gameData.itemTargets != null) {
                            rowCount = this.game.gameData.equipCandidates.length > 3 ? 3 : this.game.gameData.equipCandidates.length;
                        }
                        rowCount++;
                        Draw.resetClip(g);
                        int offset6 = rowCount * 25 + 15;
                        int topY = 120 - offset6 / 2 + 5;

                        // 背景面板
                        this.drawFramedPanel(g,
                                85,
                                120 - offset6 / 2,
                                150, offset6,
                                16639936);

                        // 绘制选中
                        Draw.drawBox(g,
                                115,
                                topY + 25 * selectedIndex,
                                90, 25,
                                16639936, 13480053, 12342546, 9126164);
                        // Row 0 always reads 卸下, and row k shows equipCandidates[k - 1 + scrollOffset].
                        // The selected row is drawn with Draw.drawText and the others as
                        // plain text.
                        for (offset6 = 0; offset6 < rowCount; ++offset6) {
                            if (offset6 == 0) {
                                if (this.selectedIndex != offset6) {
                                    g.setColor(0);
                                    g.drawString("卸下",
                                            160,
                                            topY + 25 * offset6 + 5,
                                            Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    Draw.drawText(g, "卸下",
                                            160,
                                            topY + 25 * offset6 + 5,
                                            7546642, 16777215,
                                            Graphics.TOP | Graphics.HCENTER);
                                }
                            } else if (this.selectedIndex != offset6) {
                                g.setColor(0);
                                g.drawString(this.game.gameData.equipCandidates[offset6 - 1 + this.scrollOffset].name,
                                        160,
                                        topY + 25 * offset6 + 5,
                                        Graphics.TOP | Graphics.HCENTER);
                            } else {
                                Draw.drawText(g, this.game.gameData.equipCandidates[offset6 - 1 + this.scrollOffset].name,
                                        160,
                                        topY + 25 * offset6 + 5,
                                        7546642, 16777215,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("展开装备出错").append(ex).toString());
                    }
                } else {
                    // 属性变化预览
                    if (this.subMode == 2) {
                        try {
                            if (this.game.gameData.itemTargets != null) {
                                int atkMinDiff = this.game.gameData.previewStat1(this.game.gameData.partyIds[this.selectedChar],
                                        this.selectedRow,
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][0],
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][1])
                                        - this.game.gameData.getMinAttack(this.game.gameData.partyIds[this.selectedChar]);
                                int atkDiff = this.game.gameData.previewStat2(this.game.gameData.partyIds[this.selectedChar],
                                        this.selectedRow,
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][0],
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][1])
                                        - this.game.gameData.getMaxAttack(this.game.gameData.partyIds[this.selectedChar]);
                                int hpDiff = this.game.gameData.previewStat3(this.game.gameData.partyIds[this.selectedChar],
                                        this.selectedRow,
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][0],
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][1])
                                        - this.game.gameData.getMaxHp(this.game.gameData.partyIds[this.selectedChar]);
                                int mpDiff = this.game.gameData.previewStat4(this.game.gameData.partyIds[this.selectedChar],
                                        this.selectedRow,
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][0],
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][1])
                                        - this.game.gameData.getMaxMp(this.game.gameData.partyIds[this.selectedChar]);
                                int defDiff = this.game.gameData.previewStat5(this.game.gameData.partyIds[this.selectedChar],
                                        this.selectedRow,
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][0],
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][1])
                                        - this.game.gameData.getDefense(
                                                this.game.gameData.partyIds[this.selectedChar]);
                                int critDiff = this.game.gameData.previewStat6(this.game.gameData.partyIds[this.selectedChar],
                                        this.selectedRow,
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][0],
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][1])
                                        - this.game.gameData.getCritRate(
                                                this.game.gameData.partyIds[this.selectedChar]);
                                int dodgeDiff = this.game.gameData.previewStat7(this.game.gameData.partyIds[this.selectedChar],
                                        this.selectedRow,
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][0],
                                        this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][1])
                                        - this.game.gameData.getDodgeRate(
                                                this.game.gameData.partyIds[this.selectedChar]);

                                // The first line pairs two differences as "a/b", each signed by
                                // withSign, so changes of 5 and -3 print "+5/-3". No arrows are
                                // drawn in preview.
                                this.drawStatPanel(g, false,
                                        new StringBuffer().append(withSign(atkMinDiff)).append("/").append(withSign(atkDiff)).toString(),
                                        withSign(hpDiff),
                                        withSign(mpDiff),
                                        withSign(defDiff),
                                        withSign(critDiff),
                                        withSign(dodgeDiff));
                            }
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("装备属性变化出错").append(ex).toString());
                        }
                    }
                }
                return;
            }
            // Skill page: up to three of the character's skills are listed from scrollOffset.
            // Rows sit at listY + 15 + row * rowSpacing, i.e. y 60, 88 and 116.
            case 4:
                try {
                    int visible = this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]].length;
                    int lineY = 0;
                    if (visible > 3) {
                        visible = 3;
                    }

                    drawBar(g, GameCanvas.panelFrame, panelX, this.panelY, 176, 208);
                    Draw.drawImageRegion(g, menuImages[1],
                            160, this.panelY + 10,
                            0, menuImages[1].getHeight() * this.game.gameData.partyIds[this.selectedChar] / 4,
                            menuImages[1].getWidth(),
                            menuImages[1].getHeight() / 4,
                            Graphics.TOP | Graphics.HCENTER);
                    lineY = this.textY + 1;
                    this.drawPanel(g, this.panelX + 11,
                            this.panelY + 141,
                            154, 40, 16639936);
                    g.drawImage(this.uiImages[6],
                            this.panelX + 5,
                            this.panelY + this.panelHeight + 27,
                            Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(this.uiImages[7],
                            this.panelX + 176 - 5,
                            this.panelY + this.panelHeight + 27,
                            Graphics.BOTTOM | Graphics.RIGHT);

                    // 多名角色时显示左右箭头
                    if (this.game.gameData.partyIds.length > 1) {
                        this.pulseTick++;
                        if (this.pulseTick > 10) {
                            this.pulseTick = 0;
                        }
                        Draw.drawImageRegion(g, uiImages[9],
                                (320 - this.menuImages[1].getWidth()) / 2 - 2 - this.pulseTick,
                                this.panelY + 12,
                                0, 0,
                                uiImages[9].getWidth() / 2, uiImages[9].getHeight(),
                                Graphics.TOP | Graphics.RIGHT);
                        Draw.drawImageRegion(g, uiImages[9],
                                (320 + this.menuImages[1].getWidth()) / 2 + 2 + this.pulseTick,
                                this.panelY + 12,
                                uiImages[9].getWidth() / 2, 0,
                                uiImages[9].getWidth() / 2, uiImages[9].getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }

                    // 绘制技能空框
                    int row = 0;
                    // Three empty frames are drawn first so the page keeps three rows even when
                    // the character owns fewer entries.
                    while (row < 3) {
                        Draw.drawBox(g, this.listX + 25, this.listY + 15 + row * this.rowSpacing, 20, 26, 13534542, 9129483, 9129483, 9129483);
                        Draw.drawBox(g, this.listX + 25 + 16 + 4 + 2, this.listY + 15 + row * this.rowSpacing, 79, 26, 13534542, 9129483, 9129483, 9129483);
                        ++row;
                    }

                    // 绘制技能
                    row = 0;
                    // Entries of type 1 use icon column 10; any other type uses its own icon value
                    // plus 8 as the column.
                    while (row < visible) {
                        if (this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]][row + this.scrollOffset].costType == 1) {
                            drawSlotRow(g, this.listX + 25, this.listY + 15 + row * this.rowSpacing, row, this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]][row + this.scrollOffset].name, this.slotImage, 10, null);
                        } else {
                            drawSlotRow(g, this.listX + 25, this.listY + 15 + row * this.rowSpacing, row, this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]][row + this.scrollOffset].name, this.slotImage, this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]][row + this.scrollOffset].icon + 8, null);
                        }
                        ++row;
                    }
                    // The up arrow appears only when entries are scrolled off the top. The down
                    // arrow is drawn unconditionally below the third row at y 144.
                    if (this.scrollOffset > 0) {
                        Draw.drawImageRegion(g, uiImages[5], 160, this.listY + 15, 0, 0, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    Draw.drawImageRegion(g, uiImages[5], 160, this.listY + 15 + 3 * this.rowSpacing, 0, uiImages[5].getHeight() >> 1, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                    
                    // 滚动描述文字
                    if (this.scrollLines != null) {
                        g.setClip(this.panelX, lineY, this.panelWidth, 20);
                        g.setColor(0);
                        g.drawString(this.scrollLines[this.textIndex], 160, lineY + this.textOffset, Graphics.TOP | Graphics.HCENTER);
                        if (this.textIndex < this.scrollLines.length - 1) {
                            g.drawString(this.scrollLines[this.textIndex + 1], 160, lineY + 20 + this.textOffset, Graphics.TOP | Graphics.HCENTER);
                        } else if (this.textIndex == this.scrollLines.length - 1) {
                            g.drawString(this.scrollLines[0], 160, lineY + 20 + this.textOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                        ++this.scrollTick;
                        if (this.scrollTick > 20) {
                            --this.textOffset;
                            if (this.textOffset < -20) {
                                ++this.textIndex;
                                this.scrollTick = 0;
                                this.textOffset = 0;
                                if (this.textIndex > this.scrollLines.length - 1) {
                                    this.textIndex = 0;
                                }
                            }
                        }
                    }
                    
                } catch (Exception ex) {
                    System.out.println(new StringBuffer()
                            .append("查看技能出错")
                            .append(ex)
                            .toString());
                }
                return;
        }
    }

    /**
     * Formats a stat difference with an explicit sign. Non-negative values get a leading '+', so 0
     * becomes "+0" and 7 becomes "+7"; negatives keep their own minus, so -4 stays "-4".
     */
    private static String withSign(int diff) {
        String text;
        if (diff >= 0) {
            text = new StringBuffer().append("+").append(diff).toString();
        } else {
            text = new StringBuffer().append("").append(diff).toString();
        }
        return text;
    }

    private void drawStatPanel(Graphics g, boolean showArrows, String attack, String life, String maxMp, String defense, String baoji, String shanbi) {
        // Row height is the width of one CJK glyph in gameFont plus 3. Six labelled rows are
        // drawn, but the panel is sized for seven rows plus 35 pixels and centred on y 120. With a
        // 12-pixel glyph, rows are 15 apart, the panel is 140 high at y 50, and the name strip
        // sits at y 55.
        int rowHeight = GameCanvas.gameFont.stringWidth("笑") + 3;
        int height = rowHeight * 7 + 35;
        int top = 120 - height / 2 + 5;
        Draw.resetClip(g);
        // The panel spans x 100..220 and the name strip is centred at 160.
        this.drawFramedPanel(g, 100, 120 - height / 2, 120, height, 16639936);  // 设置角色属性的面板
        Draw.drawImageRegion(g, menuImages[1],
                160, top,
                0,
                menuImages[1].getHeight() * this.game.gameData.partyIds[this.selectedChar] / 4,
                menuImages[1].getWidth(),
                menuImages[1].getHeight() / 4,
                Graphics.TOP | Graphics.HCENTER);

        // 绘制箭头
        if (showArrows) {
            this.pulseTick++;
            if (this.pulseTick > 10) {
                this.pulseTick = 0;
            }
            Draw.drawImageRegion(g, this.uiImages[9],
                    132 - this.pulseTick,
                    top + 5,
                    0, 0,
                    this.uiImages[9].getWidth() / 2, this.uiImages[9].getHeight(),
                    Graphics.TOP | Graphics.RIGHT);
            Draw.drawImageRegion(g, this.uiImages[9],
                    188 + this.pulseTick,
                    top + 5,
                    this.uiImages[9].getWidth() / 2, 0,
                    this.uiImages[9].getWidth() / 2, this.uiImages[9].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        // Each row puts its label at x 110 and its value right-aligned at x 210, starting 6 pixels
        // lower than the label. Rows step by rowHeight from top + 21.
        Draw.drawText(g, "攻击",
                120 - 10, top + 18 + 3 + rowHeight * 0,
                7546642, 16777215,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, attack,
                this.menuImages[9],
                120 + 90, top + 18 + 9 + rowHeight * 0,
                Graphics.TOP | Graphics.RIGHT);
        Draw.drawText(g, "生命",
                120 - 10, top + 18 + 3 + rowHeight * 1,
                7546642, 16777215,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, life,
                this.menuImages[9],
                120 + 90, top + 18 + 9 + rowHeight * 1,
                Graphics.TOP | Graphics.RIGHT);
        Draw.drawText(g, "真气",
                120 - 10, top + 18 + 3 + rowHeight * 2,
                7546642, 16777215,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, maxMp,
                this.menuImages[9],
                120 + 90, top + 18 + 9 + rowHeight * 2,
                Graphics.TOP | Graphics.RIGHT);
        Draw.drawText(g, "防御",
                120 - 10, top + 18 + 3 + rowHeight * 3,
                7546642, 16777215,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, defense,
                this.menuImages[9],
                120 + 90, top + 18 + 9 + rowHeight * 3,
                Graphics.TOP | Graphics.RIGHT);
        Draw.drawText(g, "暴击",
                120 - 10, top + 18 + 3 + rowHeight * 4,
                7546642, 16777215,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, baoji,
                this.menuImages[9],
                120 + 90, top + 18 + 9 + rowHeight * 4,
                Graphics.TOP | Graphics.RIGHT);
        Draw.drawText(g, "闪避",
                120 - 10, top + 18 + 3 + rowHeight * 5,
                7546642, 16777215,
                Graphics.TOP | Graphics.LEFT);
        Draw.drawImageText(g, shanbi,
                this.menuImages[9],
                120 + 90, top + 18 + 9 + rowHeight * 5,
                Graphics.TOP | Graphics.RIGHT);
    }

    private void drawEquipRow(Graphics g, int rowX, int boxY, int index, String itemName, Image itemIcons, int iconColumn, String itemValue) {
        // Draws one list row. It paints a 135x21 highlight bar when index equals selectedRow, then
        // the iconImage frame. The icon is cut from itemIcons by a 15x15 clip shifted iconColumn *
        // 15, the name goes 25 pixels right of x, and the optional value 100 pixels right of x.
        // Text is centred in the 19-pixel icon height, so with a 13-pixel font it starts 3 pixels
        // down.
        Draw.resetClip(g);
        if (this.selectedRow == index) {
            g.setColor(15781951);
            g.fillRect(rowX - 5, boxY - 1, 135, 21);
        }
        g.drawImage(iconImage, rowX, boxY, Graphics.TOP | Graphics.LEFT);
        g.setClip(rowX + 2, boxY + 2, 15, 15);
        g.drawImage(itemIcons, rowX + 2 - iconColumn * 15, boxY + 2, 0);
        Draw.resetClip(g);
        g.setColor(0);
        g.drawString(itemName, rowX + 19 + 6, boxY + (19 - GameCanvas.gameFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if (itemValue != null) {
            Draw.resetClip(g);
            g.setColor(16777215);
            g.drawString(itemValue, rowX + 19 + 6 + 75, boxY + (19 - GameCanvas.gameFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 320, 240);
        }
    }

    private void drawEquipList(Graphics g) {
        // Equipment tab: a description card at (81,157), an 8x85 scroll track at x 225 from y 59
        // to 144 with arrow halves above and below, then up to four rows 22 pixels apart from y
        // 60.
        drawPanel(g, 81, 157, 154, 40, 16639936);
        g.setColor(6373431);
        g.fillRect(225, 59, 8, 85);
        g.setColor(7360533);
        g.drawRect(225, 59, 8, 85);
        Draw.drawImageRegion(g, uiImages[5], 225, 59, 0, 0, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, Graphics.BOTTOM | Graphics.LEFT);
        Draw.drawImageRegion(g, uiImages[5], 225, 144, 0, uiImages[5].getHeight() >> 1, uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        // 装备列表区域
        if (game.gameData.inventory.shopItems != null) {
            for (int idx = 0; idx < 4 && idx < game.gameData.inventory.shopItems.length; idx++) {
                // Entries with level above 0 get the 真- prefix on their name. The icon column is
                // slot + classId, and the right column shows count.
                if (game.gameData.inventory.shopItems[this.scrollOffset + idx].level > 0) {
                    drawEquipRow(g, 90, 60 + idx * 22, idx,
                            new StringBuffer().append("真-").append(game.gameData.inventory.shopItems[this.scrollOffset + idx].name).toString(),
                            slotImage,
                            game.gameData.inventory.shopItems[this.scrollOffset + idx].slot + game.gameData.inventory.shopItems[this.scrollOffset + idx].classId,
                            new StringBuffer("").append(game.gameData.inventory.shopItems[this.scrollOffset + idx].count).toString());
                } else {
                    drawEquipRow(g, 90, 60 + idx * 22, idx,
                            game.gameData.inventory.shopItems[this.scrollOffset + idx].name,
                            slotImage,
                            game.gameData.inventory.shopItems[this.scrollOffset + idx].slot + game.gameData.inventory.shopItems[this.scrollOffset + idx].classId,
                            new StringBuffer("").append(game.gameData.inventory.shopItems[this.scrollOffset + idx].count).toString());
                }
            }
            // The scroller reads scrollLines without a null check. So every path that lands on
            // this tab with a non-null list must have wrapped a description first; the tab-switch
            // handlers and updateEquipList do that.
            g.setClip(34,
                    171,
                    panelWidth + 5,
                    20);
            g.setColor(0);
            g.drawString(scrollLines[textIndex],
                    160, 171 + textOffset,
                    Graphics.TOP | Graphics.HCENTER);
            if (this.textIndex < this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[this.textIndex + 1],
                        160, 171 + 20 + textOffset,
                        Graphics.TOP | Graphics.HCENTER);
            } else if (this.textIndex == this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[0],
                        160,
                        171 + 20 + this.textOffset,
                        Graphics.TOP | Graphics.HCENTER);
            }
            Draw.resetClip(g);
            // Thumb position maps the absolute index onto the free track length: y = 59 + index *
            // (85 - thumbHeight) / (count - 1). With 10 entries and a 15-pixel thumb, index 0 sits
            // at 59 and index 9 at 129, ending flush with the track bottom at 144. It is drawn
            // only when there are more than four entries, which also keeps count - 1 above zero.
            if (this.game.gameData.inventory.shopItems.length > 4) {
                g.drawImage(this.scrollTrackImage,
                        225, 59 + (this.selectedRow + this.scrollOffset) * (85 - this.scrollTrackImage.getHeight()) / (this.game.gameData.inventory.shopItems.length - 1),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Text only advances while no popup is open, because panelState 4 reuses scrollTick as the
        // width of its growing message box.
        if (this.panelState == 0 && this.game.gameData.inventory.shopItems != null) {
            ++this.scrollTick;
            if (this.scrollTick > 20) {
                --this.textOffset;
                if (this.textOffset < -20) {
                    ++this.textIndex;
                    this.scrollTick = 0;
                    this.textOffset = 0;
                    if (this.textIndex > this.scrollLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }
        Draw.resetClip(g);
        // Popups stack in order: the action menu stays under the target picker (2) and the result
        // box (4), while the sell popup (3) replaces it.
        if (this.panelState == 1 || this.panelState == 2 || this.panelState == 4) {
            // 显示菜单
            drawChoiceList(g, equipMenuItems.length, this.menuCursor, equipMenuItems);
        }
        if (this.panelState == 3) {
            drawSellPopup(g);
        }
        if (this.panelState == 2 || this.panelState == 4) {
            drawTargetSelect(g);
        }
        // Result box. scrollTick, zeroed when the state is entered, grows by 10 per frame up to
        // 136, so the box widens from 50 to 176 pixels centred at x 160 (x 135 on the first
        // frame). A class mismatch is reported before a level shortfall, and success is shown only
        // when both flags hold.
        if (this.panelState == 4) {
            if (!this.canUse) {
                if (this.scrollTick >= 136) {
                    this.scrollTick = 136;
                } else {
                    this.scrollTick += 10;
                }
                int boxWidth = this.scrollTick + 40;
                Draw.resetClip(g);
                this.drawFramedPanel(g, 160 - boxWidth / 2, 105, boxWidth, 30, 16639936);
                g.setColor(0);
                g.drawString("不能使用", 160, 110, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (!this.levelEnough) {
                if (this.scrollTick >= 136) {
                    this.scrollTick = 136;
                } else {
                    this.scrollTick += 10;
                }
                int boxWidth = this.scrollTick + 40;
                Draw.resetClip(g);
                this.drawFramedPanel(g, 160 - boxWidth / 2, 105, boxWidth, 30, 16639936);
                g.setColor(0);
                g.drawString("使用级别不够", 160, 110, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (this.canUse && this.levelEnough) {
                if (this.scrollTick >= 136) {
                    this.scrollTick = 136;
                } else {
                    this.scrollTick += 10;
                }
                int boxWidth = this.scrollTick + 40;
                Draw.resetClip(g);
                this.drawFramedPanel(g, 160 - boxWidth / 2, 105, boxWidth, 30, 16639936);
                g.setColor(0);
                g.drawString("装备成功", 160, 110, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawBagList(Graphics g) {
        // Bag tab: same layout and scroller as the equipment tab, but rows come from
        // inventory.items and the popups depend on the captured selectedItem.
        int offset2 = 0;
        drawPanel(g, 81, 157, 154, 40, 16639936);
        g.setColor(6373431);
        g.fillRect(225, 59, 8, 85);
        g.setColor(7360533);
        g.drawRect(225, 59, 8, 85);
        Draw.drawImageRegion(g, this.uiImages[5], 225, 59, 0, 0, this.uiImages[5].getWidth(), this.uiImages[5].getHeight() >> 1, Graphics.BOTTOM | Graphics.LEFT);
        Draw.drawImageRegion(g, this.uiImages[5], 225, 144, 0, this.uiImages[5].getHeight() >> 1, this.uiImages[5].getWidth(), this.uiImages[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        if (this.game.gameData.inventory.items != null) {
            while (offset2 < 4 && offset2 < this.game.gameData.inventory.items.length) {

                // 玩家背包物品
                if (this.game.gameData.inventory.items[this.scrollOffset + offset2].category == 5) {
                    this.drawEquipRow(g, 90, 60 + offset2 * 22, offset2, this.game.gameData.inventory.items[this.scrollOffset + offset2].name, this.slotImage, 13 + (this.game.gameData.inventory.items[this.scrollOffset + offset2].itemId - 12), new StringBuffer("").append(this.game.gameData.inventory.items[this.scrollOffset + offset2].count).toString());
                } else if (this.game.gameData.inventory.items[this.scrollOffset + offset2].category == 4) {
                    this.drawEquipRow(g, 90, 60 + offset2 * 22, offset2, this.game.gameData.inventory.items[this.scrollOffset + offset2].name, this.slotImage, 16, new StringBuffer("").append(this.game.gameData.inventory.items[this.scrollOffset + offset2].count).toString());
                } else {
                    this.drawEquipRow(g, 90, 60 + offset2 * 22, offset2, this.game.gameData.inventory.items[this.scrollOffset + offset2].name, this.slotImage, 7, new StringBuffer("").append(this.game.gameData.inventory.items[this.scrollOffset + offset2].count).toString());
                }
                ++offset2;
            }
            g.setClip(34, 171, this.panelWidth + 5, 20);
            g.setColor(0);
            g.drawString(this.scrollLines[this.textIndex], 160, 171 + this.textOffset, Graphics.TOP | Graphics.HCENTER);
            if (this.textIndex < this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[this.textIndex + 1], 160, 171 + 20 + this.textOffset, Graphics.TOP | Graphics.HCENTER);
            } else if (this.textIndex == this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[0], 160, 171 + 20 + this.textOffset, Graphics.TOP | Graphics.HCENTER);
            }
            Draw.resetClip(g);
            if (this.game.gameData.inventory.items.length > 4) {
                g.drawImage(this.scrollTrackImage, 225, 59 + (this.selectedRow + this.scrollOffset) * (85 - this.scrollTrackImage.getHeight()) / (this.game.gameData.inventory.items.length - 1), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Scroll only in the list state, for the same reason as in drawEquipList: the result popup
        // reuses scrollTick.
        if (this.panelState == 0 && this.game.gameData.inventory.items != null) {
            ++this.scrollTick;
            if (this.scrollTick > 20) {
                --this.textOffset;
                if (this.textOffset < -20) {
                    ++this.textIndex;
                    this.scrollTick = 0;
                    this.textOffset = 0;
                    if (this.textIndex > this.scrollLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }
        g.setClip(0, 0, 320, 240);
        if (this.panelState == 1 || this.panelState == 2 || this.panelState == 4) {
            this.drawChoiceList(g, equipMenuItems.length, this.menuCursor, equipMenuItems);
        }
        // Kind 5 items never show the target picker. selectedItem must already be captured, which
        // updateBag does on entering the action menu.
        if ((this.panelState == 2 || this.panelState == 4) && this.selectedItem.category != 5) {
            this.drawTargetSelect(g);
        }
        if (this.panelState == 3) {
            this.drawSellPopup(g);
        }
        // Kinds 2, 3, 5 and 10 reach this state only with useState 1 and get the 不能使用 box. The
        // early returns keep the bars and the revive message from being drawn over it.
        if (this.panelState == 4 && this.selectedItem != null) {
            if (this.selectedItem.category == 2 || this.selectedItem.category == 3) {
                if (this.scrollTick >= 136) {
                    this.scrollTick = 136;
                } else {
                    this.scrollTick += 10;
                }
                offset2 = this.scrollTick + 40;
                Draw.resetClip(g);
                this.drawFramedPanel(g, 160 - offset2 / 2, 105, offset2, 30, 16639936);
                g.setColor(0);
                g.drawString("不能使用", 160, 110, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (this.selectedItem.category == 5 || this.selectedItem.category == 10) {
                if (this.scrollTick >= 136) {
                    this.scrollTick = 136;
                } else {
                    this.scrollTick += 10;
                }
                offset2 = this.scrollTick + 40;
                Draw.resetClip(g);
                this.drawFramedPanel(g, 160 - offset2 / 2, 105, offset2, 30, 16639936);
                g.setColor(0);
                g.drawString("不能使用", 160, 110, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            // Items with scope 0 show bars for the single chosen member; others show every
            // member, matching how updateBag applies them.
            if (this.selectedItem.scope == 0) {
                this.drawStatBars(g, 1, this.targetIndex);
            } else {
                this.drawStatBars(g, this.game.gameData.partyIds.length, 0);
            }
            // Revive message. The clip is 5 pixels inside each side of the growing box, so while
            // the box is still narrow the text is cut at its frame.
            if (this.useState == 2) {
                if (this.scrollTick >= 136) {
                    this.scrollTick = 136;
                } else {
                    this.scrollTick += 10;
                }
                offset2 = this.scrollTick + 40;
                this.drawFramedPanel(g, 160 - offset2 / 2, 105, offset2, 30, 16639936);
                g.setClip(160 - offset2 / 2 + 5, 105, offset2 - 10, 30);
                g.setColor(0);
                g.drawString("需要复活后方可使用", 160, 110, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawTaskPanel(Graphics g) {
        // Task page. In list mode the headings come from menuImages[8] as 49x13 cells (row 0 for
        // the current task, row 1 for the list). The cursor row gets its own colour, and list
        // entries are coloured by their finished flag.
        int lineY = 0;
        switch (this.mode) {
            case 0:
                Draw.drawImageRegion(g, this.menuImages[8],
                        this.panelX + 20, this.panelY + 40,
                        0, 0,
                        49,
                        13,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(14005628);
                g.drawLine(this.panelX + 20, this.panelY + 56, this.panelX + 20 + 133, this.panelY + 56);
                if (this.columnCursor == 0) {
                    g.setColor(16711680);
                } else {
                    g.setColor(0);
                }
                g.drawString("当前任务", this.panelX + 35, this.panelY + 60, 0);
                Draw.drawImageRegion(g, this.menuImages[8], this.panelX + 20, this.panelY + 90, 0, 13, 49, 13, Graphics.TOP | Graphics.LEFT);
                g.setColor(14005628);
                g.drawLine(this.panelX + 20, this.panelY + 106, this.panelX + 20 + 133, this.panelY + 106);
                // Arrow variants are 10x9 cells of menuImages[5]. The up arrow takes column 10
                // when itemOffset is not 0, and column 0 otherwise. The down arrow picks its
                // column by whether itemOffset has reached activeQuests.length - 2, the last start
                // for a two-row window; with 5 entries that start is 3.
                if (this.itemOffset != 0) {
                    Draw.drawImageRegion(g, this.menuImages[5], this.panelX + 20, this.panelY + 120, 10, 0, 10, 9, Graphics.TOP | Graphics.LEFT);
                } else {
                    Draw.drawImageRegion(g, this.menuImages[5], this.panelX + 20, this.panelY + 120, 0, 0, 10, 9, Graphics.TOP | Graphics.LEFT);
                }
                // Without owned entries, only the headings, the current task and the up arrow are
                // drawn.
                if (this.game.activeQuests == null) {
                    return;
                }
                if (this.itemOffset != this.game.activeQuests.length - 1 - 1) {
                    Draw.drawImageRegion(g, this.menuImages[5], this.panelX + 20, this.panelY + 140, 10, 9, 10, 9, Graphics.TOP | Graphics.LEFT);
                } else {
                    Draw.drawImageRegion(g, this.menuImages[5], this.panelX + 20, this.panelY + 140, 0, 9, 10, 9, Graphics.TOP | Graphics.LEFT);
                }
                // Two rows at panelY + 115 and + 140 show activeQuests[itemOffset] and [itemOffset
                // + 1], and columnCursor 1 or 2 picks one. With itemOffset 1 and columnCursor 2,
                // the highlighted entry is activeQuests[2].
                if (this.game.activeQuests.length >= 2) {
                    lineY = 0;
                    while (lineY < 2) {
                        if (this.columnCursor == lineY + 1) {
                            g.setColor(16711680);
                        } else if (!this.game.quests[this.game.activeQuests[lineY + this.itemOffset][0]].finished) {
                            g.setColor(0);
                        } else {
                            g.setColor(65280);
                        }
                        g.drawString(this.game.quests[this.game.activeQuests[lineY + this.itemOffset][0]].title, this.panelX + 35, this.panelY + 115 + 25 * lineY, 0);
                        ++lineY;
                    }
                } else {
                    // With a single entry only row 1 exists, and update stops columnCursor at 1.
                    if (this.columnCursor == 1) {
                        g.setColor(16711680);
                    } else if (!this.game.quests[this.game.activeQuests[0][0]].finished) {
                        g.setColor(0);
                    } else {
                        g.setColor(65280);
                    }
                    g.drawString(this.game.quests[this.game.activeQuests[0][0]].title, this.panelX + 35, this.panelY + 115, 0);
                }
                return;
            case 1:
                // Detail mode. The heading shows which section was opened, and descLines fill
                // 25-pixel lines from panelY + 60. The scroller at textY + 1 runs only for list
                // entries, since only they set scrollLines from describeItem.
                lineY = this.textY + 1;
                Draw.resetClip(g);
                if (this.columnCursor == 0) {
                    Draw.drawImageRegion(g, this.menuImages[8], this.panelX + 20, this.panelY + 40, 0, 0, 49, 13, Graphics.TOP | Graphics.LEFT);
                    g.setColor(14005628);
                    g.drawLine(this.panelX + 20, this.panelY + 56, this.panelX + 20 + 133, this.panelY + 56);
                } else {
                    Draw.drawImageRegion(g, this.menuImages[8], this.panelX + 20, this.panelY + 40, 0, 13, 49, 13, Graphics.TOP | Graphics.LEFT);
                    g.setColor(14005628);
                    g.drawLine(this.panelX + 20, this.panelY + 56, this.panelX + 20 + 133, this.panelY + 56);
                }
                g.setColor(0);
                // descLines is always assigned by updateTaskPanel before it switches to this
                // mode.
                int lineIndex = 0;
                while (lineIndex < this.descLines.length) {
                    g.drawString(this.descLines[lineIndex], this.panelX + 29, this.panelY + 60 + 25 * lineIndex, 0);
                    ++lineIndex;
                }
                if (this.columnCursor != 0) {
                    g.setClip(this.panelX, lineY, this.panelWidth, 20);
                    g.setColor(0);
                    if (this.scrollLines != null) {
                        g.drawString(this.scrollLines[this.textIndex], 160, lineY + this.textOffset, Graphics.TOP | Graphics.HCENTER);
                        if (this.textIndex < this.scrollLines.length - 1) {
                            g.drawString(this.scrollLines[this.textIndex + 1], 160, lineY + 20 + this.textOffset, Graphics.TOP | Graphics.HCENTER);
                        } else if (this.textIndex == this.scrollLines.length - 1) {
                            g.drawString(this.scrollLines[0], 160, lineY + 20 + this.textOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    ++this.scrollTick;
                    if (this.scrollTick > 20) {
                        --this.textOffset;
                        if (this.textOffset < -20) {
                            ++this.textIndex;
                            this.scrollTick = 0;
                            this.textOffset = 0;
                            if (this.textIndex > this.scrollLines.length - 1) {
                                this.textIndex = 0;
                            }
                        }
                    }
                }
        }
    }

    // ── 绘图帮助方法 ─────────────────────────────────────────────

    private void drawStatBars(Graphics g, int rowCount, int playerIndex) {
        // Row height is one name strip (a quarter of menuImages[1]) plus 3. The panel is rowH *
        // rows + 20 high, centred on y 120, with bars starting 10 pixels below its top. Each row
        // holds three 52x4 outlines 7 pixels apart, whose fills are 51 * current / maximum pixels
        // inset by one; 40 of 80 HP fills 25 pixels.
        int rowH = this.menuImages[1].getHeight() / 4 + 3;
        int totalH = rowH * rowCount + 20;
        int barTop = 120 - totalH / 2 + 10;
        drawFramedPanel(g,
                85, 120 - totalH / 2,
                150, totalH,
                16639936);

        // A single row shows the member at playerIndex. Several rows always show
        // partyIds[0..rowCount-1] and do not read playerIndex.
        if (rowCount == 1) {
            Draw.drawImageRegion(g, menuImages[1],
                    100, barTop,
                    0, menuImages[1].getHeight() * this.game.gameData.partyIds[playerIndex] / 4,
                    menuImages[1].getWidth(),
                    menuImages[1].getHeight() / 4,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.drawRect(100 + menuImages[1].getWidth() + 10, barTop, 52, 4);
            g.drawRect(100 + menuImages[1].getWidth() + 10, barTop + 7, 52, 4);
            g.drawRect(100 + menuImages[1].getWidth() + 10, barTop + 14, 52, 4);
            g.setColor(16711680);  // 血条
            g.fillRect(100 + menuImages[1].getWidth() + 10 + 1, barTop + 1,
                    51 * this.game.gameData.getHp(this.game.gameData.partyIds[playerIndex])
                    / this.game.gameData.getMaxHp(this.game.gameData.partyIds[playerIndex]),
                    3);
            g.setColor(255);  // 蓝色
            g.fillRect(100 + menuImages[1].getWidth() + 10 + 1, barTop + 1 + 7,
                    51 * this.game.gameData.getMp(this.game.gameData.partyIds[playerIndex])
                    / this.game.gameData.getMaxMp(this.game.gameData.partyIds[playerIndex]),
                    3);
            g.setColor(65280);  // 绿色
            g.fillRect(100 + menuImages[1].getWidth() + 10 + 1, barTop + 1 + 14,
                    51 * this.game.gameData.getExp(this.game.gameData.partyIds[playerIndex])
                    / BattleData.maxExp(),
                    3);
            return;
        }

        int index = 0;
        while (index < rowCount) {
            Draw.drawImageRegion(g, menuImages[1],
                    100, barTop + rowH * index,
                    0, menuImages[1].getHeight() * this.game.gameData.partyIds[index] / 4,
                    menuImages[1].getWidth(),
                    menuImages[1].getHeight() / 4,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.drawRect(100 + menuImages[1].getWidth() + 10, barTop + rowH * index, 52, 4);
            g.drawRect(100 + menuImages[1].getWidth() + 10, barTop + 7 + rowH * index, 52, 4);
            g.drawRect(100 + menuImages[1].getWidth() + 10, barTop + 14 + rowH * index, 52, 4);
            g.setColor(16711680);
            g.fillRect(100 + menuImages[1].getWidth() + 10 + 1, barTop + 1 + rowH * index,
                    51 * this.game.gameData.getHp(this.game.gameData.partyIds[index])
                    / this.game.gameData.getMaxHp(this.game.gameData.partyIds[index]),
                    3);
            g.setColor(255);
            g.fillRect(100 + menuImages[1].getWidth() + 10 + 1, barTop + 1 + 7 + rowH * index,
                    51 * this.game.gameData.getMp(this.game.gameData.partyIds[index])
                    / this.game.gameData.getMaxMp(this.game.gameData.partyIds[index]),
                    3);
            g.setColor(65280);
            g.fillRect(100 + menuImages[1].getWidth() + 10 + 1, barTop + 1 + 14 + rowH * index,
                    51 * this.game.gameData.getExp(this.game.gameData.partyIds[index])
                    / BattleData.maxExp(),
                    3);
            ++index;
        }
    }

    private void drawTargetSelect(Graphics g) {
        // Two-name picker. With cursorSide 0, targetIndex is the highlighted top box and
        // targetIndex + 1 is shown below; with cursorSide 1, the highlight is below and
        // targetIndex - 1 is above. The update handlers keep those neighbours valid: down sets
        // side 1 only after moving to at least 1, and up sets side 0, leaving targetIndex at most
        // length - 2. In a three-member party, two downs highlight member 2 under 1, and one up
        // then highlights 1 over 2.
        drawFramedPanel(g, CHOICE_LEFT, 65, 150, 110, 16639936);
        g.setColor(0);
        g.drawString("选择人物", 160, 70, Graphics.TOP | Graphics.HCENTER);
        if (cursorSide == 0) {
            Draw.drawBox(g,
                    110, 93,
                    100, 25,
                    13480053, 13480053, 12342546, 9126164);
            Draw.drawText(g, game.gameData.charNames[game.gameData.partyIds[targetIndex]], 160, 98,
                    7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
            if (game.gameData.partyIds.length > 1) {
                g.setColor(0);
                g.drawString(game.gameData.charNames[game.gameData.partyIds[targetIndex + 1]], 160, 125,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else if (cursorSide == 1) {
            Draw.drawBox(g,
                    110, 120,
                    100, 25,
                    13480053, 13480053, 12342546, 9126164);
            g.setColor(0);
            g.drawString(game.gameData.charNames[game.gameData.partyIds[targetIndex - 1]], 160, 98,
                    Graphics.TOP | Graphics.HCENTER);
            Draw.drawText(g, game.gameData.charNames[game.gameData.partyIds[targetIndex]], 160, 125,
                    7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawSellPopup(Graphics g) {
        // Sell popup: the item name, quantity over owned count (up arrow only above 1, down arrow
        // always), the unit price, and the total price * quantity. viewState 2 reads items
        // and countMatchingItem; viewState 1 reads shopItems and countMatching. The sale in update
        // credits half of the shown total: price 30 and quantity 3 show 90 and add 45 gold.
        Draw.resetClip(g);
        drawFramedPanel(g, 100, 53, 120, 125, 16639936);
        if (viewState == 2) {
            Draw.drawBox(g, 110, 70, 100, 27, 13534542, 9129483, 9129483, 9129483);
            Draw.drawText(g, game.gameData.inventory.items[selectedIndex + scrollOffset].name,
                    160, 73, 7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
            Draw.drawBox(g, 110, 97, 100, 27, 13534542, 9129483, 9129483, 9129483);
            Draw.drawText(g, "" + quantity + "/" + countMatchingItem(selectedIndex + scrollOffset),
                    157, 100, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
            if (quantity > 1) {
                Draw.drawImageRegion(g, uiImages[5], 117, 103, 0, 0,
                        uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            Draw.drawImageRegion(g, uiImages[5], 160, 103, 0, uiImages[5].getHeight() >> 1,
                    uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            Draw.drawBox(g, 170, 100, 35, 20, 16639936, 9129483, 9129483, 9129483);
            Draw.drawText(g, "" + game.gameData.inventory.items[selectedIndex + scrollOffset].price,
                    200, 102, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
            Draw.drawBox(g, 110, 124, 100, 27, 13534542, 9129483, 9129483, 9129483);
            Draw.drawText(g, "总价：", 117, 127, 7546642, 16777215, Graphics.TOP | Graphics.LEFT);
            Draw.drawText(g, "" + game.gameData.inventory.items[selectedIndex + scrollOffset].price * quantity,
                    205, 127, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
        } else if (viewState == 1) {
            Draw.drawBox(g, 110, 70, 100, 27, 13534542, 9129483, 9129483, 9129483);
            Draw.drawText(g, game.gameData.inventory.shopItems[selectedIndex + scrollOffset].name,
                    160, 73, 7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
            Draw.drawBox(g, 110, 97, 100, 27, 13534542, 9129483, 9129483, 9129483);
            Draw.drawText(g, "" + quantity + "/" + countMatching(selectedIndex + scrollOffset),
                    157, 100, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
            if (quantity > 1) {
                Draw.drawImageRegion(g, uiImages[5], 117, 103, 0, 0,
                        uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            Draw.drawImageRegion(g, uiImages[5], 160, 103, 0, uiImages[5].getHeight() >> 1,
                    uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            Draw.drawBox(g, 170, 100, 35, 20, 16639936, 9129483, 9129483, 9129483);
            Draw.drawText(g, "" + game.gameData.inventory.shopItems[selectedIndex + scrollOffset].price,
                    200, 102, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
            Draw.drawBox(g, 110, 124, 100, 27, 13534542, 9129483, 9129483, 9129483);
            Draw.drawText(g, "总价：", 117, 127, 7546642, 16777215, Graphics.TOP | Graphics.LEFT);
            Draw.drawText(g, "" + game.gameData.inventory.shopItems[selectedIndex + scrollOffset].price * quantity,
                    205, 127, 7546642, 16777215, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private int countMatching(int startIndex) {
        // Returns the count of the first shopItems entry that shares the start entry's itemId and
        // level. The start entry always matches itself, so the result is its own count unless an
        // earlier entry has the same pair.
        int matchId = game.gameData.inventory.shopItems[startIndex].itemId;
        int matchLevel = game.gameData.inventory.shopItems[startIndex].level;
        if (game.gameData.inventory.shopItems != null) {
            for (int i = 0; i < game.gameData.inventory.shopItems.length; i++) {
                if (game.gameData.inventory.shopItems[i].itemId == matchId
                        && game.gameData.inventory.shopItems[i].level == matchLevel) {
                    return game.gameData.inventory.shopItems[i].count;
                }
            }
            return 0;
        }
        return 0;
    }

    private int countMatchingItem(int startIndex) {
        // Same lookup as countMatching for the bag list, but matching on itemId alone.
        int matchId = game.gameData.inventory.items[startIndex].itemId;
        if (game.gameData.inventory.items != null) {
            for (int i = 0; i < game.gameData.inventory.items.length; i++) {
                if (game.gameData.inventory.items[i].itemId == matchId) {
                    return game.gameData.inventory.items[i].count;
                }
            }
            return 0;
        }
        return 0;
    }

    private void drawSlotRow(Graphics g, int startX, int startY, int cursorIndex,
            String itemName, Image icon, int iconColumn, String valueText) {
        // Draws an equipment or skill slot: a 19x26 icon frame, and the icon cut by a 15x22 clip
        // shifted iconColumn * 15. Next comes a 79-wide name box 21 pixels right of x with the name
        // centred at +60, and an optional 38-wide value box at +102 centred at +121. The two
        // branches differ only in the first fill colour, which marks the row equal to selectedRow.
        if (selectedRow != cursorIndex) {
            Draw.resetClip(g);
            Draw.drawBox(g, startX, startY, 19, 26, 13534542, 9129483, 9129483, 9129483);
            g.setClip(startX + 2, startY + 2, 15, 22);
            g.drawImage(icon, startX + 2 - iconColumn * 15, startY + 4, 0);
            Draw.resetClip(g);
            Draw.drawBox(g, startX + 15 + 4 + 2, startY, 79, 26, 13534542, 9129483, 9129483, 9129483);
            g.setColor(0);
            g.drawString(itemName, startX + 15 + 4 + 2 + 39, startY + 2, Graphics.TOP | Graphics.HCENTER);
            if (valueText != null) {
                Draw.resetClip(g);
                Draw.drawBox(g, startX + 15 + 4 + 2 + 75 + 4 + 2, startY, 38, 26, 13534542, 9129483, 9129483, 9129483);
                g.setColor(16777215);
                g.drawString(valueText, startX + 15 + 4 + 2 + 75 + 4 + 2 + 19, startY + 2, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 320, 240);
            }
        } else {
            Draw.resetClip(g);
            Draw.drawBox(g, startX, startY, 19, 26, 15781951, 9129483, 9129483, 9129483);
            g.setClip(startX + 2, startY + 2, 15, 22);
            g.drawImage(icon, startX + 2 - iconColumn * 15, startY + 4, 0);
            Draw.resetClip(g);
            Draw.drawBox(g, startX + 15 + 4 + 2, startY, 79, 26, 15781951, 9129483, 9129483, 9129483);
            g.setColor(0);
            g.drawString(itemName, startX + 15 + 4 + 2 + 39, startY + 2, Graphics.TOP | Graphics.HCENTER);
            if (valueText != null) {
                Draw.resetClip(g);
                Draw.drawBox(g, startX + 15 + 4 + 2 + 75 + 4 + 2, startY, 38, 26, 15781951, 9129483, 9129483, 9129483);
                g.setColor(16777215);
                g.drawString(valueText, startX + 15 + 4 + 2 + 75 + 4 + 2 + 19, startY + 2, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 320, 240);
            }
        }
    }

    private void drawRowBars(Graphics g, Image image, int rowCount, int cursorIndex) {
        // Centred menu of height rows * 25 + 15 around y 120. Each row has a background image
        // (menuImages[4] under the cursor, [3] otherwise), and its label is row index of image
        // split into rowCount equal rows. Two rows give a 65-pixel panel at y 88, with backgrounds
        // at 98 and 123 and labels 3 pixels lower.
        int height = rowCount * 25 + 15;
        int baseY = 120 - height / 2 + 5;
        drawFramedPanel(g, 105, 120 - height / 2, 110, height, 16639936);
        int index = 0;
        while (index < rowCount) {
            Draw.resetClip(g);
            if (cursorIndex != index) {
                g.drawImage(menuImages[3], 160, baseY + 25 * index + 5, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(menuImages[4], 160, baseY + 25 * index + 5, Graphics.TOP | Graphics.HCENTER);
            }
            Draw.drawImageRegion(g, image, 160, baseY + 25 * index + 8, 0,
                    image.getHeight() * index / rowCount,
                    image.getWidth(),
                    image.getHeight() / rowCount,
                    Graphics.TOP | Graphics.HCENTER);
            ++index;
        }
    }

    private void drawChoiceList(Graphics g, int itemCount, int selectedIndex, String[] itemLabels) {
        // Same geometry as drawRowBars, but with text labels. The highlight box and coloured label
        // are drawn at selectedIndex first, then every other label plainly. The parameter shadows
        // the field of the same name. With two items the box sits at y 93 or 118.
        int height = itemCount * 25 + 15;
        int topY = 120 - height / 2 + 5;
        drawFramedPanel(g, CHOICE_LEFT, 120 - height / 2, CHOICE_ITEM_WIDTH, height, 16639936);
        Draw.drawBox(g,
                110, topY + 25 * selectedIndex,
                100, 25,
                13480053, 13480053, 12342546, 9126164);
        Draw.drawText(g, itemLabels[selectedIndex],
                160, topY + 25 * selectedIndex + 5,
                7546642, 16777215,
                Graphics.TOP | Graphics.HCENTER);

        int index = 0;
        while (index < itemCount) {
            if (selectedIndex != index) {
                g.setColor(0);
                g.drawString(itemLabels[index], 160, topY + 25 * index + 5, Graphics.TOP | Graphics.HCENTER);
            }
            ++index;
        }
    }

    // ── 更新分发 ─────────────────────────────────────────────────

    public final void update() {
        // Each tab has one handler. Tab 3 is served by updateTaskPanel, which drives the task
        // page's mode field; other viewState values do nothing.
        switch (viewState) {
            case 0:
                updateMain();
                return;
            case 1:
                updateEquipList();
                return;
            case 2:
                updateBag();
                return;
            case 3:
                updateTaskPanel();
                return;
        }
    }

    /**
     * Handles the attribute tab and its sub-states. Left and right in subState 0 switch tabs in a
     * ring 0-1-2-3, left going to tab 3 and right to tab 1. The other handlers follow the same
     * ring, each preparing the target tab's description lines before switching.
     */
    private void updateMain() {
        // 角色切换 / 子菜单切换
        switch (subState) {
            case 0:
                // Up and down cycle the selected member with wrap-around and drop headImage so the
                // portrait is reloaded.
                if (GameCanvas.keyUp) {
                    GameCanvas.playCursorSe();
                    selectedChar--;
                    if (selectedChar < 0) {
                        selectedChar = game.gameData.partyIds.length - 1;
                    }
                    headImage = null;
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.playCursorSe();
                    selectedChar++;
                    if (selectedChar > game.gameData.partyIds.length - 1) {
                        selectedChar = 0;
                    }
                    headImage = null;
                }
                if (GameCanvas.keyLeft) {
                    GameCanvas.playCursorSe();
                    resetSelection();
                    // The task tab starts with the first of BattleData.introTexts as its scrolling
                    // text and both task cursors at the top.
                    scrollLines = Draw.wrapText(BattleData.introTexts[0], 80);
                    selectedRow = 0;
                    columnCursor = 0;
                    itemOffset = 0;
                    viewState = 3;
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.playCursorSe();
                    resetSelection();
                    // The equipment tab is entered with its first entry's description when the
                    // list exists; otherwise scrollLines stays null after the reset.
                    if (game.gameData.inventory.shopItems != null) {
                        scrollLines = Draw.wrapText(game.gameData.inventory.shopItems[0].description, 80);
                    }
                    selectedRow = 0;
                    viewState = 1;
                }
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    GameCanvas.playCursorSe();
                    subState = 1;
                }
                // Cancel is checked last, so on a frame where several flags are set, the earlier
                // handlers have already run.
                if (GameCanvas.keyBack) {
                    clearKeys();
                    resetSelection();
                    GameCanvas.nextScene = 11;
                    return;
                }
                return;
            case 1:
                if (GameCanvas.keyUp) {
                    GameCanvas.playCursorSe();
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = mainMenuItems.length - 1;
                    }
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.playCursorSe();
                    menuCursor++;
                    if (menuCursor > mainMenuItems.length - 1) {
                        menuCursor = 0;
                    }
                }
                // Cancel returns to the plain view with the menu cursor back on its first entry.
                if (GameCanvas.keyBack) {
                    clearKeys();
                    resetSelection();
                    menuCursor = 0;
                    subState = 0;
                }
                // Entering the equipment page rewraps slot 0's description only when that slot's
                // itemId is not -1. Otherwise scrollLines stays null from resetSelection and the
                // page shows no scrolling text.
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    clearKeys();
                    if (menuCursor == 0) {
                        subState = 3;
                        resetSelection();
                        selectedRow = 0;
                        subMode = 0;
                        if (game.gameData.skillTable[game.gameData.skillRowOf(game.gameData.partyIds[selectedChar])][selectedRow].itemId != -1) {
                            scrollLines = Draw.wrapText(game.gameData.skillTable[game.gameData.skillRowOf(game.gameData.partyIds[selectedChar])][selectedRow].description, 80);
                        }
                        return;
                    }
                    // The skill page starts on the character's first owned entry, since
                    // selectedIndex + scrollOffset is 0 after the reset.
                    if (menuCursor == 1) {
                        subState = 4;
                        resetSelection();
                        selectedRow = 0;
                        scrollLines = Draw.wrapText(game.gameData.skills[game.gameData.partyIds[selectedChar]][selectedIndex + scrollOffset].description, 80);
                        return;
                    }
                    if (menuCursor == 2) {
                        subState = 2;
                        return;
                    }
                }
                return;
            case 2:
                // Stat popup: left/right cycle members, and any confirm or cancel returns to the
                // menu with its cursor on the first entry.
                if (GameCanvas.keyLeft) {
                    GameCanvas.playCursorSe();
                    selectedChar--;
                    if (selectedChar < 0) {
                        selectedChar = game.gameData.partyIds.length - 1;
                    }
                    headImage = null;
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.playCursorSe();
                    selectedChar++;
                    if (selectedChar > game.gameData.partyIds.length - 1) {
                        selectedChar = 0;
                    }
                    headImage = null;
                }
                if (GameCanvas.keyFire || GameCanvas.keyOk || GameCanvas.keyBack) {
                    clearKeys();
                    menuCursor = 0;
                    subState = 1;
                }
                return;
            default:
                return;
            case 3:
                // Equipment page. Every move here resets the list cursor and, where the slot's
                // itemId is not -1, rewraps that slot's description.
                switch (this.subMode) {
                    case 0:
                        if (GameCanvas.keyLeft) {
                            GameCanvas.playCursorSe();
                            --this.selectedChar;
                            if (this.selectedChar < 0) {
                                this.selectedChar = this.game.gameData.partyIds.length - 1;
                            }
                            this.headImage = null;
                            this.resetSelection();
                            if (this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].itemId != -1) {
                                this.scrollLines = Draw.wrapText(this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].description, 80);
                            }
                        }
                        if (GameCanvas.keyRight) {
                            GameCanvas.playCursorSe();
                            ++this.selectedChar;
                            if (this.selectedChar > this.game.gameData.partyIds.length - 1) {
                                this.selectedChar = 0;
                            }
                            this.headImage = null;
                            this.resetSelection();
                            if (this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].itemId != -1) {
                                this.scrollLines = Draw.wrapText(this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].description, 80);
                            }
                        }
                        // Up and down wrap the slot through 0..3; left and right change member and
                        // keep the slot.
                        if (GameCanvas.keyUp) {
                            GameCanvas.playCursorSe();
                            --this.selectedRow;
                            if (this.selectedRow < 0) {
                                this.selectedRow = 3;
                            }
                            this.resetSelection();
                            if (this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].itemId != -1) {
                                this.scrollLines = Draw.wrapText(this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].description, 80);
                            }
                        }
                        if (GameCanvas.keyDown) {
                            GameCanvas.playCursorSe();
                            ++this.selectedRow;
                            if (this.selectedRow > 3) {
                                this.selectedRow = 0;
                            }
                            this.resetSelection();
                            if (this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].itemId != -1) {
                                this.scrollLines = Draw.wrapText(this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].description, 80);
                            }
                        }
                        // Confirm asks gameData for the candidates of this slot and member, then
                        // opens the popup at its top.
                        if (GameCanvas.keyFire || GameCanvas.keyOk) {
                            clearKeys();
                            this.game.gameData.loadEquipCandidates(this.selectedRow, this.game.gameData.partyIds[this.selectedChar]);
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            this.subMode = 1;
                        }
                        // Cancel leaves the page for the main menu. menuCursor is not reset, so it
                        // stays on the entry that opened the page.
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            this.resetSelection();
                            this.subState = 1;
                            return;
                        }
                        break;
                    case 1:
                        // Up from the first two rows scrolls the candidate window while it is
                        // scrolled. Otherwise it moves the cursor, and at the top it pins to the
                        // unequip row.
                        if (GameCanvas.keyUp) {
                            clearKeys();
                            if (this.selectedIndex == 0 || this.selectedIndex == 1) {
                                if (this.scrollOffset == 0) {
                                    this.selectedIndex = 0;
                                } else {
                                    --this.scrollOffset;
                                }
                            } else {
                                --this.selectedIndex;
                            }
                        }
                        // Down moves until the last visible row, min(3, equipCandidates.length), then
                        // scrolls while selectedIndex + scrollOffset stays below
                        // itemTargets.length. With five targets the window scrolls to offset 2,
                        // making itemTargets[4] the last reachable entry. With no targets the
                        // cursor goes back to 0.
                        if (GameCanvas.keyDown) {
                            clearKeys();
                            int offset = 0;
                            if (this.game.gameData.itemTargets != null) {
                                offset = this.game.gameData.equipCandidates.length > 3 ? 3 : this.game.gameData.equipCandidates.length;
                            }
                            if (this.selectedIndex >= offset) {
                                this.selectedIndex = offset;
                                if (this.game.gameData.itemTargets != null) {
                                    if (this.selectedIndex + this.scrollOffset < this.game.gameData.itemTargets.length) {
                                        ++this.scrollOffset;
                                    }
                                } else {
                                    this.selectedIndex = 0;
                                }
                            } else {
                                ++this.selectedIndex;
                            }
                        }
                        // Only the unequip row at the very top unequips: equipItem with -1, -1
                        // runs at once, and the slot cursor returns to 0. Any other row opens the
                        // stat preview.
                        if (GameCanvas.keyFire || GameCanvas.keyOk) {
                            clearKeys();
                            if (this.selectedIndex == 0 && this.scrollOffset == 0) {
                                this.subMode = 0;
                                this.game.gameData.equipItem(this.game.gameData.partyIds[this.selectedChar], this.selectedRow, -1, -1);
                                this.selectedRow = 0;
                                this.selectedIndex = 0;
                                this.scrollOffset = 0;
                                this.scrollLines = null;
                                if (this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].itemId != -1) {
                                    this.scrollLines = Draw.wrapText(this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].description, 80);
                                }
                            } else {
                                this.subMode = 2;
                            }
                        }
                        // Cancel closes the popup and rewraps the slot's description, leaving no
                        // text when the slot's itemId is -1.
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            this.subMode = 0;
                            this.scrollLines = null;
                            if (this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].itemId != -1) {
                                this.scrollLines = Draw.wrapText(this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].description, 80);
                            }
                        }
                        break;
                    // Preview: confirm moves to the commit state, and cancel drops back to the
                    // slot list.
                    case 2:
                        if (GameCanvas.keyFire || GameCanvas.keyOk) {
                            clearKeys();
                            this.subMode = 3;
                        }
                        if (GameCanvas.keyBack) {
                            clearKeys();
                            this.subMode = 0;
                            this.resetSelection();
                            if (this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].itemId != -1) {
                                this.scrollLines = Draw.wrapText(this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].description, 80);
                            }
                        }
                        break;
                    // Commit. equipItem reads the candidate through selectedIndex and scrollOffset
                    // before resetSelection zeroes them, so this order must be kept.
                    case 3:
                        this.game.gameData.equipItem(this.game.gameData.partyIds[this.selectedChar], this.selectedRow, this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][0], this.game.gameData.itemTargets[this.selectedIndex + this.scrollOffset - 1][1]);
                        this.resetSelection();
                        if (this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].itemId != -1) {
                            this.scrollLines = Draw.wrapText(this.game.gameData.skillTable[this.game.gameData.skillRowOf(this.game.gameData.partyIds[this.selectedChar])][this.selectedRow].description, 80);
                        }
                        this.subMode = 0;
                        break;
                }
                return;
            case 4:
                try {
                    // Skill page: up/down move inside a window of min(3, owned count) rows. Each
                    // move copies the cursor to selectedRow for the highlight and restarts the
                    // scroller with the new entry's description.
                    if (GameCanvas.keyUp) {
                        clearKeys();
                        if (this.selectedIndex == 0) {
                            if (this.scrollOffset == 0) {
                                this.selectedIndex = 0;
                            } else {
                                --this.scrollOffset;
                            }
                        } else {
                            --this.selectedIndex;
                        }
                        this.selectedRow = this.selectedIndex;
                        this.scrollLines = null;
                        this.textIndex = 0;
                        this.textOffset = 0;
                        this.scrollTick = 0;
                        this.scrollLines = Draw.wrapText(this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]][this.selectedIndex + this.scrollOffset].description, 80);
                    }
                    // Down pins at the last visible row and scrolls while the absolute index stays
                    // below count - 1. With five entries scrollOffset stops at 2, showing entries
                    // 2 to 4.
                    if (GameCanvas.keyDown) {
                        clearKeys();
                        int count = this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]].length;
                        int visible = count > 3 ? 3 : count;
                        if (this.selectedIndex >= visible - 1) {
                            this.selectedIndex = visible - 1;
                            if (this.selectedIndex + this.scrollOffset < count - 1) {
                                ++this.scrollOffset;
                            }
                        } else {
                            ++this.selectedIndex;
                        }
                        this.selectedRow = this.selectedIndex;
                        this.scrollLines = null;
                        this.textIndex = 0;
                        this.textOffset = 0;
                        this.scrollTick = 0;
                        this.scrollLines = Draw.wrapText(this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]][this.selectedIndex + this.scrollOffset].description, 80);
                    }
                    // Left and right change member and start at that member's first entry.
                    if (GameCanvas.keyLeft) {
                        GameCanvas.playCursorSe();
                        --this.selectedChar;
                        if (this.selectedChar < 0) {
                            this.selectedChar = this.game.gameData.partyIds.length - 1;
                        }
                        this.headImage = null;
                        this.resetSelection();
                        this.selectedRow = 0;
                        this.scrollLines = Draw.wrapText(this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]][this.selectedIndex + this.scrollOffset].description, 80);
                    }
                    if (GameCanvas.keyRight) {
                        GameCanvas.playCursorSe();
                        ++this.selectedChar;
                        if (this.selectedChar > this.game.gameData.partyIds.length - 1) {
                            this.selectedChar = 0;
                        }
                        this.headImage = null;
                        this.resetSelection();
                        this.selectedRow = 0;
                        this.scrollLines = Draw.wrapText(this.game.gameData.skills[this.game.gameData.partyIds[this.selectedChar]][this.selectedIndex + this.scrollOffset].description, 80);
                    }
                    if (GameCanvas.keyBack) {
                        clearKeys();
                        this.resetSelection();
                        this.subState = 1;
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("运行技能出错").append(ex).toString());
                }
                return;
        }
    }

    private void updateEquipList() {
        // Equipment tab handler. With no entries, only tab switching and exit work in the list
        // state, and a confirm in state 4 closes a leftover result box; every other state ignores
        // input.
        if (this.game.gameData.inventory.shopItems == null) {
            switch (this.panelState) {
                default:
                    return;
                case 0:
                    if (GameCanvas.keyLeft) {
                        clearKeys();
                        this.resetSelection();
                        this.selectedRow = 0;
                        this.viewState = 0;
                    }
                    if (GameCanvas.keyRight) {
                        clearKeys();
                        this.resetSelection();
                        if (this.game.gameData.inventory.items != null) {
                            this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[0].description, 80);
                        }
                        this.selectedRow = 0;
                        this.viewState = 2;
                    }
                    if (GameCanvas.keyBack) {
                        clearKeys();
                        this.resetSelection();
                        GameCanvas.nextScene = 11;
                    }
                    return;
                case 4:
                    break;
            }
            if (GameCanvas.keyFire || GameCanvas.keyOk) {
                clearKeys();
                this.resetSelection();
                this.panelState = 0;
            }
            return;
        }
        switch (this.panelState) {
            case 0:
                // Up and down keep selectedIndex inside the visible rows, min(4, count), and
                // scroll at the edges. scrollOffset never exceeds count - 4, so six entries scroll
                // to 2 and show entries 2 to 5. Each move restarts the description scroller.
                if (GameCanvas.keyUp) {
                    clearKeys();
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.textIndex = 0;
                    this.textOffset = 0;
                    this.scrollTick = 0;
                    this.scrollLines = Draw.wrapText(this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].description, 80);
                    this.selectedRow = this.selectedIndex;
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    ++this.selectedIndex;
                    int visible = 4 >= this.game.gameData.inventory.shopItems.length ? this.game.gameData.inventory.shopItems.length : 4;
                    if (this.selectedIndex > visible - 1) {
                        this.selectedIndex = visible - 1;
                        if (this.game.gameData.inventory.shopItems.length > 4 && this.scrollOffset < this.game.gameData.inventory.shopItems.length - 4) {
                            ++this.scrollOffset;
                        }
                    }
                    this.textIndex = 0;
                    this.textOffset = 0;
                    this.scrollTick = 0;
                    this.scrollLines = Draw.wrapText(this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].description, 80);
                    this.selectedRow = this.selectedIndex;
                }
                // Confirm opens the action menu and freezes the text at its first line.
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    clearKeys();
                    this.panelState = 1;
                    this.menuCursor = 0;
                    this.textIndex = 0;
                    this.textOffset = 0;
                    this.scrollTick = 0;
                }
                if (GameCanvas.keyLeft) {
                    clearKeys();
                    this.resetSelection();
                    this.selectedRow = 0;
                    this.viewState = 0;
                }
                if (GameCanvas.keyRight) {
                    clearKeys();
                    this.resetSelection();
                    if (this.game.gameData.inventory.items != null) {
                        this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[0].description, 80);
                    }
                    this.selectedRow = 0;
                    this.viewState = 2;
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.resetSelection();
                    GameCanvas.nextScene = 11;
                    return;
                }
                break;
            // Action menu: up and down clamp between the two entries. Entry 0 opens the member
            // picker with both picker cursors at the top; entry 1 opens the sell popup at quantity
            // 1.
            case 1:
                if (GameCanvas.keyUp) {
                    clearKeys();
                    --this.menuCursor;
                    if (this.menuCursor <= 0) {
                        this.menuCursor = 0;
                    }
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    ++this.menuCursor;
                    if (this.menuCursor >= equipMenuItems.length - 1) {
                        this.menuCursor = equipMenuItems.length - 1;
                    }
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.panelState = 0;
                }
                if (this.menuCursor == 0) {
                    if (!GameCanvas.keyFire && !GameCanvas.keyOk) break;
                    clearKeys();
                    this.panelState = 2;
                    this.cursorSide = 0;
                    this.targetIndex = 0;
                    break;
                }
                if (this.menuCursor == 1 && (GameCanvas.keyFire || GameCanvas.keyOk)) {
                    clearKeys();
                    this.quantity = 1;
                    this.panelState = 3;
                }
                break;
            case 2:
                if (GameCanvas.keyUp) {
                    clearKeys();
                    this.cursorSide = 0;
                    --this.targetIndex;
                    if (this.targetIndex <= 0) {
                        this.targetIndex = 0;
                    }
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    if (this.game.gameData.partyIds.length > 1) {
                        this.cursorSide = 1;
                        ++this.targetIndex;
                        if (this.targetIndex > this.game.gameData.partyIds.length - 1) {
                            this.targetIndex = this.game.gameData.partyIds.length - 1;
                        }
                    }
                }
                // The level check needs the member's level to be at least minLevel. For class,
                // items with a nonzero slot fit anyone, while slot 0 items fit only members whose
                // classOf equals the item's classId. Both checks must pass before equipItem runs
                // with slot, itemId and level. Either way the list resets and state 4 starts its
                // box animation from scrollTick 0.
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    clearKeys();
                    if (this.game.gameData.getLevel(this.game.gameData.partyIds[this.targetIndex]) >= this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].minLevel) {
                        this.levelEnough = true;
                    }
                    if (this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].slot != 0) {
                        this.canUse = true;
                    } else if (this.game.gameData.classOf(this.game.gameData.partyIds[this.targetIndex]) == this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].classId) {
                        this.canUse = true;
                    }
                    if (this.levelEnough && this.canUse) {
                        this.game.gameData.equipItem(this.game.gameData.partyIds[this.targetIndex], this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].slot, this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].itemId, this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].level);
                    }
                    this.selectedRow = 0;
                    this.resetSelection();
                    if (this.game.gameData.inventory.shopItems != null) {
                        this.scrollLines = Draw.wrapText(this.game.gameData.inventory.shopItems[0].description, 100);
                    }
                    this.panelState = 4;
                    this.scrollTick = 0;
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.panelState = 0;
                }
                break;
            // Sell popup: quantity is kept between 1 and countMatching for the entry, and down
            // does nothing when only one is owned.
            case 3:
                if (GameCanvas.keyUp) {
                    --this.quantity;
                    if (this.quantity <= 1) {
                        this.quantity = 1;
                    }
                }
                if (GameCanvas.keyDown) {
                    if (this.countMatching(this.selectedIndex + this.scrollOffset) > 1) {
                        ++this.quantity;
                        if (this.quantity > this.countMatching(this.selectedIndex + this.scrollOffset)) {
                            this.quantity = this.countMatching(this.selectedIndex + this.scrollOffset);
                        }
                    }
                }
                // The sale credits price * quantity / 2 with integer division, so one item priced
                // 25 gives 12 gold. removeEquip then takes the quantity away, and the list resets
                // to its top.
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    clearKeys();
                    this.panelState = 0;
                    this.game.gameData.gold += this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].price * this.quantity / 2;
                    this.game.gameData.inventory.removeEquip(this.selectedIndex + this.scrollOffset, this.quantity);
                    this.selectedRow = 0;
                    this.resetSelection();
                    if (this.game.gameData.inventory.shopItems != null) {
                        this.scrollLines = Draw.wrapText(this.game.gameData.inventory.shopItems[this.selectedIndex + this.scrollOffset].description, 80);
                    }
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.panelState = 0;
                }
                break;
            // Result box: confirm clears both check flags so the next attempt starts from false,
            // then returns to the list at its first entry.
            case 4:
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    this.selectedRow = 0;
                    clearKeys();
                    this.resetSelection();
                    this.scrollLines = Draw.wrapText(this.game.gameData.inventory.shopItems[0].description, 80);
                    this.canUse = false;
                    this.levelEnough = false;
                    this.panelState = 0;
                }
        }
    }

    private void updateBag() {
        // Bag tab handler. Its list states mirror updateEquipList, with left going to the
        // equipment tab and right to the task page. With an empty bag, state 4 resets straight to
        // the list on the next update.
        if (this.game.gameData.inventory.items == null) {
            switch (this.panelState) {
                default:
                    return;
                case 0:
                    if (GameCanvas.keyLeft) {
                        clearKeys();
                        this.resetSelection();
                        if (this.game.gameData.inventory.shopItems != null) {
                            this.scrollLines = Draw.wrapText(this.game.gameData.inventory.shopItems[0].description, 80);
                        }
                        this.selectedRow = 0;
                        this.viewState = 1;
                    }
                    if (GameCanvas.keyRight) {
                        clearKeys();
                        this.resetSelection();
                        this.scrollLines = Draw.wrapText(BattleData.introTexts[0], 80);
                        this.selectedRow = 0;
                        this.columnCursor = 0;
                        this.itemOffset = 0;
                        this.viewState = 3;
                    }
                    if (GameCanvas.keyBack) {
                        clearKeys();
                        this.resetSelection();
                        GameCanvas.nextScene = 11;
                    }
                    return;
                case 4:
                    break;
            }
            this.resetSelection();
            this.panelState = 0;
            return;
        }
        switch (this.panelState) {
            case 0:
                if (GameCanvas.keyUp) {
                    clearKeys();
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                    this.textIndex = 0;
                    this.textOffset = 0;
                    this.scrollTick = 0;
                    this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].description, 80);
                    this.selectedRow = this.selectedIndex;
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    ++this.selectedIndex;
                    // Same window rule as the equipment list: at most four rows, with scrollOffset
                    // up to count - 4.
                    int visible = 4 >= this.game.gameData.inventory.items.length ? this.game.gameData.inventory.items.length : 4;
                    if (this.selectedIndex > visible - 1) {
                        this.selectedIndex = visible - 1;
                        if (this.game.gameData.inventory.items.length > 4 && this.scrollOffset < this.game.gameData.inventory.items.length - 4) {
                            ++this.scrollOffset;
                        }
                    }
                    this.textIndex = 0;
                    this.textOffset = 0;
                    this.scrollTick = 0;
                    this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].description, 80);
                    this.selectedRow = this.selectedIndex;
                }
                // Confirm keeps a reference to the highlighted entry in selectedItem for
                // drawBagList before opening the action menu.
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    clearKeys();
                    this.panelState = 1;
                    this.menuCursor = 0;
                    this.textIndex = 0;
                    this.textOffset = 0;
                    this.scrollTick = 0;
                    this.selectedItem = this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset];
                }
                // Left goes to the equipment tab with its first description; right goes to the
                // task page, starting at the current-task row.
                if (GameCanvas.keyLeft) {
                    clearKeys();
                    this.resetSelection();
                    if (this.game.gameData.inventory.shopItems != null) {
                        this.scrollLines = Draw.wrapText(this.game.gameData.inventory.shopItems[0].description, 80);
                    }
                    this.viewState = 1;
                }
                if (GameCanvas.keyRight) {
                    clearKeys();
                    this.resetSelection();
                    this.columnCursor = 0;
                    this.selectedRow = 0;
                    this.scrollLines = Draw.wrapText(BattleData.introTexts[0], 80);
                    this.viewState = 3;
                }
                // Cancel also drops selectedItem, so no earlier entry survives the exit.
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.resetSelection();
                    GameCanvas.nextScene = 11;
                    this.selectedItem = null;
                    return;
                }
                break;
            case 1:
                if (GameCanvas.keyUp) {
                    clearKeys();
                    --this.menuCursor;
                    if (this.menuCursor <= 0) {
                        this.menuCursor = 0;
                    }
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    ++this.menuCursor;
                    if (this.menuCursor >= equipMenuItems.length - 1) {
                        this.menuCursor = equipMenuItems.length - 1;
                    }
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.panelState = 0;
                }
                // Use: kinds 2, 3, 5 and 10 go straight to the result state with useState 1, which
                // drawBagList shows as 不能使用. Items with scope 0 need a target. Any other item
                // is applied to every member in party order, then one unit is removed and the list
                // resets.
                if (this.menuCursor == 0) {
                    if (!GameCanvas.keyFire && !GameCanvas.keyOk) break;
                    clearKeys();
                    if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].category == 2) {
                        this.panelState = 4;
                        this.useState = 1;
                    } else if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].category == 3) {
                        this.panelState = 4;
                        this.useState = 1;
                    } else if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].category == 5) {
                        this.panelState = 4;
                        this.useState = 1;
                    } else if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].category == 10) {
                        this.panelState = 4;
                        this.useState = 1;
                    } else if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].scope == 0) {
                        this.panelState = 2;
                    } else {
                        // 作用于全体队员
                        this.panelState = 4;
                        this.useState = 1;
                        // useItem receives the member's position in partyIds, not its party id,
                        // together with the list cursor and window.
                        int member = 0;
                        while (member < this.game.gameData.partyIds.length) {
                            this.game.gameData.useItem(member, this.selectedIndex, this.scrollOffset);
                            ++member;
                        }
                        this.game.gameData.inventory.removeItem(this.selectedIndex + this.scrollOffset, 1);
                        this.resetSelection();
                        this.selectedRow = 0;
                        if (this.game.gameData.inventory.items != null) {
                            this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].description, 80);
                        }
                    }
                    this.cursorSide = 0;
                    this.targetIndex = 0;
                    break;
                }
                // Kind 10 items cannot be sold; the menu simply stays open.
                if (this.menuCursor == 1 && (GameCanvas.keyFire || GameCanvas.keyOk)) {
                    clearKeys();
                    if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].category != 10) {
                        this.quantity = 1;
                        this.panelState = 3;
                    }
                }
                break;
            case 2:
                if (GameCanvas.keyUp) {
                    clearKeys();
                    this.cursorSide = 0;
                    --this.targetIndex;
                    if (this.targetIndex <= 0) {
                        this.targetIndex = 0;
                    }
                }
                if (GameCanvas.keyDown) {
                    clearKeys();
                    if (this.game.gameData.partyIds.length > 1) {
                        this.cursorSide = 1;
                        ++this.targetIndex;
                        if (this.targetIndex > this.game.gameData.partyIds.length - 1) {
                            this.targetIndex = this.game.gameData.partyIds.length - 1;
                        }
                    }
                }
                // Choosing a target opens the result state waiting for confirm (useState 0), where
                // drawBagList shows that member's bars.
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    clearKeys();
                    this.useState = 0;
                    this.panelState = 4;
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.panelState = 0;
                }
                break;
            // Here the quantity bound is countMatchingItem, which matches on itemId only.
            case 3:
                if (GameCanvas.keyUp) {
                    --this.quantity;
                    if (this.quantity <= 1) {
                        this.quantity = 1;
                    }
                }
                if (GameCanvas.keyDown) {
                    if (this.countMatchingItem(this.selectedIndex + this.scrollOffset) > 1) {
                        ++this.quantity;
                        if (this.quantity > this.countMatchingItem(this.selectedIndex + this.scrollOffset)) {
                            this.quantity = this.countMatchingItem(this.selectedIndex + this.scrollOffset);
                        }
                    }
                }
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    clearKeys();
                    this.panelState = 0;
                    // Same half-price sale as the equipment tab, with the units removed through
                    // removeItem.
                    this.game.gameData.gold += this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].price * this.quantity / 2;
                    this.game.gameData.inventory.removeItem(this.selectedIndex + this.scrollOffset, this.quantity);
                    this.resetSelection();
                    this.selectedRow = 0;
                    if (this.game.gameData.inventory.items != null) {
                        this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].description, 80);
                    }
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.panelState = 0;
                }
                break;
            case 4:
                // Confirm applies the item. A living target (getHp above 0) always gets it; a
                // downed one only from an item with both power and mpPower above 0.
                // Otherwise useState 2 shows the revive-needed message and nothing is consumed.
                // Whole-party items go to every member, and one unit is removed.
                if (this.useState == 0) {
                    if (GameCanvas.keyFire || GameCanvas.keyOk) {
                        GameCanvas.playCursorSe();
                        if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].scope == 0) {
                            if (this.game.gameData.getHp(this.game.gameData.partyIds[this.targetIndex]) > 0) {
                                this.game.gameData.useItem(this.targetIndex, this.selectedIndex, this.scrollOffset);
                                this.game.gameData.inventory.removeItem(this.selectedIndex + this.scrollOffset, 1);
                            } else if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].power > 0 && this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].mpPower > 0) {
                                this.game.gameData.useItem(this.targetIndex, this.selectedIndex, this.scrollOffset);
                                this.game.gameData.inventory.removeItem(this.selectedIndex + this.scrollOffset, 1);
                            } else {
                                this.useState = 2;
                                return;
                            }
                        } else {
                            int member = 0;
                            while (member < this.game.gameData.partyIds.length) {
                                this.game.gameData.useItem(member, this.selectedIndex, this.scrollOffset);
                                ++member;
                            }
                            if (this.game.gameData.inventory.removeItem(this.selectedIndex + this.scrollOffset, 1) && this.game.gameData.inventory.items != null) {
                                this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].description, 80);
                            }
                        }
                        // After use the list returns to its first entry, and useState 1 keeps the
                        // result box up until the next confirm.
                        this.resetSelection();
                        if (this.game.gameData.inventory.items != null) {
                            this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[0].description, 80);
                        }
                        this.useState = 1;
                        return;
                    }
                    // Cancel goes back one step: to the member picker for single-target items, and
                    // to the action menu otherwise.
                    if (GameCanvas.keyBack) {
                        clearKeys();
                        if (this.game.gameData.inventory.items[this.selectedIndex + this.scrollOffset].scope == 0) {
                            this.panelState = 2;
                        } else {
                            this.panelState = 1;
                        }
                    }
                    return;
                }
                // Dismissing the result calls finishPurchase, resets both check flags and returns
                // to the list.
                if (this.useState == 1) {
                    if (GameCanvas.keyFire || GameCanvas.keyOk) {
                        clearKeys();
                        this.useState = 0;
                        this.resetSelection();
                        this.selectedRow = 0;
                        this.game.gameData.inventory.finishPurchase();
                        if (this.game.gameData.inventory.items != null) {
                            this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[0].description, 80);
                        }
                        this.levelEnough = false;
                        this.canUse = false;
                        this.panelState = 0;
                        return;
                    }
                    return;
                }
                // From the revive-needed message, confirm returns to useState 0, where cancel
                // leads back to the member picker.
                if (this.useState != 2) return;
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    clearKeys();
                    this.useState = 0;
                    return;
                }
                break;
        }
    }

    private void updateTaskPanel() {
        // Task page handler. List mode moves the cursor and window, switches tabs (left to the
        // bag, right to attributes) or opens details; detail mode only waits for fire or cancel.
        switch (this.mode) {
            case 0:
                // Up scrolls the window back before moving the cursor, so the cursor only climbs
                // to the current-task row once itemOffset is 0.
                if (GameCanvas.keyUp) {
                    GameCanvas.playCursorSe();
                    if (this.itemOffset > 0) {
                        --this.itemOffset;
                    } else if (this.columnCursor > 0) {
                        --this.columnCursor;
                    }
                    this.resetSelection();
                }
                // With two or more entries, down moves the cursor to row 2 and then scrolls while
                // columnCursor + itemOffset stays below the entry count. Four entries let
                // itemOffset reach 2, showing entries 2 and 3. A single entry allows only row 1,
                // and no entries keeps everything at 0.
                if (GameCanvas.keyDown) {
                    GameCanvas.playCursorSe();
                    if (this.game.activeQuests == null) {
                        this.columnCursor = 0;
                        this.itemOffset = 0;
                    } else if (this.game.activeQuests.length >= 2) {
                        if (this.columnCursor < 2) {
                            ++this.columnCursor;
                        } else if (this.columnCursor + this.itemOffset < this.game.activeQuests.length) {
                            ++this.itemOffset;
                        }
                    } else if (this.columnCursor < 1) {
                        ++this.columnCursor;
                    }
                    this.resetSelection();
                }
                if (GameCanvas.keyLeft) {
                    GameCanvas.playCursorSe();
                    this.resetSelection();
                    if (this.game.gameData.inventory.items != null) {
                        this.scrollLines = Draw.wrapText(this.game.gameData.inventory.items[0].description, 80);
                    }
                    this.selectedRow = 0;
                    this.viewState = 2;
                }
                if (GameCanvas.keyRight) {
                    GameCanvas.playCursorSe();
                    this.resetSelection();
                    this.selectedRow = 0;
                    this.viewState = 0;
                }
                // A list entry gets scrollLines from describeItem and descLines from its detail
                // text wrapped at 115. The current-task row loads its text from /say/rw.say at
                // game.sayIndex.
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    GameCanvas.playCursorSe();
                    this.mode = 1;
                    if (this.columnCursor > 0) {
                        this.scrollLines = this.game.describeItem(this.game.activeQuests[this.columnCursor - 1 + this.itemOffset][0]);
                        this.descLines = Draw.wrapText(this.game.quests[this.game.activeQuests[this.columnCursor - 1 + this.itemOffset][0]].detail, 115);
                    } else {
                        this.descLines = Draw.wrapText(Draw.loadText("/say/rw.say", this.game.sayIndex), 115);
                    }
                }
                if (GameCanvas.keyBack) {
                    clearKeys();
                    this.resetSelection();
                    GameCanvas.nextScene = 11;
                    return;
                }
                return;
            default:
                return;
            case 1:
                break;
        }
        // Detail mode closes on fire or cancel; keyOk is not checked here, unlike in the list
        // handlers.
        if (!GameCanvas.keyFire && !GameCanvas.keyBack) return;
        GameCanvas.playCursorSe();
        this.mode = 0;
    }

    private static void clearKeys() {
        // Clears every key flag this panel reads, so a press consumed by one state change is not
        // handled again by the next state on a later update.
        GameCanvas.keyFire = false;
        GameCanvas.keyUp = false;
        GameCanvas.keyDown = false;
        GameCanvas.keyOk = false;
        GameCanvas.keyBack = false;
        GameCanvas.keyLeft = false;
        GameCanvas.keyRight = false;
    }

    private void resetSelection() {
        // Restarts the scroller and the list cursor and drops the description lines. selectedRow,
        // menuCursor, panelState and targetIndex are left for callers to set, which is why most
        // call sites assign selectedRow right after.
        this.textIndex = 0;
        this.textOffset = 0;
        this.scrollTick = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.scrollLines = null;
    }
}
