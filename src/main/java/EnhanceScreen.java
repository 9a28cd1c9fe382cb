/*
 * Runs a shop screen where the player picks a weapon or an equipment item and pays gold plus one
 * red stone for a chance to raise its level. menuState chooses the main menu (0), the weapon list
 * (1) or the equipment list (2). subState chooses the list (0), the detail view with the
 * extra-chance picker (1) or the result popup (2). update() reads the static GameCanvas key flags
 * and changes these states, and render(g) draws the current state. render also advances the
 * scrolling item description and the popup width each time it runs. Lists are built from
 * game.gameData.inventory through loadWeapons and loadEquipments, and a successful roll is handed
 * to the inventory's strengthen calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnhanceScreen {

    /**
     * Only the length of this array is read, and it sets both the number of main-menu buttons and
     * the cursor limit. The captions on screen are cut from shopTextImage instead.
     */
    private static final String[] menuLabels = {"\u6b66\u5668\u5f3a\u5316", "\u88c5\u5907\u5f3a\u5316", "\u9000\u51fa\u5546\u5e97"};
    /**
     * Gives, for each main-menu button, its row in shopTextImage, where each row is 13 px tall.
     * Button 0 takes row 2 (source y 26), button 1 takes row 3 (y 39) and button 2 takes row 1 (y
     * 13).
     */
    private static final int[] optionFrameRows = {2, 3, 1};

    /**
     * Sets the layout constants used by every page and loads the shop images. images must hold at
     * least 12 frame pieces, because indexes 0 to 11 are drawn. weaponImg is the strip of 15 px
     * item icons. weapons and equipments stay null until the player picks a list.
     */
    public EnhanceScreen(GameCanvas game, Image[] images, Image weaponImg) {
        selectedRow = 0;
        pageOffset = 0;
        menuIndex = 0;
        menuState = 0;
        subState = 0;
        resultCode = 0;
        successRate = 0;
        extraStones = 0;
        descLines = null;
        weapons = null;
        equipments = null;
        rowSpacing = 24;
        leftX = 88;
        topY = 62;
        panelX = 80;
        panelY = 45;
        descY = 168;
        panelWidth = 160;
        panelHeight = 152;
        this.game = game;
        frameImages = images;
        itemIcon = weaponImg;
        textIndex = 0;
        textOffset = 0;
        animTick = 0;
        lightedIndex = 0;
        // These images are loaded once here, and release() keeps them.
        titleImage = Draw.loadImage("/ui/welcome.png");
        shopTextImage = Draw.loadImage("/ui/shoptxt.png");
        shopBackImage = Draw.loadImage("/ui/shopback.png");
        optionIcons = new Image[2];
        // Index 0 is the normal button background and index 1 is the one drawn behind the selected
        // button, loaded from a0.png and a1.png.
        for (int idx = 0; idx < optionIcons.length; idx++)
            optionIcons[idx] = Draw.loadImage((new StringBuffer()).append("/ui/a").append(idx).append(".png").toString());

        scrollTileImage = Draw.loadImage("/ui/scrolltile.png");
        iconImage = Draw.loadImage("/ui/iconk.png");
    }

    /**
     * Draws nothing for a menuState other than 0, 1 or 2.
     */
    public final void render(Graphics g) {
        switch (menuState) {
            case 0:
                drawMainMenu(g);
                return;

            case 1:
                drawWeaponPage(g);
                return;

            case 2:
                drawEquipPage(g);
                return;
        }
    }

    private void drawMainMenu(Graphics g) {
        drawOptionButtons(g, menuLabels.length, menuIndex);
    }

    /**
     * Draws one list row: the icon box, one 15x15 frame of icon, then the name and an optional
     * price on the same baseline. The highlight is keyed to the screen row (0 to 3), not to the
     * list index, so it stays put while pageOffset scrolls the list under it.
     */
    private void drawListRow(Graphics g, int x, int y, int rowIndex, String name, Image icon, int iconColumn, String priceText) {
        Draw.resetClip(g);
        if (lightedIndex == rowIndex) {
            g.setColor(0xf0d03f);
            g.fillRect(x - 5, y - 1, 135, 21);
        }
        g.drawImage(iconImage, x, y, 20);
        // The item strip holds 15 px wide frames side by side. Clipping to one 15x15 cell and
        // shifting the strip left by iconColumn * 15 shows only that frame. For example, iconColumn 3
        // draws the strip at x + 2 - 45.
        g.setClip(x + 2, y + 2, 15, 15);
        g.drawImage(icon, (x + 2) - iconColumn * 15, y + 2, 0);
        Draw.resetClip(g);
        g.setColor(0);
        // Centres the text in the 19 px row height. For example, a 15 px font gives y + 2.
        g.drawString(name, x + 19 + 6, y + (19 - GameCanvas.gameFont.getHeight()) / 2, 20);
        if (priceText != null) {
            Draw.resetClip(g);
            g.setColor(0xffffff);
            g.drawString(priceText, x + 19 + 6 + 70, y + (19 - GameCanvas.gameFont.getHeight()) / 2, 20);
            // Sets the clip to the full 320x240 screen rather than calling resetClip, so the later
            // drawing in the caller is not limited to the row.
            g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Draws a filled box with a border made of tiles from frameImages. The straight edges are
     * tiled first and the four corners are drawn last, so the corners cover the tile ends.
     */
    private void drawFramedPanel(Graphics g, int x, int y, int w, int h, int bgColor) {
        int adjW = w;
        int adjH = h;
        // The border size is clamped to 16..320 by 16..240. The background fill below still uses
        // the w and h that were passed in.
        if (adjW < 16)
            adjW = 16;
        else
        if (adjW > 320)
            adjW = 320;
        if (adjH <= 16)
            adjH = 16;
        else
        if (adjH > 240)
            adjH = 240;
        g.setColor(bgColor);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        int idx;
        // The top edge steps every 10 px and the other edges step every 16 px, starting one tile
        // in from the corner. For the 156x40 description box this draws top tiles 1 to 14, bottom
        // tiles 1 to 8 and one tile on each side.
        for (idx = 1; idx < adjW / 10; idx++)
            g.drawImage(frameImages[11], x + idx * 10, y, 0);

        for (idx = 1; idx < adjW / 16; idx++)
            Draw.drawTransformed(g, frameImages[1], (byte)1, x + idx * 16, (y + adjH) - 16);

        for (idx = 1; idx < adjH / 16; idx++) {
            g.drawImage(frameImages[2], x, y + idx * 16, 20);
            Draw.drawTransformed(g, frameImages[2], (byte)2, (x + adjW) - 16, y + idx * 16);
        }

        g.drawImage(frameImages[10], x, y, 20);
        Draw.drawTransformed(g, frameImages[10], (byte)2, (x + adjW) - 24, y);
        Draw.drawTransformed(g, frameImages[0], (byte)1, x, (y + adjH) - 16);
        Draw.drawTransformed(g, frameImages[0], (byte)3, (x + adjW) - 16, (y + adjH) - 16);
    }

    /**
     * Fills totalWidth with whole copies of frameImages[4], then puts frameImages[3] at the left
     * end and a transformed copy at the right end. For example, an 8 px tile and a width of 160
     * give 20 tiles.
     */
    private void drawTiledBar(Graphics g, int x, int y, int totalWidth) {
        Draw.resetClip(g);
        int count = totalWidth / frameImages[4].getWidth();
        for (int idx = 0; idx < count; idx++)
            g.drawImage(frameImages[4], x + idx * frameImages[4].getWidth(), y, 0);

        g.drawImage(frameImages[3], x, y, 0);
        Draw.drawTransformed(g, frameImages[3], (byte)2, (x + totalWidth) - frameImages[3].getWidth(), y);
        Draw.resetClip(g);
    }

    /**
     * Draws the weapon list when subState is 0. In the other states it draws the detail view, or
     * the detail view with the result popup on top. The list branch also advances the description
     * scroll.
     */
    private void drawWeaponPage(Graphics g) {
        if (subState == 0) {
            // With the default layout fields, the outer frame runs from (70, 10) at 180x212, so
            // its bottom edge is at y 222. The footer pieces and the gold figure below are
            // anchored to that edge.
            Draw.drawFrame(g, frameImages, panelX - 10, panelY - 35, panelWidth + 20, panelHeight + 60, 0x8d8689);
            drawTiledBar(g, panelX, panelY - 25, panelWidth);
            Draw.drawText(g, "\u5f3a\u5316\u6b66\u5668", 160, (panelY - 25) + 2, 0x732712, 0xffffff, 17);
            // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, so these footer images sit
            // on the frame's bottom edge at y 222, with piece 7 right-aligned at x 245.
            g.drawImage(frameImages[6], ((panelX - 10) + 5), ((panelY - 35) + panelHeight + 60) - 2, 36);
            g.drawImage(frameImages[7], ((panelX - 10) + 5 + panelWidth) + 15, ((panelY - 35) + panelHeight + 60) - 2, 40);
            g.drawImage(frameImages[8], ((panelX - 10) + 5 + frameImages[6].getWidth()) + 5, ((panelY - 35) + panelHeight + 60) - 5, 36);
            g.setColor(0xecece1);
            // Shows the player's current gold right-aligned in the footer, just left of
            // frameImages[7].
            g.drawString((new StringBuffer()).append("").append(game.gameData.gold).toString(), ((panelX + 15) + panelWidth) - frameImages[7].getWidth() - 15, (panelY - 35) + panelHeight + 60, 40);
            g.setColor(0);
            g.drawLine(panelX, panelY - 3, panelX + panelWidth, panelY - 3);
            Draw.drawBox(g, panelX, panelY, panelWidth, panelHeight, 0xa97f3e, 0xa97f3e, 0, 0);
            drawFramedPanel(g, 82, 155, 156, 40, 0xfde7c0);
            g.setColor(0x614037);
            // This is the scrollbar track, 8x85 at (225, 59). The top half of frameImages[5] sits
            // above it and the bottom half sits below it at y 144.
            g.fillRect(225, 59, 8, 85);
            g.setColor(0x705015);
            g.drawRect(225, 59, 8, 85);
            Draw.drawImageRegion(g, frameImages[5], 225, 59, 0, 0, frameImages[5].getWidth(), frameImages[5].getHeight() >> 1, 36);
            Draw.drawImageRegion(g, frameImages[5], 225, 144, 0, frameImages[5].getHeight() >> 1, frameImages[5].getWidth(), frameImages[5].getHeight() >> 1, 20);
            // When weapons is non-null, descLines must also be non-null and non-empty, because
            // loadWeapons and every cursor move set them together.
            if (weapons != null) {
                for (int idx = 0; idx < 4; idx++) {
                    // A list shorter than 4 stops at its length. Longer lists show the four items
                    // from pageOffset onward.
                    if (idx >= weapons.length)
                        continue;
                    // The icon column is slot + classId. The price is printed as plain text.
                    drawListRow(g, 90, 60 + idx * 22, idx, weapons[pageOffset + idx].name, itemIcon, weapons[pageOffset + idx].slot + weapons[pageOffset + idx].classId, (new StringBuffer()).append("").append(weapons[pageOffset + idx].price).toString());
                }

                g.setClip(34, 166, panelWidth, 20);
                g.setColor(0);
                g.drawString(descLines[textIndex], 160, 166 + textOffset, 17);
                if (textIndex < descLines.length - 1)
                    g.drawString(descLines[textIndex + 1], 160, 186 + textOffset, 17);
                else
                if (textIndex == descLines.length - 1)
                    g.drawString(descLines[0], 160, 186 + textOffset, 17);
                Draw.resetClip(g);
                // The thumb is drawn only when the list has more than 4 items, and it is placed by
                // list position. For example, with 9 items, a 10 px thumb and the last item
                // selected, y = 59 + 8 * 75 / 8 = 134.
                if (weapons.length > 4)
                    g.drawImage(scrollTileImage, 225, 59 + ((lightedIndex + pageOffset) * (85 - scrollTileImage.getHeight())) / (weapons.length - 1), 20);
                // Each description line is held for 21 render calls and then moves up 1 px per
                // call. When textOffset passes -20, the next line becomes current and textIndex
                // wraps to 0 after the last line.
                animTick++;
                if (animTick > 20) {
                    textOffset--;
                    if (textOffset < -20) {
                        textIndex++;
                        animTick = 0;
                        textOffset = 0;
                        if (textIndex > descLines.length - 1)
                            textIndex = 0;
                    }
                }
            }
        }
        // These checks run after the list branch, so states 1 and 2 draw the detail view whatever
        // the list holds.
        if (subState == 1)
            drawEnhanceDetail(g);
        if (subState == 2) {
            drawEnhanceDetail(g);
            drawResultPopup(g, resultCode);
        }
    }

    /**
     * This mirrors drawWeaponPage, with a lighter list background and the equipments list.
     */
    private void drawEquipPage(Graphics g) {
        // Every coordinate here matches drawWeaponPage, so a layout change has to be made in both
        // methods.
        if (subState == 0) {
            Draw.drawFrame(g, frameImages, panelX - 10, panelY - 35, panelWidth + 20, panelHeight + 60, 0x8d8689);
            drawTiledBar(g, panelX, panelY - 25, panelWidth);
            Draw.drawText(g, "\u5f3a\u5316\u88c5\u5907", 160, (panelY - 25) + 2, 0x732712, 0xffffff, 17);
            g.drawImage(frameImages[6], ((panelX - 10) + 5), ((panelY - 35) + panelHeight + 60) - 2, 36);
            g.drawImage(frameImages[7], ((panelX - 10) + 5 + panelWidth) + 15, ((panelY - 35) + panelHeight + 60) - 2, 40);
            g.drawImage(frameImages[8], ((panelX - 10) + 5 + frameImages[6].getWidth()) + 5, ((panelY - 35) + panelHeight + 60) - 5, 36);
            g.setColor(0xecece1);
            g.drawString((new StringBuffer()).append("").append(game.gameData.gold).toString(), ((panelX + 15) + panelWidth) - frameImages[7].getWidth() - 15, (panelY - 35) + panelHeight + 60, 40);
            g.setColor(0);
            g.drawLine(panelX, panelY - 3, panelX + panelWidth, panelY - 3);
            Draw.drawBox(g, panelX, panelY, panelWidth, panelHeight, 0xecece1, 0xecece1, 0, 0);
            drawFramedPanel(g, 82, 155, 156, 40, 0xfde7c0);
            g.setColor(0x614037);
            g.fillRect(225, 59, 8, 85);
            g.setColor(0x705015);
            g.drawRect(225, 59, 8, 85);
            Draw.drawImageRegion(g, frameImages[5], 225, 59, 0, 0, frameImages[5].getWidth(), frameImages[5].getHeight() >> 1, 36);
            Draw.drawImageRegion(g, frameImages[5], 225, 144, 0, frameImages[5].getHeight() >> 1, frameImages[5].getWidth(), frameImages[5].getHeight() >> 1, 20);
            if (equipments != null) {
                for (int idx = 0; idx < 4; idx++) {
                    if (idx >= equipments.length)
                        continue;
                    drawListRow(g, 90, 60 + idx * 22, idx, equipments[pageOffset + idx].name, itemIcon, equipments[pageOffset + idx].slot + equipments[pageOffset + idx].classId, (new StringBuffer()).append("").append(equipments[pageOffset + idx].price).toString());
                }

                g.setClip(34, 166, panelWidth, 20);
                g.setColor(0);
                g.drawString(descLines[textIndex], 160, 166 + textOffset, 17);
                if (textIndex < descLines.length - 1)
                    g.drawString(descLines[textIndex + 1], 160, 186 + textOffset, 17);
                else
                if (textIndex == descLines.length - 1)
                    g.drawString(descLines[0], 160, 186 + textOffset, 17);
                Draw.resetClip(g);
                if (equipments.length > 4)
                    g.drawImage(scrollTileImage, 225, 59 + ((lightedIndex + pageOffset) * (85 - scrollTileImage.getHeight())) / (equipments.length - 1), 20);
                animTick++;
                if (animTick > 20) {
                    textOffset--;
                    if (textOffset < -20) {
                        textIndex++;
                        animTick = 0;
                        textOffset = 0;
                        if (textIndex > descLines.length - 1)
                            textIndex = 0;
                    }
                }
            }
        }
        if (subState == 1)
            drawEnhanceDetail(g);
        if (subState == 2) {
            drawEnhanceDetail(g);
            drawResultPopup(g, resultCode);
        }
    }

    /**
     * Draws the enhancement detail for the item at selectedRow + pageOffset in the active list. It
     * shows cost, chance, the item and the red stone count, with the description below. The
     * description scrolls only in subState 1, so it stays still behind the result popup.
     */
    private void drawEnhanceDetail(Graphics g) {
        Draw.drawFrame(g, frameImages, panelX - 10, panelY - 35, panelWidth + 20, panelHeight + 60, 0x8d8689);
        drawTiledBar(g, panelX, panelY - 25, panelWidth);
        Draw.drawText(g, "\u5f3a\u5316", 160, (panelY - 25) + 2, 0x732712, 0xffffff, 17);
        g.drawImage(frameImages[6], ((panelX - 10) + 5), ((panelY - 35) + panelHeight + 60) - 2, 36);
        g.drawImage(frameImages[7], ((panelX - 10) + 5 + panelWidth) + 15, ((panelY - 35) + panelHeight + 60) - 2, 40);
        g.drawImage(frameImages[8], ((panelX - 10) + 5 + frameImages[6].getWidth()) + 5, ((panelY - 35) + panelHeight + 60) - 5, 36);
        g.setColor(0xecece1);
        g.drawString((new StringBuffer()).append("").append(game.gameData.gold).toString(), ((panelX + 15) + panelWidth) - frameImages[7].getWidth() - 15, (panelY - 35) + panelHeight + 60, 40);
        g.setColor(0);
        g.drawLine(panelX, panelY - 3, panelX + panelWidth, panelY - 3);
        Draw.drawBox(g, panelX, panelY, panelWidth, panelHeight, 0xecece1, 0xecece1, 0, 0);
        // Grid rows, using topY 62 and rowSpacing 24: the headers at y 52, the values at y 86, the
        // item row at y 120 and the stone row at y 144. The left column is 85 px wide and the
        // right one is 56 px wide, starting at x 175.
        Draw.drawBox(g, leftX, topY + 0 * rowSpacing - 10, 85, 20, 0x64432b, 0x64432b, 0xfcc04a, 0x9e5100);
        Draw.drawBox(g, leftX + 85 + 2, topY + 0 * rowSpacing - 10, 56, 20, 0x64432b, 0x64432b, 0xfcc04a, 0x9e5100);
        Draw.drawBox(g, leftX, topY + 1 * rowSpacing, 85, 20, 0x64432b, 0x64432b, 0xfcc04a, 0x9e5100);
        Draw.drawBox(g, leftX + 85 + 2, topY + 1 * rowSpacing, 56, 20, 0x64432b, 0x64432b, 0xfcc04a, 0x9e5100);
        Draw.drawBox(g, leftX, topY + 2 * rowSpacing + 10, 20, 20, 0x395162, 0x64432b, 0xfcc04a, 0x9e5100);
        Draw.drawBox(g, leftX + 20 + 2, topY + 2 * rowSpacing + 10, 113, 20, 0x64432b, 0x64432b, 0xfcc04a, 0x9e5100);
        Draw.drawBox(g, leftX, topY + 3 * rowSpacing + 10, 20, 20, 0x395162, 0x64432b, 0xfcc04a, 0x9e5100);
        Draw.drawBox(g, leftX + 20 + 2, topY + 3 * rowSpacing + 10, 113, 20, 0x64432b, 0x64432b, 0xfcc04a, 0x9e5100);
        g.setColor(0xf6c870);
        if (menuState == 1) {
            g.drawString("\u5f3a\u5316\u91d1\u94b1", leftX + 42, (topY + 0 * rowSpacing + 2) - 10, 17);
            g.drawString("\u51e0\u7387", leftX + 85 + 2 + 28, (topY + 0 * rowSpacing + 2) - 10, 17);
            // Each extra percentage point adds 100 gold. For example, a base cost of 240 with 5
            // extra points shows 740, and a 40% base rate shows 45%.
            int cost = costFor(weapons[selectedRow + pageOffset].baseCost, weapons[selectedRow + pageOffset].level) + extraStones * 100;
            g.drawString((new StringBuffer()).append("").append(cost).toString(), leftX + 42, topY + 1 * rowSpacing + 2, 17);
            g.drawString((new StringBuffer()).append((successRate + extraStones)).append("%").toString(), leftX + 85 + 2 + 28, topY + 1 * rowSpacing + 2, 17);
            // The arrows follow the keys in subState 1. The top half shows while extraStones can
            // still go down, and the bottom half shows while the chance is below 100 and can still
            // go up.
            if (extraStones > 0)
                Draw.drawImageRegion(g, frameImages[5], 160, topY + 0 * rowSpacing + 12, 0, 0, frameImages[5].getWidth(), frameImages[5].getHeight() >> 1, 20);
            if (successRate + extraStones < 100)
                Draw.drawImageRegion(g, frameImages[5], 160, topY + 1 * rowSpacing + 22, 0, frameImages[5].getHeight() >> 1, frameImages[5].getWidth(), frameImages[5].getHeight() >> 1, 20);
            // Clips to one 15x16 icon cell and shifts the icon strip so that column slot + classId
            // lands in it, as in drawListRow.
            g.setClip(leftX + 2, topY + 2 * rowSpacing + 10 + 2, 15, 16);
            g.drawImage(itemIcon, (leftX + 2) - (weapons[selectedRow + pageOffset].slot + weapons[selectedRow + pageOffset].classId) * 15, topY + 2 * rowSpacing + 10 + 2, 0);
            Draw.resetClip(g);
            g.drawString(weapons[selectedRow + pageOffset].name, leftX + 20 + 2 + 56, topY + 2 * rowSpacing + 10 + 2, 17);
            g.setClip(leftX + 2, topY + 3 * rowSpacing + 10 + 2, 15, 16);
            // A fixed shift of 180 px selects column 12 of the icon strip (180 / 15) for the red
            // stone icon, drawn next to the count the player owns.
            g.drawImage(itemIcon, (leftX + 2) - 180, topY + 3 * rowSpacing + 10 + 2, 0);
            Draw.resetClip(g);
            g.drawString((new StringBuffer()).append("\u8840\u6676\u77f3X").append(game.gameData.redStoneCount).toString(), leftX + 20 + 2 + 56, topY + 3 * rowSpacing + 10 + 2, 17);
            g.setColor(0xb9b2b5);
            // Fills a grey band behind the description because the detail view's description sits
            // at descY 168, lower than the list view's window at y 166.
            g.fillRect(panelX + 2, descY - 2, panelWidth - 4, 24);
            g.setClip(panelX, descY, panelWidth, 20);
            g.setColor(0);
            g.drawString(descLines[textIndex], 160, descY + textOffset, 17);
            if (textIndex < descLines.length - 1)
                g.drawString(descLines[textIndex + 1], 160, descY + 20 + textOffset, 17);
            else
            if (textIndex == descLines.length - 1)
                g.drawString(descLines[0], 160, descY + 20 + textOffset, 17);
            // Only subState 1 advances the scroll here. In subState 2 the popup uses animTick for
            // its width instead.
            if (subState == 1) {
                animTick++;
                if (animTick > 20) {
                    textOffset--;
                    if (textOffset < -20) {
                        textIndex++;
                        animTick = 0;
                        textOffset = 0;
                        if (textIndex > descLines.length - 1)
                            textIndex = 0;
                    }
                }
            }
        } else
        if (menuState == 2) {
            g.drawString("\u5f3a\u5316\u91d1\u94b1", leftX + 42, (topY + 0 * rowSpacing + 2) - 10, 17);
            g.drawString("\u51e0\u7387", leftX + 85 + 2 + 28, (topY + 0 * rowSpacing + 2) - 10, 17);
            int cost = costFor(equipments[selectedRow + pageOffset].baseCost, equipments[selectedRow + pageOffset].level) + extraStones * 100;
            g.drawString((new StringBuffer()).append("").append(cost).toString(), leftX + 42, topY + 1 * rowSpacing + 2, 17);
            g.drawString((new StringBuffer()).append((successRate + extraStones)).append("%").toString(), leftX + 85 + 2 + 28, topY + 1 * rowSpacing + 2, 17);
            if (extraStones > 0)
                Draw.drawImageRegion(g, frameImages[5], 160, topY + 0 * rowSpacing + 12, 0, 0, frameImages[5].getWidth(), frameImages[5].getHeight() >> 1, 20);
            if (successRate + extraStones < 100)
                Draw.drawImageRegion(g, frameImages[5], 160, topY + 1 * rowSpacing + 22, 0, frameImages[5].getHeight() >> 1, frameImages[5].getWidth(), frameImages[5].getHeight() >> 1, 20);
            g.setClip(leftX + 2, topY + 2 * rowSpacing + 10 + 2, 15, 16);
            g.drawImage(itemIcon, (leftX + 2) - (equipments[selectedRow + pageOffset].slot + equipments[selectedRow + pageOffset].classId) * 15, topY + 2 * rowSpacing + 10 + 2, 0);
            Draw.resetClip(g);
            // The equipment name carries "+level" here, while the weapon branch shows the name
            // alone.
            g.drawString((new StringBuffer()).append(equipments[selectedRow + pageOffset].name).append("+").append(equipments[selectedRow + pageOffset].level).toString(), leftX + 20 + 2 + 56, topY + 2 * rowSpacing + 10 + 2, 17);
            g.setClip(leftX + 2, topY + 3 * rowSpacing + 10 + 2, 15, 16);
            g.drawImage(itemIcon, (leftX + 2) - 180, topY + 3 * rowSpacing + 10 + 2, 0);
            Draw.resetClip(g);
            g.drawString((new StringBuffer()).append("\u8840\u6676\u77f3X").append(game.gameData.redStoneCount).toString(), leftX + 20 + 2 + 56, topY + 3 * rowSpacing + 10 + 2, 17);
            g.setColor(0xb9b2b5);
            g.fillRect(panelX + 2, descY - 2, panelWidth - 4, 24);
            g.setClip(panelX, descY, panelWidth, 20);
            g.setColor(0);
            g.drawString(descLines[textIndex], 160, descY + textOffset, 17);
            if (textIndex < descLines.length - 1)
                g.drawString(descLines[textIndex + 1], 160, descY + 20 + textOffset, 17);
            else
            if (textIndex == descLines.length - 1)
                g.drawString(descLines[0], 160, descY + 20 + textOffset, 17);
            if (subState == 1) {
                animTick++;
                if (animTick > 20) {
                    textOffset--;
                    if (textOffset < -20) {
                        textIndex++;
                        animTick = 0;
                        textOffset = 0;
                        if (textIndex > descLines.length - 1)
                            textIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws a centred popup whose width grows on each call, with the message for resultIndex. The
     * index follows the result codes set in the update methods: 0 for success, 1 for a failed
     * roll, 2 for not enough gold, 3 for no red stones and 4 for the level cap.
     */
    private void drawResultPopup(Graphics g, int resultIndex) {
        Draw.resetClip(g);
        String[] messages = {
                "\u5f3a\u5316\u6210\u529f", "\u5f3a\u5316\u5931\u8d25", "\u91d1\u94b1\u4e0d\u8db3", "\u8840\u7cbe\u77f3\u4e0d\u591f", "\u8fbe\u5230\u6700\u5927\u7b49\u7ea7"
        };
        // animTick is not reset when the popup opens, so it starts from whatever the description
        // scroll left there. It then rises 10 per call until it reaches at least 136 and is then
        // held at 136. That gives a final width of 176, centred on x 160.
        if (animTick >= 136)
            animTick = 136;
        else
            animTick += 10;
        int w = animTick + 40;
        Draw.drawFrame(g, frameImages, 160 - w / 2, 105, w, 30, 0xfde7c0);
        g.setColor(0);
        g.drawString(messages[resultIndex], 160, 110, 17);
    }

    /**
     * Sizes the menu box to 25 px per button plus two rows for the title. With 3 buttons,
     * boxHeight is 125, the box top is 58 and the buttons are drawn at y 95, 120 and 145.
     */
    private void drawOptionButtons(Graphics g, int length, int selectedIndex) {
        int boxHeight = 25 * (length + 2);
        int rowTop = 120 - boxHeight / 2 + 10;
        Draw.drawFrame(g, frameImages, 94, 120 - boxHeight / 2, 132, boxHeight, 0xfce7bf);
        g.drawImage(shopBackImage, 94, 120 - boxHeight / 2, 20);
        g.drawImage(titleImage, 160, 120 - boxHeight / 2 + 7, 17);
        for (int idx = 0; idx < length; idx++) {
            if (selectedIndex != idx) {
                g.drawImage(optionIcons[0], 160, rowTop + 25 + 25 * idx + 2, 17);
                // shopTextImage holds 49x13 caption cells. Column 0 (x 0) is the normal caption
                // and column 1 (x 49) the selected one, while the row comes from optionFrameRows.
                Draw.drawImageRegion(g, shopTextImage, 160, rowTop + 25 + 25 * idx + 5, 0, optionFrameRows[idx] * 13, 49, 13, 17);
                continue;
            }
            g.drawImage(optionIcons[1], 160, rowTop + 25 + 25 * idx + 2, 17);
            Draw.drawImageRegion(g, shopTextImage, 160, rowTop + 25 + 25 * idx + 5, 49, optionFrameRows[idx] * 13, 49, 13, 17);
        }
    }

    // 按等级计算强化费用：3级及以下取八成，4、5级取四成，6级取六成，其余为0。
    private static int costFor(int basePrice, int level) {
        // Integer arithmetic, truncated by the division. With base 100: level 2 gives 100 * 3 * 80
        // / 100 = 240, level 5 gives 100 * 6 * 40 / 100 = 240, level 6 gives 420, and level 7 or
        // higher gives 0.
        int goldCost = 0;
        if (level <= 3)
            goldCost = (basePrice * (level + 1) * 80) / 100;
        else if (level == 4 || level == 5)
            goldCost = (basePrice * (level + 1) * 40) / 100;
        else if (level == 6)
            goldCost = (basePrice * (level + 1) * 60) / 100;
        return goldCost;
    }

    /**
     * Reads the input for the current menuState. Any other value ignores input.
     */
    public final void update() {
        switch (menuState) {
            case 0:
                updateMainMenu();
                return;

            case 1:
                updateWeaponPage();
                return;

            case 2:
                updateEquipPage();
                return;
        }
    }

    /**
     * Moves the cursor without wrapping, clamped to 0..2. Fire or OK either opens a list or leaves
     * the shop, and the back key always leaves.
     */
    private void updateMainMenu() {
        if (GameCanvas.keyUp) {
            GameCanvas.playCursorSe();
            menuIndex--;
            if (menuIndex < 0)
                menuIndex = 0;
        }
        if (GameCanvas.keyDown) {
            GameCanvas.playCursorSe();
            menuIndex++;
            if (menuIndex > menuLabels.length - 1)
                menuIndex = menuLabels.length - 1;
        }
        if (GameCanvas.keyFire || GameCanvas.keyOk) {
            GameCanvas.playCursorSe();
            switch (menuIndex) {
                case 0:
                    // loadWeapons reads the description at selectedRow + pageOffset as they stand
                    // before the resets below. Both are 0 here, because the constructor and the
                    // list's back key leave them at 0.
                    menuState = 1;
                    loadWeapons();
                    selectedRow = 0;
                    pageOffset = 0;
                    menuIndex = 0;
                    lightedIndex = 0;
                    break;

                case 1:
                    menuState = 2;
                    loadEquipments();
                    selectedRow = 0;
                    pageOffset = 0;
                    menuIndex = 0;
                    lightedIndex = 0;
                    break;

                case 2:
                    // This leaves the shop the same way the back key does, by setting nextScene to
                    // 1.
                    GameCanvas.nextScene = 1;
                    break;
            }
        }
        // This is checked after the fire keys, so if back is held at the same time, nextScene is
        // still set to 1.
        if (GameCanvas.keyBack) {
            GameCanvas.playCursorSe();
            GameCanvas.nextScene = 1;
        }
    }

    /**
     * Handles input for the weapon page. In state 0, up and down move the cursor and fire opens
     * the detail view. In state 1, up and down change extraStones, fire makes the attempt and back
     * returns to the list. In state 2, fire dismisses the result and reloads the list.
     */
    private void updateWeaponPage() {
        if (subState == 0) {
            if (weapons != null) {
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    GameCanvas.playCursorSe();
                    subState = 1;
                    // Fixes the base chance from the item's current level when the detail opens.
                    // successRate is not recomputed while the detail is shown.
                    successRate = successRateFor(weapons[selectedRow + pageOffset].level);
                }
                if (GameCanvas.keyUp) {
                    GameCanvas.playCursorSe();
                    // At the top screen row the page scrolls up while pageOffset is above 0.
                    // Otherwise the cursor moves up one row.
                    if (selectedRow == 0) {
                        if (pageOffset == 0)
                            selectedRow = 0;
                        else
                            pageOffset--;
                    } else {
                        selectedRow--;
                    }
                    textIndex = 0;
                    textOffset = 0;
                    animTick = 0;
                    // Each move restarts the description scroll and wraps the newly selected
                    // item's description, passing 100 to wrapText.
                    descLines = Draw.wrapText(weapons[selectedRow + pageOffset].description, 100);
                    lightedIndex = selectedRow;
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.playCursorSe();
                    // At the last visible row the page scrolls instead, until the last item is
                    // reached. With 6 weapons, the cursor goes down rows 0 to 3, then pageOffset
                    // goes to 1 and 2, and 3 + 2 = 5 is the last index.
                    int visibleRows = weapons.length > 4 ? 4 : weapons.length;
                    if (selectedRow >= visibleRows - 1) {
                        selectedRow = visibleRows - 1;
                        if (selectedRow + pageOffset < weapons.length - 1)
                            pageOffset++;
                    } else {
                        selectedRow++;
                    }
                    textIndex = 0;
                    textOffset = 0;
                    animTick = 0;
                    descLines = Draw.wrapText(weapons[selectedRow + pageOffset].description, 100);
                    lightedIndex = selectedRow;
                }
            }
            // This sits outside the null check, so an empty or failed list can still be left with
            // the back key.
            if (GameCanvas.keyBack) {
                GameCanvas.playCursorSe();
                selectedRow = 0;
                pageOffset = 0;
                menuState = 0;
            }
        } else
        if (subState == 1) {
            if (GameCanvas.keyBack) {
                GameCanvas.playCursorSe();
                subState = 0;
                extraStones = 0;
            }
            // extraStones stays within 0..100 - successRate. With a 40% base the player can add 60
            // points, reaching 100% for 6000 extra gold.
            if (GameCanvas.keyUp) {
                extraStones--;
                if (extraStones <= 0)
                    extraStones = 0;
            }
            if (GameCanvas.keyDown) {
                extraStones++;
                if (successRate + extraStones >= 100)
                    extraStones = 100 - successRate;
            }
            if (GameCanvas.keyFire || GameCanvas.keyOk) {
                GameCanvas.playCursorSe();
                // The checks run in order: the level cap, then gold, then stones. The cap is
                // levelCap / 10 using integer division, so a levelCap of 75 stops at level 7. Each
                // refusal shows its code and takes no gold or stones.
                if (weapons[selectedRow + pageOffset].level >= weapons[selectedRow + pageOffset].levelCap / 10) {
                    resultCode = 4;
                    extraStones = 0;
                    subState = 2;
                } else
                    if (game.gameData.gold < costFor(weapons[selectedRow + pageOffset].baseCost, weapons[selectedRow + pageOffset].level) + 100 * extraStones) {
                        resultCode = 2;
                        extraStones = 0;
                        subState = 2;
                    } else
                        if (game.gameData.redStoneCount <= 0) {
                            resultCode = 3;
                            extraStones = 0;
                            subState = 2;
                        } else {
                            // Gold and one red stone are spent before the roll, so they are lost
                            // on a failure as well. The extra points cost gold only, not more
                            // stones.
                            game.gameData.gold -= costFor(weapons[selectedRow + pageOffset].baseCost, weapons[selectedRow + pageOffset].level) + 100 * extraStones;
                            game.gameData.redStoneCount--;
                            // Rolls against the combined percentage out of 100.
                            boolean success = Draw.chance(successRate + extraStones, 100);
                            if (!success) {
                                resultCode = 1;
                                subState = 2;
                            } else {
                                // The inventory is told the item id and its level before the
                                // upgrade. The local weapons array is refreshed only when the
                                // popup is dismissed.
                                game.gameData.inventory.strengthenWeapon(weapons[selectedRow + pageOffset].itemId, weapons[selectedRow + pageOffset].level);
                                subState = 2;
                                resultCode = 0;
                            }
                        }
            }
        } else
        if (subState == 2)
            if (GameCanvas.keyFire || GameCanvas.keyOk) {
                // Reloads the list so that new levels and costs show, then returns the cursor and
                // page to the top.
                GameCanvas.playCursorSe();
                subState = 0;
                resultCode = 0;
                loadWeapons();
                extraStones = 0;
                selectedRow = 0;
                pageOffset = 0;
                menuIndex = 0;
                lightedIndex = 0;
            }
    }

    /**
     * Follows the same states and checks as updateWeaponPage, but for the equipment list. It also
     * plays the cursor sound when extraStones changes.
     */
    private void updateEquipPage() {
        if (subState == 0) {
            if (equipments != null) {
                if (GameCanvas.keyFire || GameCanvas.keyOk) {
                    GameCanvas.playCursorSe();
                    subState = 1;
                    successRate = successRateFor(equipments[selectedRow + pageOffset].level);
                }
                if (GameCanvas.keyUp) {
                    GameCanvas.playCursorSe();
                    if (selectedRow == 0) {
                        if (pageOffset == 0)
                            selectedRow = 0;
                        else
                            pageOffset--;
                    } else {
                        selectedRow--;
                    }
                    textIndex = 0;
                    textOffset = 0;
                    animTick = 0;
                    descLines = Draw.wrapText(equipments[selectedRow + pageOffset].description, 100);
                    lightedIndex = selectedRow;
                }
                if (GameCanvas.keyDown) {
                    GameCanvas.playCursorSe();
                    int visibleRows = equipments.length > 4 ? 4 : equipments.length;
                    if (selectedRow >= visibleRows - 1) {
                        selectedRow = visibleRows - 1;
                        if (selectedRow + pageOffset < equipments.length - 1)
                            pageOffset++;
                    } else {
                        selectedRow++;
                    }
                    textIndex = 0;
                    textOffset = 0;
                    animTick = 0;
                    descLines = Draw.wrapText(equipments[selectedRow + pageOffset].description, 100);
                    lightedIndex = selectedRow;
                }
            }
            if (GameCanvas.keyBack) {
                GameCanvas.playCursorSe();
                selectedRow = 0;
                pageOffset = 0;
                menuState = 0;
            }
        } else
        if (subState == 1) {
            if (GameCanvas.keyBack) {
                GameCanvas.playCursorSe();
                subState = 0;
                extraStones = 0;
            }
            if (GameCanvas.keyUp) {
                GameCanvas.playCursorSe();
                extraStones--;
                if (extraStones <= 0)
                    extraStones = 0;
            }
            if (GameCanvas.keyDown) {
                GameCanvas.playCursorSe();
                extraStones++;
                if (successRate + extraStones >= 100)
                    extraStones = 100 - successRate;
            }
            if (GameCanvas.keyFire || GameCanvas.keyOk) {
                GameCanvas.playCursorSe();
                // The refusal results here keep extraStones, so the detail behind the popup still
                // shows the raised cost. It is cleared when the popup is dismissed.
                if (equipments[selectedRow + pageOffset].level >= equipments[selectedRow + pageOffset].levelCap / 10) {
                    resultCode = 4;
                    subState = 2;
                } else
                    if (game.gameData.gold < costFor(equipments[selectedRow + pageOffset].baseCost, equipments[selectedRow + pageOffset].level) + 100 * extraStones) {
                        resultCode = 2;
                        subState = 2;
                    } else
                        if (game.gameData.redStoneCount <= 0) {
                            resultCode = 3;
                            subState = 2;
                        } else {
                            game.gameData.gold -= costFor(equipments[selectedRow + pageOffset].baseCost, equipments[selectedRow + pageOffset].level) + 100 * extraStones;
                            game.gameData.redStoneCount--;
                            boolean success = Draw.chance(successRate + extraStones, 100);
                            if (!success) {
                                resultCode = 1;
                                subState = 2;
                            } else {
                                game.gameData.inventory.strengthenEquip(equipments[selectedRow + pageOffset].itemId, equipments[selectedRow + pageOffset].level);
                                resultCode = 0;
                                subState = 2;
                            }
                        }
            }
        } else
        if (subState == 2)
            if (GameCanvas.keyFire || GameCanvas.keyOk) {
                GameCanvas.playCursorSe();
                subState = 0;
                resultCode = 0;
                extraStones = 0;
                loadEquipments();
                selectedRow = 0;
                pageOffset = 0;
                menuIndex = 0;
                lightedIndex = 0;
            }
    }

    /**
     * Rebuilds weapons from the inventory and resets the description scroll. It runs when the
     * weapon page is opened and again after each result popup.
     */
    private void loadWeapons() {
        try {
            // load(0) fills inventory.rows, and each row's first three entries build one Equipment. If
            // rows is null, weapons stays null and the page draws only its frame. With zero rows,
            // wrapping the first description throws, and the exception is only printed.
            game.gameData.inventory.load(0);
            // Clearing first means a null rows result leaves no list from an earlier load.
            weapons = null;
            if (game.gameData.inventory.rows != null) {
                weapons = new Equipment[game.gameData.inventory.rows.length];
                for (int j = 0; j < game.gameData.inventory.rows.length; j++)
                    weapons[j] = new Equipment(game.gameData.inventory.rows[j][0], game.gameData.inventory.rows[j][1], game.gameData.inventory.rows[j][2]);

                descLines = null;
                textIndex = 0;
                textOffset = 0;
                animTick = 0;
                // Wraps the description at selectedRow + pageOffset, using whatever those hold
                // when this runs.
                descLines = Draw.wrapText(weapons[selectedRow + pageOffset].description, 100);
            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("\u521b\u5efa\u6240\u6709\u6b66\u5668\u51fa\u9519").append(exception).toString());
        }
    }

    /**
     * Rebuilds equipments from the inventory and resets the description scroll. It runs when the
     * equipment page is opened and again after each result popup.
     */
    private void loadEquipments() {
        try {
            // This is the same pattern as loadWeapons, with load(4) filling inventory.rows for the
            // equipment list.
            game.gameData.inventory.load(4);
            equipments = null;
            if (game.gameData.inventory.rows != null) {
                equipments = new Equipment[game.gameData.inventory.rows.length];
                for (int j = 0; j < game.gameData.inventory.rows.length; j++)
                    equipments[j] = new Equipment(game.gameData.inventory.rows[j][0], game.gameData.inventory.rows[j][1], game.gameData.inventory.rows[j][2]);

                descLines = null;
                textIndex = 0;
                textOffset = 0;
                animTick = 0;
                descLines = Draw.wrapText(equipments[selectedRow + pageOffset].description, 100);
            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("\u521b\u5efa\u6240\u6709\u88c5\u5907\u51fa\u9519").append(exception).toString());
        }
    }

    /**
     * Maps a level to a base chance in percent: level 4 or below gives 40, level 5 gives 80, level
     * 6 gives 70, level 7 gives 60 and level 8 or higher gives 0. With a 0 base, extraStones can
     * go up to 100.
     */
    private static int successRateFor(int level) {
        int rate = 0;
        if (level <= 4)
            rate = 40;
        else
        if (level == 5)
            rate = 80;
        else
        if (level == 6)
            rate = 70;
        else
        if (level == 7)
            rate = 60;
        return rate;
    }

    /**
     * Drops the item lists, the frame pieces, the icon strip and the description, then asks for
     * garbage collection. render indexes frameImages and itemIcon, so it must not be called after
     * this. The menu images loaded in the constructor are kept.
     */
    public final void release() {
        weapons = null;
        equipments = null;
        frameImages = null;
        itemIcon = null;
        descLines = null;
        System.gc();
    }

    /**
     * The cursor row on screen, 0 to 3. The selected list index is selectedRow + pageOffset.
     */
    private int selectedRow;
    /**
     * The list index shown in the top visible row.
     */
    private int pageOffset;
    /**
     * The main-menu cursor, 0 to 2.
     */
    private int menuIndex;
    /**
     * 0 for the main menu, 1 for the weapon page and 2 for the equipment page.
     */
    private int menuState;
    /**
     * 0 for the list, 1 for the enhancement detail and 2 for the result popup over the detail.
     */
    private int subState;
    /**
     * Selects the popup message. It is set only by the fire handling in subState 1.
     */
    private int resultCode;
    /**
     * The base chance in percent for the selected item, from successRateFor.
     */
    private int successRate;
    /**
     * Extra percentage points added to the chance, each costing 100 gold.
     */
    private int extraStones;
    /**
     * The index in descLines of the line scrolling out of view.
     */
    private int textIndex;
    /**
     * The description's vertical offset, running from 0 down to -21 before the next line takes
     * over.
     */
    private int textOffset;
    /**
     * Shared by the description pause and scroll and by the popup width.
     */
    private int animTick;
    /**
     * The highlighted screen row. Together with pageOffset it also places the scrollbar thumb.
     */
    private int lightedIndex;
    private int rowSpacing;
    private int leftX;
    private int topY;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int descY;
    /**
     * The wrapped description of the selected item. It is null until a list loads.
     */
    private String[] descLines;
    /**
     * The border and widget pieces. Indexes 0 to 11 are used by the drawing code.
     */
    private Image[] frameImages;
    /**
     * A horizontal strip of 15 px icon frames, selected by column.
     */
    private Image itemIcon;
    private Equipment[] weapons;
    private Equipment[] equipments;
    private GameCanvas game;
    private Image titleImage;
    private Image shopTextImage;
    private Image shopBackImage;
    private Image[] optionIcons;
    private Image scrollTileImage;
    private Image iconImage;
}
