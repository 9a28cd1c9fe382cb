import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its launcher list stands in for the world map the screens are opened from: each
 * entry opens one screen on the GameCanvas, and the launcher shows again when the screen is left.
 */
public final class GameMidlet extends MIDlet implements CommandListener {

    private static final String[] entries = {"道具店", "武器店", "强化", "队伍", "战斗"};

    private GameCanvas canvas = null;
    private List launcher = null;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            this.launcher = new List("菜单", Choice.IMPLICIT, entries, null);
            this.launcher.setCommandListener(this);
            this.canvas.start();
        }
        showLauncher();
    }

    public void showLauncher() {
        Display.getDisplay(this).setCurrent(this.launcher);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND && this.canvas.open(this.launcher.getSelectedIndex())) {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stop();
    }
}
