import javax.microedition.midlet.MIDlet;

/**
 * An empty MIDlet that the tests start in the headless emulator, so that images, graphics and
 * fonts work while the tests drive a GameCanvas of their own, tick by tick.
 */
public final class TestMidlet extends MIDlet {

    private static boolean started = false;

    protected void startApp() {
        started = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Starts the emulator once for the whole test run.
     */
    public static synchronized void boot() throws Exception {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader", "system", "TestMidlet"});
        for (int i = 0; i < 100 && !started; i++) {
            Thread.sleep(50);
        }
    }
}
