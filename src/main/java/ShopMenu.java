/*
 * Runs a shop screen with four states, kept in state: a welcome menu, an entry list, a quantity
 * dialog and a result popup. update() reads GameCanvas key flags once per call, moves the
 * selection and changes state. paint() draws whatever the current state needs from the same
 * fields. The selected entry is always itemIndex + pageOffset within category categoryIndex, read
 * from ShopData's itemEntries when its kind is 0 and from weaponEntries otherwise. A confirmed
 * purchase subtracts gold and adds to the player's inventory. release() drops the shop data and
 * images, so paint and update must not run after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu {

    /**
     * Indexes shopData.categories and the first dimension of both entry arrays; Left and Right
     * wrap it around.
     */
    public int      categoryIndex       = 0;
    /**
     * Cursor row within the visible page, 0 to 3; it is added to pageOffset to find the selected
     * entry.
     */
    public int      itemIndex           = 0;
    /**
     * Index of the entry shown in the top row; Down on the last visible row raises it and Up on
     * the top row lowers it.
     */
    public int      pageOffset          = 0;

    /**
     * Amount chosen in the purchase dialog, from 1 up to 99 minus the count already held; it is
     * set to 1 each time the dialog opens.
     */
    public int      quantity            = 1;

    // 0 = welcome menu, 1 = item list, 2 = purchase dialog, 3 = purchase result
    private int     state               = 0;

    /**
     * Shared by two animations: in state 1 it times the description scroll, and in state 3 it
     * widens the result popup.
     */
    public int      frameCounter        = 0;
    /**
     * Row that drawItemRow highlights and that places the scroll thumb; the list handlers copy
     * itemIndex into it after every move.
     */
    public int      focusRow            = 0;

    /**
     * Only this array's length is read; the welcome menu takes its label pictures from
     * introTextImg.
     */
    private static final String[] menuItems ={
        "购买商品", "退出商店"
    };

    /**
     * Welcome menu selection, clamped to 0..menuItems.length - 1.
     */
    private int     menuIndex           = 0;

    /**
     * Wrapped description of the selected entry; paint shows lines lineIndex and lineIndex + 1, so
     * it must hold at least one line.
     */
    private String  scrollLines[]       = null;

    private static final String[] labels={
        "装备使用", "淘汰出售", "神兵鉴赏"
    };

    /**
     * Frame pieces supplied by the caller; this class reads indices 0 through 8, 10 and 11
     * directly, besides whatever Draw.drawFrame takes from it.
     */
    private Image imageWindow[] = null;
    /**
     * Horizontal strip of 15-pixel icons; drawItemRow shows one column of it by clipping.
     */
    private Image iconImage     = null;

    private ShopData shopData   = null;

    private GameCanvas game     = null;

    /**
     * List box origin; paint derives the outer frame, header bar and gold label from these four
     * values, while rows, panel and scroll bar use fixed coordinates.
     */
    private int     windowX     = 80;
    private int     windowY     = 45;

    private int     windowW     = 160;
    private int     windowH     = 152;

    /**
     * lineIndex is the description line at the top of the text band, and lineOffset its upward
     * shift, from 0 to -21, while it scrolls out.
     */
    private int     lineIndex   = 0;
    private int     lineOffset  = 0;

    // 0 = purchase succeeded, 1 = not enough gold
    private int     resultCode  = 0;

    /**
     * Loaded once in the constructor; release leaves these six fields set.
     */
    private Image welcomeImg;
    private Image introTextImg;
    private Image introBgImg;
    private Image cursorImages[];
    private Image scrollBarImg;
    private Image iconFrameImg;

    public ShopMenu(GameCanvas g, Image frameImages[], Image itemIcon,
                    int kind) {
        game = g;
        imageWindow = frameImages;
        iconImage = itemIcon;

        // When shopData.kind is 0 the class uses itemEntries everywhere; any other value selects
        // weaponEntries.
        shopData = new ShopData(kind);

        // Shows the description of entry [0][0], so the first category of the chosen array must
        // have at least one entry.
        if (shopData.kind == 0)
            scrollLines = Draw.wrapText(shopData.itemEntries[0][0].description,
                                        100);
        else
            scrollLines = Draw.wrapText(shopData.weaponEntries[0][0].
                                        description, 100);

        lineIndex = 0;
        lineOffset = 0;
        frameCounter = 0;
        focusRow = 0;

        welcomeImg = Draw.loadImage("/ui/welcome.png");
        introTextImg = Draw.loadImage("/ui/shoptxt.png");
        introBgImg = Draw.loadImage("/ui/shopback.png");
        cursorImages = new Image[2];
        for (int i = 0; i < cursorImages.length; i++) {
            // Builds /ui/a0.png and /ui/a1.png; drawChoiceBox uses index 0 for unselected rows and
            // 1 for the selected row.
            cursorImages[i] = Draw.loadImage("/ui/a" + i + ".png");
        }
        scrollBarImg = Draw.loadImage("/ui/scrolltile.png");
        iconFrameImg = Draw.loadImage("/ui/iconk.png");
    }

    /**
     * Draws one list row: highlight, icon frame, one icon from the strip, the name, and the price
     * to its right.
     */
    private void drawItemRow(Graphics g, int x, int y, int rowIndex,
                             String name, Image icon, int iconCol,
                             String priceText) {
        Draw.resetClip(g);
        // Highlight spans 135 by 21 pixels starting 5 left and 1 above the row origin.
        if (focusRow == rowIndex) {
            g.setColor(0xF0D03F);
            g.fillRect(x - 5, y - 1, 135, 21);
        }
        g.drawImage(iconFrameImg, x, y, 20);

        // Clipping to a 15 by 15 window and shifting the strip left by iconCol * 15 shows only
        // that column; for column 7 the strip is drawn 105 pixels left.
        g.setClip(x + 2, y + 2, 15, 15);
        g.drawImage(icon, x + 2 - iconCol * 15, y + 2, 0);

        Draw.resetClip(g);
        g.setColor(0);
        // Centres the text in the 19-pixel row: with a 13-pixel font it sits 3 pixels below y.
        g.drawString(name, x + 19 + 6,
                     y + (19 - GameCanvas.gameFont.getHeight()) / 2, 20);

        // Both callers in paint pass a string here, so the price is drawn for every row, 70 pixels
        // right of the name.
        if(priceText!=null){
            Draw.resetClip(g);
            g.setColor(0xffffff);
            g.drawString(priceText, x + 19 + 6 + 70,
                         y + (19 - GameCanvas.gameFont.getHeight()) / 2, 20);
            // Restores a full 320 by 240 clip for the drawing that follows.
            g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * State 0 draws only the welcome menu; states 1 to 3 draw the list window, with the purchase
     * dialog over it in states 2 and 3 and the result popup over that in state 3.
     */
    public final void paint(Graphics g) {
        if (state == 0) {
            drawChoiceBox(g, menuItems.length, menuIndex);
            return;
        }

        // Outer frame is 10 pixels wider on each side than the list box and reaches 35 pixels
        // above and 25 below it, which is windowH + 60 in total.
        Draw.drawFrame(g, imageWindow, windowX - 10, windowY - 35,
                       windowW + 20,
                       windowH + 60, 0x8D8689);
        drawHeaderBar(g, windowX, windowY - 25, windowW);
        Draw.drawText(g, "商店", 160, windowY - 25 + 2, 0x732712, 0xFFFFFF, 17);

        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so images 6 and 7 sit on the frame's
        // bottom edge at its left and right ends.
        g.drawImage(imageWindow[6], windowX - 10 + 5,
                    windowY - 35 + windowH + 60 - 2, 36);
        g.drawImage(imageWindow[7],
                    windowX - 10 + 5 + windowW + 15,
                    windowY - 35 + windowH + 60 - 2, 40);
        g.drawImage(imageWindow[8],
                    windowX - 10 + 5 +
                    imageWindow[6].getWidth() + 5,
                    windowY - 35 + windowH + 60 - 5, 36);

        g.setColor(0xECECE1);
        // Gold is drawn right-aligned with anchor 40, ending just left of image 7.
        g.drawString("" + game.gameData.gold,
                     (windowX + 15 + windowW -
                      imageWindow[7].getWidth() - 15),
                     windowY - 35 + windowH + 60, 40);

        g.setColor(0);
        g.drawLine(windowX, windowY - 3, windowX + windowW, windowY - 3);

        Draw.drawBox(g, windowX, windowY, windowW, windowH, 0xA97F3E,
                     0xA97F3E,
                     0, 0);

        // Description panel at 82,155, size 156 by 40; the text scrolls in a 20-pixel band clipped
        // inside it.
        drawPanel(g, 82, 155, 156, 40, 0xFDE7C0);

        // Scroll track is 8 by 85 at 225,59; the two halves of image 5 are drawn as caps, the top
        // half ending at y 59 and the bottom half starting at y 144.
        g.setColor(0x614037);
        g.fillRect(225, 59, 8, 85);
        g.setColor(0x705015);
        g.drawRect(225, 59, 8, 85);
        Draw.drawImageRegion(g, imageWindow[5], 225, 59, 0, 0,
                        imageWindow[5].getWidth(),
                        imageWindow[5].getHeight() >> 1, 36);
        Draw.drawImageRegion(g, imageWindow[5], 225, 144, 0,
                        imageWindow[5].getHeight() >> 1,
                        imageWindow[5].getWidth(),
                        imageWindow[5].getHeight() >> 1, 20);

        // Rows are 22 pixels apart starting at y 60, and each row shows entry pageOffset + i.
        // Items always use icon column 7, while weapons use slot + classId.
        if (shopData.kind == 0) {
            // Stops after four rows or once i reaches the category's entry count.
            for (int i = 0; i < 4; i++) {
                if (i >= shopData.itemEntries[categoryIndex].length)
                    break;
                drawItemRow(g, 90, 60 + i * 22, i,
                            shopData.itemEntries[categoryIndex][pageOffset +
                            i].name,
                            iconImage, 7,
                            shopData.itemEntries[categoryIndex][pageOffset +
                            i].price + "");
            }
        }
        else {
            for (int i = 0; i < 4; i++) {
                if (i>= shopData.weaponEntries[categoryIndex].length ) break;
                // For example slot 2 and classId 3 give column 5, so the strip is drawn 75 pixels
                // left.
                drawItemRow(g, 90, 60 + i * 22, i,
                            shopData.weaponEntries[categoryIndex][pageOffset +
                            i].name,
                            iconImage,
                            shopData.weaponEntries[categoryIndex][pageOffset +
                            i].slot +
                            shopData.weaponEntries[categoryIndex][pageOffset +
                            i].classId,
                            shopData.weaponEntries[categoryIndex][pageOffset +
                            i].price + "");
            }
        }

        // Both lines are drawn centred at x 160 (anchor 17 is HCENTER|TOP), 20 pixels apart,
        // inside a 20-pixel band; as lineOffset falls the upper line slides out and the next
        // slides in.
        g.setClip(34, 166, windowW+5, 20);
        g.setColor(0);
        g.drawString(scrollLines[lineIndex], 160, 166 + lineOffset, 17);

        if (lineIndex < scrollLines.length - 1) {
            g.drawString(scrollLines[lineIndex + 1], 160, 186 + lineOffset,
                         17);

        }
        else if (lineIndex == scrollLines.length - 1) {
            g.drawString(scrollLines[0], 160, 186 + lineOffset, 17);

        }

        Draw.resetClip(g);
        // Thumb travels 85 minus its height over the selected index; with 5 entries, a 15-pixel
        // thumb and entry 4 selected, y = 59 + 4 * 70 / 4 = 129, so it ends at 144. Multiplying
        // before dividing keeps integer steps even.
        if (shopData.kind == 0) {
            g.drawImage(scrollBarImg, 225,
                        59 +
                        (focusRow + pageOffset) *
                        (85 - scrollBarImg.getHeight()) /
                        (shopData.itemEntries[categoryIndex].length - 1),
                        20);
        }
        else {
            g.drawImage(scrollBarImg, 225,
                        59 +
                        (focusRow + pageOffset) *
                        (85 - scrollBarImg.getHeight()) /
                        (shopData.weaponEntries[categoryIndex].length - 1),
                        20);
        }

        // scroll the description text one line at a time
        if (state == 1) {
            // Advances during paint: the text holds for 20 paints, then rises one pixel per paint;
            // on the 41st paint the offset passes -20, the next line becomes the top line and the
            // count restarts.
            frameCounter++;
            if (frameCounter > 20) {
                lineOffset--;
                if (lineOffset < -20) {
                    lineIndex++;
                    frameCounter = 0;
                    lineOffset = 0;
                    if (lineIndex > scrollLines.length - 1) {
                        lineIndex = 0;
                    }
                }
            }
        }

        Draw.resetClip(g);
        // The dialog is also drawn in state 3 so the result popup appears over it.
        if (state == 2 || state == 3) {
            drawPurchaseDialog(g);
        }

        if (state == 3) {
            // Popup width is 40 + frameCounter, centred on x 160; it grows 10 per paint from
            // whatever value state 1 left behind until it is held at 136, giving a width of 176
            // from x 72.
            switch (resultCode) {
            case 0:
                if (frameCounter >= 136) {
                    frameCounter = 136;
                }
                else {
                    frameCounter += 10;
                }
                Draw.drawFrame(g, imageWindow, 160 - (40 + frameCounter) / 2,
                               105, 40 + frameCounter, 30, 0xFDE7C0);
                g.setColor(0);
                g.drawString("购买成功", 160, 110, 17);
                break;
            case 1:
                if (frameCounter >= 136) {
                    frameCounter = 136;
                }
                else {
                    frameCounter += 10;
                }
                Draw.drawFrame(g, imageWindow, 160 - (40 + frameCounter) / 2,
                               105, 40 + frameCounter, 30, 0xFDE7C0);
                g.setColor(0);
                g.drawString("金钱不足", 160, 110, 17);
                break;
            }
        }
    }

    /**
     * Fills the inside with the raw w and h inset by 2 pixels, but places edge and corner tiles
     * using sizes clamped to 16..320 and 16..240. For 156 by 40, top tiles go at i = 1..14, bottom
     * tiles at i = 1..8, and side tiles only at i = 1.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h, int bgColor) {
        int drawW = w;
        int drawH = h;
        if (drawW < 16) {
            drawW = 16;
        }
        else if (drawW > 320) {
            drawW = 320;
        }
        if (drawH <= 16) {
            drawH = 16;
        }
        else if (drawH > 240) {
            drawH = 240;
        }
        g.setColor(bgColor);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        for (int i = 1; i < drawW / 10; i++) {
            g.drawImage(imageWindow[11], x + 10 * i, y, 0);
        }
        for (int i = 1; i < drawW / 16; i++) {
            Draw.drawTransformed(g, imageWindow[1], (byte) 1, x + 16 * i, y + drawH - 16);
        }
        for (int i = 1; i < drawH / 16; i++) {
            g.drawImage(imageWindow[2], x, y + i * 16, 20);
            Draw.drawTransformed(g, imageWindow[2], (byte) 2, x + drawW - 16, y + i * 16);
        }
        g.drawImage(imageWindow[10], x, y, 20);
        // Top-right corner is placed 24 pixels from the clamped right edge.
        Draw.drawTransformed(g, imageWindow[10], (byte) 2, x + drawW - 3 * 8, y);
        Draw.drawTransformed(g, imageWindow[0], (byte) 1, x, y + drawH - 16);
        Draw.drawTransformed(g, imageWindow[0], (byte) 3, x + drawW - 16, y + drawH - 16);
    }

    /**
     * Draws the quantity dialog for entry itemIndex + pageOffset: a name box, a quantity box with
     * arrows and unit price, a total box, and the two button labels; the two kind branches differ
     * only in the array and the held-count lookup.
     */
    private void drawPurchaseDialog(Graphics g) {
        Draw.resetClip(g);
        Draw.drawFrame(g, imageWindow, 100, 53, 120, 125, 0xFCE7BF);

        if (shopData.kind == 0) {
            Draw.drawBox(g, 110, 70, 100, 27, 0x64432B, 0x64432B, 0xFCC04A,
                         0x9E5100);
            Draw.drawText(g,
                          shopData.itemEntries[categoryIndex][itemIndex +
                          pageOffset].name,
                          160, 73, 0x732712, 0xFFFFFF, 17);

            Draw.drawBox(g, 110, 97, 100, 27, 0x64432B, 0x64432B, 0xFCC04A,
                         0x9E5100);
            // Shows quantity over the most that can still be bought; holding 95 and choosing 2
            // shows 2/4.
            Draw.drawText(g, "" + quantity + "/" + (99-getItemCount(categoryIndex, itemIndex + pageOffset)),
                          157, 100, 0x732712, 0xFFFFFF, 24);

            // The upper arrow appears only when the amount can still go down, matching updateBuy,
            // which stops Up at 1; the lower arrow is drawn at every amount.
            if (quantity > 1) {
                Draw.drawImageRegion(g, imageWindow[5], 117, 103, 0, 0,
                                imageWindow[5].getWidth(),
                                imageWindow[5].getHeight() >> 1, 20);
            }

            Draw.drawImageRegion(g, imageWindow[5], 160, 103, 0,
                            imageWindow[5].getHeight() >> 1,
                            imageWindow[5].getWidth(),
                            imageWindow[5].getHeight() >> 1, 20);

            Draw.drawBox(g, 170, 100, 35, 20, 0xECECE1, 0x64432B, 0xFCC04A,
                         0x9E5100);
            Draw.drawText(g,
                          shopData.itemEntries[categoryIndex][itemIndex +
                          pageOffset].price + "", 200, 102, 0x732712, 0xFFFFFF,
                          24);

            Draw.drawBox(g, 110, 124, 100, 27, 0x64432B, 0x64432B, 0xFCC04A,
                         0x9E5100);
            Draw.drawText(g, "总价：", 117, 127, 0x732712, 0xFFFFFF, 20);
            // Total is price times quantity, so a price of 30 and a quantity of 3 shows 90.
            Draw.drawText(g, ""+shopData.itemEntries[categoryIndex][itemIndex + pageOffset].price*quantity,205,127,0x732712,0xFFFFFF,24);

            Draw.drawText(g, "确定", 110, 155, 0x732712, 0xFFFFFF, 20);
            Draw.drawText(g, "取消", 210, 155, 0x732712, 0xFFFFFF, 24);
        }
        else {
            Draw.drawBox(g, 110, 70, 100, 27, 0x64432B, 0x64432B, 0xFCC04A,
                         0x9E5100);
            Draw.drawText(g,
                          shopData.weaponEntries[categoryIndex][itemIndex +
                          pageOffset].name,
                          160, 73, 0x732712, 0xFFFFFF, 17);

            Draw.drawBox(g, 110, 97, 100, 27, 0x64432B, 0x64432B, 0xFCC04A,
                         0x9E5100);
            Draw.drawText(g, "" + quantity + "/" + (99-getOwnedCount(categoryIndex, itemIndex + pageOffset)),
                          157, 100, 0x732712, 0xFFFFFF, 24);

            if (quantity > 1) {
                Draw.drawImageRegion(g, imageWindow[5], 117, 103, 0, 0,
                                imageWindow[5].getWidth(),
                                imageWindow[5].getHeight() >> 1, 20);
            }

            Draw.drawImageRegion(g, imageWindow[5], 160, 103, 0,
                            imageWindow[5].getHeight() >> 1,
                            imageWindow[5].getWidth(),
                            imageWindow[5].getHeight() >> 1, 20);

            Draw.drawBox(g, 170, 100, 35, 20, 0xECECE1, 0x64432B, 0xFCC04A,
                         0x9E5100);
            Draw.drawText(g,
                          shopData.weaponEntries[categoryIndex][itemIndex +
                          pageOffset].price + "", 200, 102, 0x732712, 0xFFFFFF,
                          24);

            Draw.drawBox(g, 110, 124, 100, 27, 0x64432B, 0x64432B, 0xFCC04A,
                         0x9E5100);
            Draw.drawText(g, "总价：", 117, 127, 0x732712, 0xFFFFFF, 20);
            Draw.drawText(g, ""+shopData.weaponEntries[categoryIndex][itemIndex + pageOffset].price*quantity,205,127,0x732712,0xFFFFFF,24);

            Draw.drawText(g, "确定", 110, 155, 0x732712, 0xFFFFFF, 20);
            Draw.drawText(g, "取消", 210, 155, 0x732712, 0xFFFFFF, 24);
        }

    }

    /**
     * Returns the count of the first stack matching both itemId and level, or 0 when none matches
     * or the stock array is null.
     */
    private int getOwnedCount(int catIdx, int itemIdx) {
        // Called only in paths where shopData.kind is not 0, since it reads weaponEntries; a held
        // stack of the same id at another level does not count.
        int itemId = shopData.weaponEntries[catIdx][itemIdx].itemId;
        int level = shopData.weaponEntries[catIdx][itemIdx].level;
        int count = 0;
        if (game.gameData.inventory.shopItems == null)
            return count;
        for (int i = 0; i < game.gameData.inventory.shopItems.length; i++) {
            if (game.gameData.inventory.shopItems[i].itemId == itemId &&
                game.gameData.inventory.shopItems[i].level == level) {
                count = game.gameData.inventory.shopItems[i].count;
                break;
            }
        }
        return count;
    }

    /**
     * Returns the count of the first inventory item with the entry's itemId, or 0 when none
     * matches or items is null; called only when shopData.kind is 0.
     */
    private int getItemCount(int catIdx, int itemIdx) {
        int itemId = shopData.itemEntries[catIdx][itemIdx].itemId;
        int count = 0;
        if (game.gameData.inventory.items == null)
            return count;
        for (int i = 0; i < game.gameData.inventory.items.length; i++) {
            if (game.gameData.inventory.items[i].itemId == itemId) {
                count = game.gameData.inventory.items[i].count;
                break;
            }
        }
        return count;
    }

    /**
     * Centres a box of 25 * (numChoices + 2) pixels on y 120; for two choices h is 100, the box
     * spans 70 to 170, and the rows are drawn at y 105 and 130.
     */
    private void drawChoiceBox(Graphics g, int numChoices, int selected) {
        int h = 25 * (numChoices + 2);
        int y = 120 - h / 2 + 10;

        Draw.drawFrame(g, imageWindow, 94, 120 - h / 2, 132, h, 0xFCE7BF);

        g.drawImage(introBgImg, 94, 120 - h / 2, 20);
        g.drawImage(welcomeImg, 160, 120 - h / 2 + 7, 17);

        for (int i = 0; i < numChoices; i++) {
            if (selected != i) {
                g.drawImage(cursorImages[0], 160, y + 25 + 25 * i + 2, 17);
                // introTextImg holds one 49 by 13 label per choice in rows 13 pixels apart,
                // unselected in the left column and selected in the column starting at x 49.
                Draw.drawImageRegion(g, introTextImg, 160, y + 25 + 25 * i + 5, 0,
                                i * 13, 49, 13, 17);
            }
            else {
                g.drawImage(cursorImages[1], 160, y + 25 + 25 * i + 2, 17);
                Draw.drawImageRegion(g, introTextImg, 160, y + 25 + 25 * i + 5, 49,
                                i * 13, 49, 13, 17);
            }
        }
    }

    private void drawHeaderBar(Graphics g, int x, int y, int w) {
        Draw.resetClip(g);
        // Tile count rounds down, so with a 16-pixel tile and w 160 ten tiles are drawn; the end
        // caps drawn afterwards sit over the first and last tile positions.
        int count = w / imageWindow[4].getWidth();
        for (int i = 0; i < count; i++) {
            g.drawImage(imageWindow[4], x + imageWindow[4].getWidth() * i,
                        y, 0);
        }
        g.drawImage(imageWindow[3], x, y, 0);
        Draw.drawTransformed(g, imageWindow[3], (byte) 2, x + w - imageWindow[3].getWidth(),
                      y);
        Draw.resetClip(g);
    }

    /**
     * Runs one handler per call according to state; a state set inside a handler is first acted on
     * by the next call.
     */
    public final void update() {
        switch (state) {
        case 0:
            updateMenu();
            break;
        case 1:
            updateList();
            break;
        case 2:
            updateBuy();
            break;
        case 3:
            updateResult();
            break;
        }

    }

    private void updateMenu() {
        if (GameCanvas.keyUp) {
            GameCanvas.playCursorSe();
            menuIndex--;
            // Clamps the selection at both ends instead of wrapping.
            if (menuIndex <= 0) {
                menuIndex = 0;
            }
        }

        if (GameCanvas.keyDown) {
            GameCanvas.playCursorSe();
            menuIndex++;
            if (menuIndex >= menuItems.length - 1) {
                menuIndex = menuItems.length - 1;
            }
        }

        // Back leaves the shop by setting GameCanvas.nextScene to 1, first resetting the
        // selection, category and quantity.
        if (GameCanvas.keyBack) {
            GameCanvas.playCursorSe();
            itemIndex = 0;
            pageOffset = 0;
            categoryIndex=0;
            quantity=1;
            GameCanvas.nextScene = 1;
        }

        if (GameCanvas.keyOk||GameCanvas.keyFire) {
            GameCanvas.playCursorSe();
            // Entering the list starts at the first row of the current category; categoryIndex and
            // the description text are not reset here.
            if (menuIndex == 0) {
                state = 1;
                itemIndex = 0;
                pageOffset = 0;
                focusRow = 0;
                quantity = 1;
            }
            else if(menuIndex == 1){
                itemIndex = 0;
                pageOffset = 0;
                quantity = 1;
                GameCanvas.nextScene = 1;
            }
        }
    }

    /**
     * Each key is tested separately, so one call can apply several keys in the order shown:
     * confirm, Up, Down, Left, Right, then Back.
     */
    private void updateList() {
        if (GameCanvas.keyOk||GameCanvas.keyFire) {
            GameCanvas.playCursorSe();
            // No purchase dialog for an entry already held 99 times.
            if (shopData.kind == 0) {
                if (getItemCount(categoryIndex, itemIndex + pageOffset) >= 99)
                    return;
            }
            else if (getOwnedCount(categoryIndex, itemIndex + pageOffset) >= 99)
                return;
            // The dialog always opens with a quantity of 1.
            quantity = 1;
            state = 2;
        }

        if (GameCanvas.keyUp) {
            GameCanvas.playCursorSe();
            // On the top row Up scrolls the page back by one entry if it can, otherwise the
            // selection stays at entry 0; the description still restarts.
            if (itemIndex == 0) {
                if (pageOffset == 0) {
                    itemIndex = 0;
                }
                else {
                    pageOffset--;
                }
            }
            else {
                itemIndex--;
            }
            lineIndex = 0;
            lineOffset = 0;
            frameCounter = 0;
            if (shopData.kind == 0) {
                scrollLines = Draw.wrapText(shopData.itemEntries[
                                            categoryIndex][itemIndex + pageOffset].
                                            description, 100);
            }
            else {
                scrollLines = Draw.wrapText(shopData.weaponEntries[
                                            categoryIndex][itemIndex + pageOffset].
                                            description, 100);
            }
            focusRow = itemIndex;
        }

        if (GameCanvas.keyDown) {
            GameCanvas.playCursorSe();
            // Page size is the category's length capped at 4; with 6 entries, Down on row 3 raises
            // pageOffset to 1 and then 2, and stops once 3 + 2 reaches the last index, 5.
            int visibleRows = shopData.categories[categoryIndex].length > 4 ? 4 :
                              shopData.categories[categoryIndex].length;
            if (itemIndex >= visibleRows - 1) {
                itemIndex = visibleRows - 1;
                if (itemIndex + pageOffset < shopData.categories[categoryIndex].length - 1) {
                    pageOffset++;
                }
            }
            else {
                itemIndex++;
            }
            lineIndex = 0;
            lineOffset = 0;
            frameCounter = 0;
            if (shopData.kind == 0) {
                scrollLines = Draw.wrapText(shopData.itemEntries[
                                            categoryIndex][itemIndex + pageOffset].
                                            description, 100);
            }
            else {
                scrollLines = Draw.wrapText(shopData.weaponEntries[
                                            categoryIndex][itemIndex + pageOffset].
                                            description, 100);
            }
            focusRow = itemIndex;
        }
        if (GameCanvas.keyLeft) {
            GameCanvas.playCursorSe();
            categoryIndex--;
            // Left past the first category wraps to the last, and Right past the last wraps to the
            // first.
            if (categoryIndex < 0) {
                categoryIndex = shopData.categories.length - 1;
            }
        }

        if (GameCanvas.keyRight) {
            GameCanvas.playCursorSe();
            categoryIndex++;
            if (categoryIndex > shopData.categories.length - 1) {
                categoryIndex = 0;
            }
        }

        // A new category starts at its first entry, with that entry's description.
        if (GameCanvas.keyLeft || GameCanvas.keyRight) {
            itemIndex = 0;
            pageOffset = 0;
            focusRow = 0;
            lineIndex = 0;
            lineOffset = 0;
            frameCounter = 0;
            // Entry 0 of the new category must exist, since its description is wrapped at once.
            if (shopData.kind == 0) {
                scrollLines = Draw.wrapText(shopData.itemEntries[categoryIndex][0].description, 100);
            }
            else {
                scrollLines = Draw.wrapText(shopData.weaponEntries[categoryIndex][0].description, 100);
            }
        }

        // Back returns to the welcome menu; categoryIndex is kept.
        if (GameCanvas.keyBack) {
            GameCanvas.playCursorSe();
            itemIndex = 0;
            pageOffset = 0;
            quantity=1;
            state = 0;
        }
    }

    private void updateBuy() {
        if (GameCanvas.keyOk||GameCanvas.keyFire) {
            GameCanvas.playCursorSe();
            if (shopData.kind == 0) {
                // Affordability is checked before anything changes; an exact match is allowed, so
                // price 30, quantity 3 and gold 90 succeeds and leaves 0 gold.
                if (shopData.itemEntries[categoryIndex][itemIndex + pageOffset].
                    price * quantity <= game.gameData.gold) {
                    game.gameData.inventory.add(shopData.itemEntries[categoryIndex][
                                                  itemIndex +
                                                  pageOffset].itemId, quantity);
                    game.gameData.gold -= shopData.itemEntries[categoryIndex][
                        itemIndex + pageOffset].price * quantity;
                    resultCode = 0;
                }
                else {
                    resultCode = 1;
                }
            }
            else {
                if (shopData.weaponEntries[categoryIndex][itemIndex +
                    pageOffset].price * quantity <= game.gameData.gold) {
                    game.gameData.inventory.buyWeapon(shopData.weaponEntries[
                                                    categoryIndex][itemIndex +
                                                    pageOffset].itemId,
                                                    shopData.weaponEntries[
                                                    categoryIndex][itemIndex +
                                                    pageOffset].level, quantity);
                    game.gameData.gold = game.gameData.gold - shopData.weaponEntries[
                        categoryIndex][itemIndex +
                        pageOffset].price * quantity;
                    resultCode = 0;
                }
                else {
                    resultCode = 1;
                }
            }
            // Moves to the result popup whether or not the purchase went through; resultCode
            // chooses which message is shown.
            state = 3;
        }

        // Up and Down change the amount without playing the cursor sound; both branches stop at 1.
        if (GameCanvas.keyUp) {
            if (shopData.kind == 0) {
                if (quantity > 1) {
                    quantity--;
                }
            }
            else {
                if (quantity > 1) {
                    quantity--;
                }
            }
        }

        // at most 99 of a kind may be held in total
        if (GameCanvas.keyDown) {
            if (shopData.kind == 0) {
                if (quantity < (99-getItemCount(categoryIndex, itemIndex + pageOffset))) {
                    quantity++;
                }
            }
            else {
                // With 95 already held the cap is 4, so Down stops raising quantity once it
                // reaches 4.
                if (quantity < (99-getOwnedCount(categoryIndex, itemIndex + pageOffset))) {
                    quantity++;
                }
            }
        }

        // Back returns to the list without buying; quantity is reset when the dialog next opens.
        if (GameCanvas.keyBack) {
            GameCanvas.playCursorSe();
            state = 1;
        }
    }

    /**
     * Only confirm leaves the popup, returning to the list with the same entry selected.
     */
    private void updateResult() {
        if (GameCanvas.keyOk||GameCanvas.keyFire) {
            GameCanvas.playCursorSe();
            state = 1;
            if (resultCode == 1) {
                resultCode = 0;
                // After a failed purchase resultCode goes back to 0, and game.messageTimer is set
                // to 30.
                game.messageTimer = 30;
            }
        }
    }

    /**
     * Drops the shop data, caller-supplied images and description text, then asks the VM to
     * collect; paint and update would dereference the cleared shopData afterwards.
     */
    public final void release() {
        imageWindow = null;
        iconImage = null;
        scrollLines = null;
        shopData = null;
        System.gc();
    }
}
