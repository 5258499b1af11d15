import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the real GMIDlet once, in headless MicroEmulator, and drives it with key presses. */
public abstract class Phone {

    static GMIDlet midlet;
    static GameCanvas canvas;
    // the first menu that the game showed
    static ScrollMenu firstScreen;

    @Before
    public void toMainMenu() throws Exception {
        // The MIDlet starts once per JVM. Tests share its state, such as the last level played.
        if (midlet == null) {
            // A daemon thread, so the JVM can end when the tests do.
            Thread phone = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GMIDlet"}));
            phone.setDaemon(true);
            phone.start();
            waitFor(() -> current() instanceof GameCanvas, 10000);
            canvas = (GameCanvas) current();
            waitFor(() -> list() != null, 5000);
            firstScreen = list();
            midlet = canvas.midlet;
        }
        // a game left by the test before ends, and its loop clears the level
        GameEngine engine = engine();
        if (engine != null) {
            engine.stop();
        }
        waitFor(() -> Unit.units == null, 3000);
        // Every test starts from the main menu, whatever the test before left shown.
        canvas.setList((ScrollMenu) get(canvas, "mainMenu"));
    }

    static Object current() {
        // After Exit, the current MIDlet is no longer a GMIDlet, and this gives null.
        DisplayAccess display = MIDletBridge.getCurrentMIDlet() instanceof GMIDlet ? MIDletBridge.getMIDletAccess().getDisplayAccess() : null;
        return display == null ? null : display.getCurrent();
    }

    static void key(int code) throws InterruptedException {
        // The engine is taken before the key, and only in play. Keys on a menu do not wait on it.
        GameEngine engine = list() == null ? engine() : null;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(120);
        // in play, until the game loop has taken the key
        if (engine != null) {
            waitFor(() -> !(Boolean) get(engine, "hasPendingKey"), 2000);
        }
    }

    static ScrollMenu list() {
        return (ScrollMenu) get(canvas, "list");
    }

    static GameEngine engine() {
        return (GameEngine) get(canvas, "engine");
    }

    static Shooter player() {
        return (Shooter) get(engine(), "player");
    }

    static String label(MenuItem item) {
        // A String[] content is a list of options, of which index picks the one shown.
        return item.content instanceof String[] ? ((String[]) item.content)[item.index] : String.valueOf(item.content);
    }

    static String[] labels(ScrollMenu menu) {
        String[] s = new String[menu.items.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = label((MenuItem) menu.items.elementAt(i));
        }
        return s;
    }

    /** Moves the cursor of the menu shown to the item with this label and selects it. */
    static void choose(String text) throws InterruptedException {
        int i = java.util.Arrays.asList(labels(list())).indexOf(text);
        assertTrue("no item " + text, i >= 0);
        while (list().selectedIndex != i) {
            // -2 moves down and -1 moves up. Then -5 selects.
            key(list().selectedIndex < i ? -2 : -1);
        }
        key(-5);
    }

    /** Starts a new game and waits until level 1 is played. */
    static void newGame() throws InterruptedException {
        choose("New game");
        waitFor(() -> list() == null && player() != null, 5000);
    }

    /** Fires, a press every 300 ms, until the condition holds. */
    static void fireUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("fired in vain", i < 30);
            key(-5);
            Thread.sleep(300);
        }
    }

    /** Walks right along the hero's row to the exit, which level 1 has there, and waits for the status. */
    static void toTheExit() throws InterruptedException {
        // Three right presses raise the speed to 3.
        key(-4);
        key(-4);
        key(-4);
        waitFor(() -> list() != null, 8000);
    }

    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // Fails after the deadline, polling every 20 ms.
            if (System.currentTimeMillis() > end) {
                fail("waited " + ms + " ms in vain");
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object o, String name) {
        try {
            // a class stands for its static fields
            for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    // Searches every superclass up to Object before giving up. A missing field
                    // then becomes an AssertionError.
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
