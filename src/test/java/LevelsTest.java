/*
 * Plays level 2 of the real game by key presses and reads the engine's private fields by
 * reflection to check its start script, harmful tiles, turret, contact damage, reserve actors,
 * block, supply pad, weapons, lives and finish bonus. Most tests start with level2, which gets
 * there either by Continue, when the canvas last played level 2, or by a new game through level
 * 1's exit. Timing is handled by polling with waitFor and by the walking and firing loops. All
 * tests share one running MIDlet, so a setting that a test changes must be restored before it
 * ends.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** What the levels hold, played through the real MIDlet. */
public class LevelsTest extends Phone {

    /**
     * Index i follows the order of the engine's actors array. Here 0 is the turret, 3 a reserve
     * and 4 the droid brought in by the pad.
     */
    static Shooter actor(int i) {
        return ((Shooter[]) get(engine(), "actors"))[i];
    }

    static int tile(int col, int row) {
        TileMap map = (TileMap) get(engine(), "level");
        byte[] tiles = (byte[]) get(map, "tiles");
        // Tiles are stored row by row. For example, with 48 columns, tile(16, 15) reads index 16 +
        // 15 * 48 = 736.
        return tiles[col + row * ((Integer) get(map, "cols"))];
    }

    static boolean flag(String name) {
        return (Boolean) get(engine(), name);
    }

    static long score() {
        return (Long) get(engine(), "score");
    }

    /** Plays level 2: the first time through level 1's exit, then by Continue. */
    static void level2(boolean afterItsStart) throws InterruptedException {
        // The canvas keeps the last level played, so after one trip through level 1 Continue
        // replays level 2 directly. Continue restarts with score 0 and the level file's health,
        // which the tests allow for by comparing against values read after the start.
        if ((Integer) get(canvas, "levelNumber") == 2) {
            choose("Continue");
        } else {
            newGame();
            toTheExit();
            // The left soft key on level 1's status screen selects the go-on item, whose next
            // level is 2.
            key(-6);
        }
        // Play has begun when no menu is shown, a hero exists and the engine holds level 2.
        waitFor(() -> list() == null && player() != null && (Integer) get(engine(), "levelNumber") == 2, 5000);
        if (afterItsStart) {
            waitFor(() -> startScriptDone() && flag("cameraFollow"), 8000);
        }
    }

    static boolean startScriptDone() {
        // The tests take the value 1 in this entry of the static script table to mean that level
        // 2's start script has run to its end.
        return GameEngine.scripts[1][2] == 1;
    }

    /** Walks right, as a player does, faster whenever slowed or stopped, until the condition holds. */
    static void walkRightUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 150 rounds of 100 ms, about 15 seconds. Right is pressed only while dx is
        // below 2, because each press adds 1, so the speed is kept at 2 even after a wall or a hit
        // stops the hero.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("walked in vain", i < 150);
            if (player().dx < 2) {
                key(-4);
            }
            Thread.sleep(100);
        }
    }

    /** Level 2: walks right from the start, past the turret, onto the pad, and waits for its message. */
    static void toThePad() throws InterruptedException {
        level2(true);
        // Stops once the engine holds message lines while its visible flag is off.
        walkRightUntil(() -> get(engine(), "messageLines") != null && !flag("messageVisible"));
    }

    @Test
    public void theStartScriptLocksKeysAndShowsTheExitWithAMessageThatClosesItself() throws Exception {
        // Does not wait for the start script, so its locked phase can still be observed.
        level2(false);
        waitFor(() -> flag("inputLocked") && !flag("cameraFollow"), 3000);
        int camera = (Integer) get(engine(), "cameraX");
        // With input locked, a right press leaves dx at 0.
        key(-4);
        assertEquals(0, player().dx);
        waitFor(() -> get(engine(), "messageLines") != null && flag("messageVisible"), 3000);
        // The script has moved the camera more than 40 pixels to the right, towards the exit.
        assertTrue((Integer) get(engine(), "cameraX") > camera + 40);
        waitFor(() -> !flag("inputLocked") && flag("cameraFollow") && get(engine(), "messageLines") == null, 5000);
    }

    @Test
    public void withoutScriptMessagesTheStartScriptNeitherMovesTheCameraNorSpeaks() throws Exception {
        // Flag 16 is the Messages setting. It is turned back on in finally because every later
        // test shares the MIDlet.
        GMIDlet.setFlag(16, false);
        try {
            level2(false);
            waitFor(() -> {
                assertTrue(flag("cameraFollow"));
                assertNull(get(engine(), "messageLines"));
                // The assertions inside the supplier run on every poll, so the camera must keep
                // following and no message may appear until the script ends.
                return startScriptDone();
            }, 3000);
        } finally {
            GMIDlet.setFlag(16, true);
        }
    }

    @Test
    public void aHarmfulTileHurtsMakesTheHeroBlinkAndPushesItBack() throws Exception {
        level2(true);
        int health = player().hitPoints;
        // Going up from the start reaches the harmful strip, which costs exactly one point.
        key(-1);
        waitFor(() -> player().hitPoints < health, 3000);
        assertEquals(health - 1, player().hitPoints);
        assertTrue(flag("blinking"));
        // the strip's lower edge is y 87; the hero's bounds reach 3 pixels up
        assertTrue(player().y > 90);
        assertEquals(0, player().dy);
    }

    @Test
    public void theTurretShootsTheHeroWhenItComesNearInLine() throws Exception {
        level2(true);
        Shooter turret = actor(0);
        int health = player().hitPoints;
        // Standing still at the start for 3 seconds, the hero is out of the turret's range.
        Thread.sleep(3000);
        assertEquals("out of its range, nothing is fired", health, player().hitPoints);
        walkRightUntil(() -> player().hitPoints < health);
        // a shot of the turret's stopped the hero within its range
        assertSame(turret, turret.lastShot.userData);
        assertTrue(turret.x - player().x < 40);
        assertTrue(turret.isActive());
    }

    @Test
    public void theTurretHoldsItsFireWhenTheHeroIsBehindIt() throws Exception {
        level2(true);
        Shooter turret = actor(0);
        // near, in its row, but to the right of a turret that fires only left
        player().x = turret.x + 12;
        Thread.sleep(3000);
        assertNull(turret.lastShot);
    }

    @Test
    public void touchingAnActorCostsHealthOnBothSides() throws Exception {
        level2(true);
        int health = player().hitPoints;
        // Walks until the turret has lost health, which happens by contact because the hero does
        // not fire here.
        walkRightUntil(() -> actor(0).hitPoints < 2);
        assertTrue(player().hitPoints < health);
    }

    @Test
    public void whenAnActorDiesTheNextComesInAndTheKillScores() throws Exception {
        level2(true);
        Shooter turret = actor(0), reserve = actor(3);
        assertFalse(reserve.isPlaying());
        long score = score();
        // Faces right and brakes with 0 before firing, so the shots fly along the row.
        key(-4);
        key(Canvas.KEY_NUM0);
        fireUntil(() -> !turret.isActive());
        waitFor(() -> (Integer) get(engine(), "remainingActors") == 4, 3000);
        assertTrue(reserve.isPlaying() && reserve.visible);
        // Two kills at 200 each: the turret and whichever actor the shots reach next.
        assertEquals(score + 2 * 200, score());
    }

    @Test
    public void aShotAtTheBlockTurnsItToRubble() throws Exception {
        level2(true);
        key(-4);
        key(Canvas.KEY_NUM0);
        // the shots kill the turret in their way, then reach the block
        fireUntil(() -> tile(16, 15) != 6);
        // Block tile 6 becomes rubble tile 7. With 8-pixel tiles, y >> 3 == 15 puts the impact in
        // row 15, at a y from 120 to 127.
        assertEquals(7, tile(16, 15));
        assertTrue(GameEngine.impact.visible);
        assertEquals(15, GameEngine.impact.y >> 3);
    }

    @Test
    public void thePadsMessageWaitsFor5ThenItsSuppliesCome() throws Exception {
        toThePad();
        int health = player().hitPoints;
        long score = score();
        byte[] ammo = (byte[]) get(engine(), "ammoCounts");
        int ammo1 = ammo[1];
        int x = player().x;
        // Neither fire nor right closes the pad's message, and the hero does not move while it
        // shows. Only 5 goes on.
        key(-5);
        key(-4);
        Thread.sleep(300);
        assertNotNull(get(engine(), "messageLines"));
        assertEquals(x, player().x);
        key(Canvas.KEY_NUM5);
        // The supplies are 2 health, 3 shots for weapon 1, 250 points, and the pad's prop hidden.
        waitFor(() -> player().hitPoints == health + 2, 2000);
        assertEquals(ammo1 + 3, ammo[1]);
        assertEquals(score + 250, score());
        assertFalse(((Sprite[]) get(engine(), "props"))[0].visible);
    }

    @Test
    public void thePadChangesTheMapBringsInADroidAndPushesTheHeroOn() throws Exception {
        toThePad();
        key(Canvas.KEY_NUM5);
        waitFor(() -> actor(4).visible, 2000);
        assertEquals(7, tile(13, 15));                          // the pad, used up
        assertEquals(3, tile(3, 19));                           // the pit, walled
        assertEquals(7, tile(20, 9));                           // the gate, opened
        assertEquals(7, tile(21, 9));
        Thread.sleep(500);
        // The droid comes in near (120, 100): within 20 pixels across and 10 down.
        assertTrue(Math.abs(actor(4).x - 120) < 20 && Math.abs(actor(4).y - 100) < 10);
        waitFor(() -> player().x >= 120, 3000);                 // pushed on to the block
        // the beacon blinks again and again
        for (int i = 0; i < 3; i++) {
            // The beacon tile at (40, 9) switches between 9 and 10, checked over three full
            // cycles.
            waitFor(() -> tile(40, 9) == 9, 2000);
            waitFor(() -> tile(40, 9) == 10, 2000);
        }
    }

    @Test
    public void threeWeaponsChangeAndAnEmptyOneIsLeftForTheNext() throws Exception {
        level2(true);
        // Star goes back and pound goes forward through the weapons. From weapon 1, pound would
        // reach weapon 2, which is now empty, so it passes on to weapon 0.
        key(Canvas.KEY_STAR);
        assertEquals(2, player().weapon);
        assertEquals(3, player().ammo);
        fireUntil(() -> player().weapon != 2);
        assertEquals(1, player().weapon);
        assertEquals(5, player().ammo);
        // the empty weapon is passed over
        key(Canvas.KEY_POUND);
        assertEquals(0, player().weapon);
    }

    @Test
    public void aLostLifeExplodesInParticlesAndTheLastEndsTheGame() throws Exception {
        level2(true);
        Sprite explosion = (Sprite) get(engine(), "explosion");
        // Each of the three lives ends in the pit. After the first loss the hero comes back at
        // (28, 124) with 3 * (3 - 1) = 6 points, and after the second with 3.
        for (int life = 3; life > 0; life--) {
            // down into the pit
            key(-2);
            key(-2);
            waitFor(() -> !player().visible, 5000);
            waitFor(() -> (Integer) get(explosion, "particleCount") > 0, 2000);
            if (life > 1) {
                waitFor(() -> player().visible, 5000);
                assertEquals(28, player().x);
                assertEquals(124, player().y);
                assertEquals(3 * (life - 1), player().hitPoints);
            }
        }
        waitFor(() -> list() != null, 5000);
        assertTrue(java.util.Arrays.asList(labels(list())).contains("Game over"));
        // After a lost game the next level is 0, so the go-on key returns to the main menu.
        key(-6);
        assertSame(get(canvas, "mainMenu"), list());
    }

    @Test
    public void aCompleteLevelCarriesScoreAndHealthOnAndTheLastEndsAtTheMainMenu() throws Exception {
        newGame();
        int health = player().hitPoints;
        toTheExit();
        // The label is "Score: " followed by the number, and substring(7) skips those 7
        // characters.
        long score = Long.parseLong(labels(list())[3].substring(7));
        key(-6);
        waitFor(() -> list() == null && player() != null && (Integer) get(engine(), "levelNumber") == 2, 5000);
        assertEquals(score, score());
        assertEquals(health, player().hitPoints);
        // through level 2: the pad, the block, the exit
        waitFor(() -> startScriptDone() && flag("cameraFollow"), 8000);
        walkRightUntil(() -> get(engine(), "messageLines") != null);
        key(Canvas.KEY_NUM5);
        waitFor(() -> player().x >= 120 && player().dx == 0, 3000);
        fireUntil(() -> tile(16, 15) != 6);
        walkRightUntil(() -> player().x > 300);
        long before = score();
        waitFor(() -> list() != null, 5000);
        String[] status = labels(list());
        assertEquals("Level 2", status[1]);
        assertEquals("Level complete", status[2]);
        // a finish bonus of 5000 less 100 a second
        int seconds = Integer.parseInt(status[5].substring(6, 7)) * 60 + Integer.parseInt(status[5].substring(8, 10));
        assertEquals(before + Math.max(0, 5000 - 100 * seconds), Long.parseLong(status[3].substring(7)));
        key(-6);
        assertSame(get(canvas, "mainMenu"), list());
    }

    @Test
    public void theWaypointFollowerKeepsToItsPath() throws Exception {
        newGame();
        Shooter follower = actor(2);
        java.util.Set<Unit> visited = new java.util.HashSet<>();
        for (int i = 0; i < 60; i++) {
            int x = follower.x, y = follower.y;
            // The follower stays on the edges of the rectangle from (60, 150) to (140, 168).
            assertTrue(x + "," + y, (x == 60 || x == 140) && y >= 150 && y <= 168 || (y == 150 || y == 168) && x >= 60 && x <= 140);
            visited.add(follower.previousPoint);
            Thread.sleep(100);
        }
        // In 6 seconds it has passed at least three distinct waypoints.
        assertTrue(visited.size() >= 3);
    }

    @Test
    public void aWaypointWithinOneStepLeadsOnToTheNext() throws Exception {
        newGame();
        Shooter follower = actor(2);
        Unit next = follower.nextPoint;
        // Places the follower on its next waypoint and re-estimates its arrival. It must then pass
        // on, making that point its previous one.
        follower.x = next.posX;
        follower.y = next.posY;
        follower.estimateArrival(next, follower.direction, follower.maxSpeed);
        waitFor(() -> follower.previousPoint == next, 2000);
    }
}
