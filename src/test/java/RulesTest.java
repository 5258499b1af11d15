import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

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
            // Ten runs against a max of 2. The score of 200 (2 x 100) shows that the runs after
            // the second award nothing.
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
            // Both the negative key codes and the digit characters are checked, and codes -6 and
            // -7 must give 0.
            assertEquals(k[1], GameCanvas.keyToAction(k[0]));
        }
    }

    /** Data as the game reads it: a short for each s of the format, else a byte. */
    static DataInputStream data(String format, int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            // Each value takes one format character, so the format must be at least as long as the
            // values.
            if (format.charAt(i) == 's') {
                out.writeShort(values[i]);
            } else {
                out.writeByte(values[i]);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void particlesSpawnInACopyInAOneSlotPoolAndWithTheDelayMaxAtItsBase() throws Exception {
        // particle count, delay base, delay max
        for (int[] p : new int[][] {{4, 1, 3}, {1, 1, 3}, {4, 2, 2}}) {
            Sprite template = new Sprite();
            // Template 5 and three attributes, as DataGen's sprite writes them: particle count
            // (11), delay base (14), delay max (15).
            template.readAttributes(data("bsbbbbbb", 5, 3, 11, p[0], 14, p[1], 15, p[2]));
            Sprite copy = new Sprite(template);
            copy.restart();
            copy.startAnimation();
            int spawned = 0;
            for (int i = 0; i < 10; i++) {
                copy.update();
                // The peak over ten frames is kept, so a count that falls again still passes.
                spawned = Math.max(spawned, (Integer) get(copy, "particleCount"));
            }
            assertTrue(spawned > 0);
        }
    }

    @Test
    public void aFrameTableWithEndSequencesOfTwoImagesLoads() throws Exception {
        // type 2, one sequence and one end sequence of two images each, the images empty
        new Sprite().readFrameTable(data("bbbbbbbbbbbbssbbbbbbbss", 2, 0, 1, 1, 2, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 0, 0));
    }

    @Test
    public void aMapDrawsValue0AndWrapsRaysAndHalfTilesPastItsEdge() throws Exception {
        TileMap map = new TileMap(16, 8);
        // 4 x 1: a wall (value 3: shared flags solid, opaque; its top left half blocks), floor, value 0, floor
        map.load(data("ssbbbbbbbssbbs", 4, 1, 3, 1, 0, 1, 0, 0, 5, 0, 1, 3, 1, 0));
        map.setBounds(0, 0, 2, 1);
        // a ray from column 3 on to 5 meets the wall in column 4, column 0 again
        assertEquals(1, map.raycast(28, 4, 44, 4, true));
        Sprite actor = new Sprite();
        actor.readFrameTable(data("bbbbbbbbbbbs", 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 1, 0));
        // With 8 pixel columns, x 33 lies in column 4, one past the 4 wide map, so the sweep meets
        // the wall in column 0.
        actor.x = 33;
        actor.y = 1;
        assertEquals(1, map.sweepActor(actor, true));
        // value 0 draws the middle cell of the tile sheet
        Image buffer = (Image) get(TileMap.class, "buffer");
        javax.microedition.lcdui.Graphics g = buffer.getGraphics();
        // The target cell is painted magenta first, so a cell that scrollTo leaves undrawn can't
        // match the sheet cell.
        g.setColor(0xFF00FF);
        g.fillRect(16, 0, 8, 8);
        map.scrollTo(0, 0);
        int[] drawn = new int[64], cell = new int[64];
        buffer.getRGB(drawn, 0, 8, 16, 0, 8, 8);
        // The middle cell is half the sheet's 8 x 8 cell count, w * h / 64 / 2. For an 80 x 8
        // sheet that is 640 >> 7 = 5, with 10 cells a row, so the cell at x 40, y 0.
        int middle = TileMap.tileImage.getWidth() * TileMap.tileImage.getHeight() >> 7, perRow = TileMap.tileImage.getWidth() >> 3;
        TileMap.tileImage.getRGB(cell, 0, 8, middle % perRow << 3, middle / perRow << 3, 8, 8);
        assertArrayEquals(cell, drawn);
    }

    @Test
    public void aSoundRecordThatFailsLeavesTheOthersAndCutDataFails() throws Exception {
        // a tone for slot 12 of 12, a sound of media type 9 of 5, a tone for slot 1
        GMIDlet.loadSounds(data("sbbsbsbsbsbbbsbsbbsbsbs", 3, 5, 60, 100, 50, 1, 12, 0, 4, 2, 0, 0, 9, 1, 2, 0, 5, 64, 100, 50, 1, 1, 0));
        Object[] sounds = (Object[]) get(GMIDlet.class, "sounds");
        assertArrayEquals(new short[] {64, 100, 50}, (short[]) sounds[1]);
        assertNull(sounds[2]);
        try {
            // The count says one record but only two of its bytes follow, so the read must end in
            // an IOException.
            GMIDlet.loadSounds(data("sbb", 1, 5, 60));
            fail("cut data loaded");
        } catch (IOException e) {
        }
    }
}
