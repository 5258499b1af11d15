/*
 * Checks the menus of the real MIDlet: main menu labels, Help with scrolling, Settings writing its
 * flags, pausing by soft key or by the system, and Continue replaying the last level. Two tests
 * build a ScrollMenu and a MenuItem directly, to check text splitting, case switching in a text
 * field, and an image item drawn beside its label. Each test begins at the main menu, which the
 * shared Phone setup restores.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu, Help, Settings, Continue and pause, through the real MIDlet. */
public class MenusTest extends Phone {

    @Test
    public void mainMenusRightSoftKeyOpensHelpThatScrolls() throws Exception {
        assertArrayEquals(new String[] {"New game", "Continue", "Settings", "Exit"}, labels(list()));
        assertEquals("Help", GMIDlet.rightCommand.getLabel());
        // The right soft key opens the Help submenu. Down scrolls it, and the same key, now
        // labelled Back, returns.
        key(-7);
        ScrollMenu help = list();
        assertEquals("Reach the exit of each", labels(help)[0].trim());
        assertTrue(help.canScrollDown());
        key(-2);
        assertTrue(help.canScrollUp());
        assertEquals("Back", GMIDlet.rightCommand.getLabel());
        key(-7);
        assertSame(get(canvas, "mainMenu"), list());
    }

    @Test
    public void settingsShowAndSetTheFlags() throws Exception {
        choose("Settings");
        assertEquals("Sound: on", label(list().selected));
        // Right flips the selected option, and the flag changes at once.
        key(-4);
        assertEquals("Sound: off", label(list().selected));
        assertFalse(GMIDlet.isFlag(1));
        key(-2);
        assertEquals("Messages: on", label(list().selected));
        key(-3);
        assertEquals("Messages: off", label(list().selected));
        assertFalse(GMIDlet.isFlag(16));
        // Select on Messages and then the left soft key on Sound each switch their option back on.
        key(-5);
        key(-1);
        key(-6);
        assertTrue(GMIDlet.isFlag(16));
        assertTrue(GMIDlet.isFlag(1));
        key(-7);
        assertSame(get(canvas, "mainMenu"), list());
    }

    @Test
    public void pauseByTheSoftKeyOrTheSystemShowsThePauseMenu() throws Exception {
        newGame();
        assertEquals("Pause", GMIDlet.rightCommand.getLabel());
        key(-7);
        assertTrue((Boolean) get(engine(), "paused"));
        assertArrayEquals(new String[] {"Resume", "Main menu"}, labels(list()));
        choose("Resume");
        assertNull(list());
        assertFalse((Boolean) get(engine(), "paused"));
        // A system pause through the MIDlet also pauses the engine and shows the same pause menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) get(engine(), "paused"));
        choose("Main menu");
        assertSame(get(canvas, "mainMenu"), list());
        // Leaving to the main menu stops the engine, whose loop then clears the units.
        waitFor(() -> Unit.units == null, 2000);
    }

    @Test
    public void continuePlaysTheLastLevelAgainWithoutItsNumber() throws Exception {
        newGame();
        key(-7);
        choose("Main menu");
        choose("Continue");
        waitFor(() -> list() == null && player() != null, 5000);
        assertTrue(canvas.continueMode);
        assertEquals(1, get(engine(), "levelNumber"));
        assertEquals(0L, get(engine(), "score"));
        // Continue restarts level 1 with score 0 and the level file's health of 9.
        assertEquals(9, player().hitPoints);
        toTheExit();
        assertEquals("Level complete", labels(list())[1]);
        // The status screen has one line fewer than after a new game: "Level complete" sits at
        // index 1, not 2.
        assertEquals(5, list().items.size());
    }

    @Test
    public void textKeepsItsBlankLinesAndPoundSwitchesTheCaseOfAField() throws Exception {
        ScrollMenu menu = new ScrollMenu(200, 100);
        // Item type 2 splits its text at line breaks and keeps the empty line.
        menu.createItem(2, "first\n\nthird");
        assertArrayEquals(new String[] {"first", "", "third"}, labels(menu));
        MenuItem field = menu.createItem(MenuItem.TYPE_TEXT_BOX, new StringBuffer(8));
        menu.selected = field;
        menu.handleKey(-6);
        menu.handleKey(Canvas.KEY_POUND);
        menu.handleKey(Canvas.KEY_NUM2);
        // After the left soft key and pound, key 2 gives a lower-case "a".
        assertEquals("a", field.getText().toString());
    }

    @Test
    public void anImageItemWithALabelIsMeasuredAndDrawnBesideIt() throws Exception {
        // Content is the label and then the image's index and anchor. The item's height equals
        // that of image 0.
        MenuItem item = new MenuItem(MenuItem.TYPE_IMAGE, new Object[] {"Title ", new byte[] {0, Graphics.TOP | Graphics.LEFT}});
        assertEquals(GMIDlet.getImageHeight(0), item.getHeight());
        Image shot = Image.createImage(300, 40);
        boolean[] done = {false};
        // between the canvas's own paints, which draw through GMIDlet.graphics too
        Display.getDisplay(midlet).callSerially(() -> {
            Graphics g = shot.getGraphics();
            // Centres the item at x 150, so the label falls in the left half of the image and the
            // picture in the right half.
            g.translate(150, 0);
            GMIDlet.graphics = g;
            item.paint(g, Graphics.HCENTER | Graphics.TOP);
            done[0] = true;
        });
        waitFor(() -> done[0], 2000);
        int[] rgb = new int[300 * 40];
        shot.getRGB(rgb, 0, 300, 0, 0, 300, 40);
        boolean[] drawn = new boolean[2];
        for (int i = 0; i < rgb.length; i++) {
            // i % 300 is the column, and dividing it by 150 gives 0 for the left half and 1 for
            // the right. A new mutable image is white, so any other pixel counts as drawn.
            drawn[i % 300 / 150] |= (rgb[i] & 0xFFFFFF) != 0xFFFFFF;
        }
        assertTrue("label", drawn[0]);
        assertTrue("image", drawn[1]);
    }
}
