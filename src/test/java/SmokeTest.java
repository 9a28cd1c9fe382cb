import javax.microedition.lcdui.Image;
import org.junit.Test;
import static org.junit.Assert.*;

public class SmokeTest {
    @Test
    public void opensEveryScreen() throws Exception {
        TestMidlet.boot();
        GameCanvas c = new GameCanvas(null);
        Image img = Image.createImage(320, 240);
        for (int e = 0; e < 5; e++) {
            assertTrue(c.open(e));
            for (int t = 0; t < 60; t++) {
                if (t % 7 == 0) GameCanvas.keyDown = true;
                if (t % 11 == 0) GameCanvas.keyFire = true;
                c.tick();
                c.paint(img.getGraphics());
            }
            System.out.println("entry " + e + " open " + c.isOpen());
        }
    }
}
