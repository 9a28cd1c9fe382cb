import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A sprite sheet and its actions. The .sprite file is plain ASCII text; lines starting with # are
 * comments. The first line holds the cell width, cell height and the origin x and y inside a cell
 * (the point drawn at the sprite's position). Each further line is one action, in action order: a
 * loop flag (1 loops, 0 holds the last frame) followed by the grid cells shown, one per tick. Cells
 * are numbered left to right, then top to bottom.
 */
public final class SpriteAsset {
    /** The sheet, or null when it failed to load. */
    public Image image = null;
    /** Size of one grid cell in px. */
    public int cellWidth = 1;
    public int cellHeight = 1;
    /** The point of a cell that sits at the sprite's x, y. */
    public int originX = 0;
    public int originY = 0;
    /** Cells per row of the sheet. */
    public int columns = 1;
    /** frames[action] lists the cells of that action; empty when the file failed to load. */
    public int[][] frames = new int[0][];
    /** loops[action] is true for actions that start over when they end. */
    public boolean[] loops = new boolean[0];

    public SpriteAsset(String spritePath, String imagePath) {
        this.image = Draw.loadImage(imagePath);
        try {
            InputStream in = SpriteAsset.class.getResourceAsStream(spritePath);
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
            int[][] lines = parseLines(text.toString());
            this.cellWidth = lines[0][0];
            this.cellHeight = lines[0][1];
            this.originX = lines[0][2];
            this.originY = lines[0][3];
            this.frames = new int[lines.length - 1][];
            this.loops = new boolean[lines.length - 1];
            for (int i = 1; i < lines.length; i++) {
                this.loops[i - 1] = lines[i][0] == 1;
                this.frames[i - 1] = new int[lines[i].length - 1];
                System.arraycopy(lines[i], 1, this.frames[i - 1], 0, lines[i].length - 1);
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("sprite ").append(spritePath).append(" ").append(exception).toString());
        }
        if (this.image != null) {
            this.columns = this.image.getWidth() / this.cellWidth;
        }
    }

    /**
     * Frames in an action; an action the file does not list counts as one frame.
     */
    public final int length(int action) {
        if (action < 0 || action >= this.frames.length) {
            return 1;
        }
        return this.frames[action].length;
    }

    /**
     * The numbers of each non-comment line, one row per line.
     */
    private static int[][] parseLines(String text) {
        int[][] rows = new int[0][];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int[] numbers = new int[line.length()];
            int count = 0;
            int i = 0;
            while (i < line.length()) {
                while (i < line.length() && line.charAt(i) <= ' ') {
                    i++;
                }
                int j = i;
                while (j < line.length() && line.charAt(j) > ' ') {
                    j++;
                }
                if (j > i) {
                    numbers[count++] = Integer.parseInt(line.substring(i, j));
                }
                i = j;
            }
            int[] row = new int[count];
            System.arraycopy(numbers, 0, row, 0, count);
            int[][] grown = new int[rows.length + 1][];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            grown[rows.length] = row;
            rows = grown;
        }
        return rows;
    }
}
