import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing, text and random helpers shared by every screen. All of them work on the fixed
 * 320x240 screen.
 */
public final class Draw {

    /**
     * Glyph order of the bitmap digit sheets: one equal-width cell per character.
     */
    private static final String DIGITS = "0123456789+-/";

    private static final Random random = new Random();

    /**
     * Loads an image resource; a missing one is printed and gives null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("load image ").append(path).append(e).toString());
            return null;
        }
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws the w x h cell of img at (sx, sy) at x, y with the MIDP anchor. An empty cell draws
     * nothing.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
    }

    /**
     * Draws the whole image with a Sprite transform (1 flip vertical, 2 mirror, 3 rotate 180),
     * its top left corner at x, y.
     */
    public static void drawTransformed(Graphics g, Image img, byte transform, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A filled box with a light inner edge at the top and left, a dark one at the bottom and right,
     * and a border around it.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int light, int dark) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(light);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
        g.setColor(dark);
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Text in textColor inside a one-pixel outline of outlineColor.
     */
    public static void drawText(Graphics g, String s, int x, int y, int outlineColor, int textColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Writes s with the glyph cells of a digit sheet, placed by the anchor like drawString.
     */
    public static void drawImageText(Graphics g, String s, Image sheet, int x, int y, int anchor) {
        int w = sheet.getWidth() / DIGITS.length();
        int h = sheet.getHeight();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w * s.length();
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w * s.length() / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            int cell = DIGITS.indexOf(s.charAt(i));
            if (cell >= 0) {
                drawImageRegion(g, sheet, x + i * w, y, cell * w, 0, w, h, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void drawFrame(Graphics g, Image[] pieces, int x, int y, int w, int h) {
        frame(g, pieces, x, y, w, h, false, 0);
    }

    public static void drawFrame(Graphics g, Image[] pieces, int x, int y, int w, int h, int fill) {
        frame(g, pieces, x, y, w, h, true, fill);
    }

    /**
     * Edge tiles from piece 1 (top and bottom) and piece 2 (sides), corners from piece 0, laid
     * every 16 pixels as EquipmentPanel.drawFramedPanel lays them.
     */
    private static void frame(Graphics g, Image[] pieces, int x, int y, int w, int h, boolean filled, int fill) {
        if (filled) {
            g.setColor(fill);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
        }
        for (int i = 1; i < w / 16; i++) {
            g.drawImage(pieces[1], x + 16 * i, y, Graphics.TOP | Graphics.LEFT);
            drawTransformed(g, pieces[1], (byte) 1, x + 16 * i, y + h - 16);
        }
        for (int i = 1; i < h / 16; i++) {
            g.drawImage(pieces[2], x, y + 16 * i, Graphics.TOP | Graphics.LEFT);
            drawTransformed(g, pieces[2], (byte) 2, x + w - 16, y + 16 * i);
        }
        g.drawImage(pieces[0], x, y, Graphics.TOP | Graphics.LEFT);
        drawTransformed(g, pieces[0], (byte) 2, x + w - 16, y);
        drawTransformed(g, pieces[0], (byte) 1, x, y + h - 16);
        drawTransformed(g, pieces[0], (byte) 3, x + w - 16, y + h - 16);
    }

    /**
     * A bar filled with color: piece 0 at the left end, piece 1 tiled, piece 2 at the right end.
     */
    public static void drawBanner(Graphics g, Image[] pieces, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        for (int i = x + pieces[0].getWidth(); i < x + w - pieces[2].getWidth(); i += pieces[1].getWidth()) {
            g.drawImage(pieces[1], i, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(pieces[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pieces[2], x + w, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Splits text into lines no wider than width pixels in the game font; a line also ends at a
     * line break. There is always at least one line.
     */
    public static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                continue;
            }
            if (line.length() > 0 && GameCanvas.gameFont.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            line.append(c);
        }
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Line index of a UTF-8 text resource, or "" when there is no such line.
     */
    public static String loadText(String path, int index) {
        try {
            InputStream in = Draw.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            for (int i = 0; i < index; i++) {
                start = text.indexOf('\n', start) + 1;
                if (start == 0) {
                    return "";
                }
            }
            int end = text.indexOf('\n', start);
            return text.substring(start, end < 0 ? text.length() : end).trim();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("load text ").append(path).append(e).toString());
            return "";
        }
    }

    /**
     * A whole number from min to max, both included.
     */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * True with probability rate / base.
     */
    public static boolean chance(int rate, int base) {
        return random.nextInt(base) < rate;
    }
}
