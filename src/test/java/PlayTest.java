/*
 * Plays level 1 of the real game by key presses: the first screen, the loading menu and HUD,
 * moving, braking, shooting, changing weapons, walls, wall impacts, the actors, and the exit's
 * status screen leading on to level 2. State is read from private fields through the shared Phone
 * helpers, with polling through waitFor.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Start, play level 1 and reach its status screen, through the real MIDlet. */
public class PlayTest extends Phone {

    static Shooter actor(int i) {
        return ((Shooter[]) get(engine(), "actors"))[i];
    }

    @Test
    public void startsAtTheMainMenu() {
        assertSame(get(canvas, "mainMenu"), firstScreen);
        assertEquals("New game", labels(firstScreen)[0]);
        assertEquals("Exit", labels(firstScreen)[firstScreen.items.size() - 1]);
    }

    @Test
    public void newGameLoadsLevel1WithTheHud() throws Exception {
        choose("New game");
        // The loading menu names the level first; only that label is compared.
        assertArrayEquals(new String[] {"Outpost", ""}, new String[] {labels(list())[0], ""});
        // The progress bar is the second item of the loading menu.
        assertSame(canvas.progressBar, list().items.elementAt(1));
        waitFor(() -> list() == null && player() != null, 5000);
        // The first byte of the bar's content is the percent, and it reaches 100 once loading
        // ends.
        assertEquals(100, ((byte[]) canvas.progressBar.content)[0]);
        assertEquals(1, get(engine(), "levelNumber"));
        assertEquals(9, player().hitPoints);
        // the next full paint draws the HUD: the health icon shows its last row (9 % 3 == 0)
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        int[] rgb = new int[1];
        waitFor(() -> {
            // Each try resumes the engine and paints under the canvas's lock, then samples the
            // pixel at (5, height - 12) until it has the health colour.
            engine().resume();
            synchronized (canvas) {
                canvas.paint(screen.getGraphics());
            }
            screen.getRGB(rgb, 0, 1, 5, canvas.getHeight() - 12, 1, 1);
            return (rgb[0] & 0xffffff) == 0xc03030;
        }, 2000);
    }

    @Test
    public void heroMovesWithArrowsAndKeypadAndBrakesWith0() throws Exception {
        newGame();
        key(-4);
        // 2 sets dy to -1, 3 adds 1 right and 1 up, and down adds 1 back, so dx ends at 2 and dy
        // at -1.
        key(Canvas.KEY_NUM2);
        assertEquals(1, player().dx);
        assertEquals(-1, player().dy);
        key(Canvas.KEY_NUM3);
        key(-2);
        assertEquals(2, player().dx);
        assertEquals(-1 - 1 + 1, player().dy);
        int x = player().x;
        key(Canvas.KEY_NUM0);
        waitFor(() -> player().dx == 0 && player().dy == 0, 2000);
        // Braking is not immediate: the hero moves further right before dx and dy reach 0.
        assertTrue(player().x > x);
    }

    @Test
    public void heroShootsWithSelectAnd5() throws Exception {
        newGame();
        // The hero's shot is the first sprite of the first template set.
        Sprite shot = Shooter.spriteTemplates[0][0];
        key(-5);
        assertTrue(shot.visible);
        assertSame(player(), shot.userData);
        // unlimited ammo stays unlimited
        assertEquals(-1, player().ammo);
        waitFor(() -> !shot.visible, 3000);
        key(Canvas.KEY_NUM5);
        assertTrue(shot.visible);
    }

    @Test
    public void weaponsChangeWithStarAndPound() throws Exception {
        newGame();
        key(Canvas.KEY_POUND);
        assertEquals(1, player().weapon);
        assertEquals(9, player().ammo);
        // a change of weapon starts its reload time
        Thread.sleep(600);
        key(-5);
        assertEquals(8, player().ammo);
        key(Canvas.KEY_STAR);
        assertEquals(0, player().weapon);
        assertEquals(-1, player().ammo);
    }

    @Test
    public void wallsStopTheHero() throws Exception {
        newGame();
        key(-3);
        key(-3);
        waitFor(() -> player().dx == 0, 3000);
        Thread.sleep(300);
        // the wall fills column 0; the hero's bounds reach 3 pixels to its left
        assertTrue(player().x >= 11 && player().x < 14);
        assertEquals(0, player().dx);
    }

    @Test
    public void aShotThatHitsAWallShowsTheImpactThere() throws Exception {
        newGame();
        key(-3);
        key(Canvas.KEY_NUM0);
        waitFor(() -> player().dx == 0, 2000);
        key(-5);
        waitFor(() -> GameEngine.impact.visible, 2000);
        // A left shot from a hero stopped by the wall hits less than 12 pixels from the left edge,
        // in the hero's row.
        assertTrue(GameEngine.impact.x < 12);
        assertEquals(player().y, GameEngine.impact.y);
    }

    @Test
    public void actorsMoveAndDieToTheHerosShots() throws Exception {
        newGame();
        int wanderX = actor(1).x, wanderY = actor(1).y, pathX = actor(2).x, pathY = actor(2).y;
        // the sentry stands above the hero, who faces up: two shots kill it
        fireUntil(() -> !actor(0).isActive());
        assertFalse(actor(0).visible);
        // One kill leaves 2 actors and scores 200 points.
        waitFor(() -> (Integer) get(engine(), "remainingActors") == 2, 2000);
        assertEquals(200L, get(engine(), "score"));
        assertTrue(actor(1).x != wanderX || actor(1).y != wanderY);
        assertTrue(actor(2).x != pathX || actor(2).y != pathY);
    }

    @Test
    public void theExitShowsTheStatusScreenWhoseSoftKeyGoesOnToLevel2() throws Exception {
        newGame();
        toTheExit();
        String[] status = labels(list());
        assertEquals("Outpost:", status[0]);
        assertEquals("Level 1", status[1]);
        assertEquals("Level complete", status[2]);
        assertTrue(status[3].startsWith("Score: "));
        assertEquals("Kills: 0", status[4]);
        // The time label is checked against this pattern.
        assertTrue(status[5].matches("Time: 0:0\\d:\\d"));
        key(-6);
        // The go-on key leads to level 2, whose loading menu shows its name.
        assertEquals("Depot", labels(list())[0]);
    }
}
