import static org.junit.Assert.*;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends Phone {

    @Test
    public void aScriptRunsAsOftenAsItsMaxRunsSay() {
        GameEngine engine = new GameEngine(canvas);
        // max runs 2: award a bonus of 100, no wait
        GameEngine.scripts = new short[][] {{0, 0, 0, 2, 13, 0, 100}};
        GameEngine.scriptData = new Object[1];
        GameEngine.setScriptData(0, null);
        for (int frame = 0; frame < 10; frame++) {
            engine.runScript(0);
        }
        assertEquals(200L, get(engine, "score"));
        assertFalse(GameEngine.hasScript(GameEngine.scripts[0]));
    }

    @Test
    public void sightIsBlockedByTheFirstWallAlongEachKindOfLine() throws Exception {
        newGame();
        TileMap map = (TileMap) get(engine(), "level");
        // level 1: open along the hero's row, a wall above column 9 and one down and right
        assertEquals(0, map.raycast(28, 100, 200, 100, true));
        assertEquals(1, map.raycast(76, 100, 76, 16, true));
        assertEquals(1, map.raycast(44, 100, 100, 156, true));
        assertEquals(0, map.raycast(44, 100, 100, 44, true));
    }

    @Test
    public void keysMapToTheirActions() {
        int[][] keys = {{-3, 1}, {'4', 1}, {-4, 2}, {'6', 2}, {-1, 3}, {'2', 3}, {-2, 4}, {'8', 4}, {-5, 5}, {'5', 5},
            {'1', 6}, {'3', 7}, {'7', 8}, {'9', 9}, {'*', 10}, {'#', 11}, {'0', 12}, {-6, 0}, {-7, 0}};
        for (int[] k : keys) {
            assertEquals(k[1], GameCanvas.keyToAction(k[0]));
        }
    }
}
