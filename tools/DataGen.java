import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources: data.bin (images, sprite templates, strings, messages, level
 * names, sounds) and level1.bin, level2.bin, in the formats of shared/DATA.md.
 * Run from the project: java tools/DataGen.java src/main/resources
 * Images are placeholders: plain colours, digits drawn as plain text.
 */
public class DataGen {

    /**
     * These are shared by every write method and replaced by begin, so each file gets its own
     * buffer. Writing before the first begin meets a null stream.
     */
    static ByteArrayOutputStream buffer;
    static DataOutputStream out;

    // sprite templates
    static final int HERO = 0, ACTOR = 1, SHOT = 2, EFFECT = 3, PROP = 4, PARTICLE = 5, CURSOR = 6;

    // Sprite attribute ids; ids up to Y take a short
    static final int X = 1, Y = 2, DX = 3, DY = 4, VISIBLE = 5, SPEED = 8, SCORE = 9,
            PARTICLES = 11, LIFETIME = 12, SPREAD = 13, DELAY_BASE = 14, DELAY_MAX = 15;
    // Shooter attribute ids
    static final int HEALTH = 0, TACTICS = 3, WAYPOINT = 4, DETECT = 5, RANGE = 6, ACCURACY = 7,
            WEAPON = 8, RELOAD = 13, WANDER = 14;

    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        begin();
        writeImages();
        writeTemplates();
        // Positions are the string ids. The help text is 20, and the eight empty strings keep
        // Score at 29 and Kills at 30.
        strings("OK", "New game", "Continue", "Settings", "Exit", "Help", "Sound: on", "Sound: off",
                "Messages: on", "Messages: off", "Pause", "Level", "Level complete", "Game over", "Resume",
                "Back", "Time", "Select", "Change", "Main menu",
                "Reach the exit of each level.\nShoot the droids on the way.\nArrows or 2 4 6 8: move\n1 3 7 9: move diagonally\n0: brake\n5 or select: fire\n* and #: change weapon\n5 closes a message",
                "", "", "", "", "", "", "", "", "Score", "Kills");
        strings("The exit is east. Mind the turret.", "Supplies! The pit is sealed. Shoot the orange block.");
        strings("Outpost", "Depot");
        writeSounds();
        end(dir + "/data.bin");

        begin();
        writeLevel1();
        end(dir + "/level1.bin");

        begin();
        writeLevel2();
        end(dir + "/level2.bin");
    }

    // ---- images and templates ----

    static void writeImages() throws IOException {
        // The count covers all ten entries, including the empty one at 1.
        out.writeShort(10);
        image(plain(120, 20, 0x3060c0));            // 0 title
        // A length of 0 stands in for an image.
        out.writeShort(0);                          // 1 unused
        image(plain(8, 16, 0xe0e0e0));              // 2 scroll arrows: 2 rows
        image(digits(0xffffff));                    // 3 digits
        image(plain(176, 18, 0x404040));            // 4 bottom HUD bar
        image(strip(30, 10, false, 0xc03030, 0xe0a030, 0x30c030)); // 5 health within a life
        image(strip(12, 8, false, 0x30c0c0, 0xc030c0, 0xc0c030));  // 6 selected weapon
        image(digits(0xffff80));                    // 7 level digits
        // 8 map tiles: floor, floor, wall, exit, harmful, block, rubble, pad, beacon, beacon
        image(strip(8, 8, true, 0x202020, 0x303040, 0x808080, 0x30a030, 0xa03030, 0xc06020, 0x484030, 0x3060c0, 0xffff00, 0x606000));
        image(plain(176, 6, 0x404040));             // 9 top bar
    }

    static BufferedImage plain(int w, int h, int colour) {
        return strip(w, h, false, colour);
    }

    // a strip of plain w x h cells, one per colour: in a row across, else in a column
    static BufferedImage strip(int w, int h, boolean across, int... colours) {
        int n = colours.length;
        BufferedImage img = new BufferedImage(across ? w * n : w, across ? h : h * n, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < n; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(across ? w * i : 0, across ? 0 : h * i, w, h);
        }
        return img;
    }

    // 0-9 and a blank, 7 x 10 each
    static BufferedImage digits(int colour) {
        // 77 pixels is eleven 7 pixel cells. Only ten digits are drawn, so the last cell stays the
        // unpainted background.
        BufferedImage img = new BufferedImage(77, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colour));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
        for (int i = 0; i < 10; i++) {
            g.drawString(String.valueOf(i), 7 * i, 9);
        }
        return img;
    }

    static void image(BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The length is written in 16 bits, so each PNG must stay under 65536 bytes.
        out.writeShort(png.size());
        png.writeTo(out);
    }

    static void writeTemplates() throws IOException {
        out.writeShort(7);
        // type, images, frame size, bounds, frame count, colour
        template(4, 4, 8, 3, 2, 0x40e040);   // HERO: up, right, down, left
        template(1, 1, 8, 3, 2, 0xe04040);   // ACTOR
        template(1, 1, 3, 1, 1, 0xffff40);   // SHOT
        template(1, 1, 8, 3, 4, 0xff8000);   // EFFECT
        template(1, 1, 8, 3, 1, 0xa06020);   // PROP
        template(1, 1, 3, 1, 4, 0xffc040);   // PARTICLE
        template(1, 1, 12, 2, 2, 0xffffff);  // CURSOR
    }

    static void template(int type, int images, int size, int bound, int frames, int colour) throws IOException {
        out.writeByte(type);
        out.writeByte(1); // sequences
        out.writeByte(0); // end sequences
        out.writeByte(images);
        // Four bounds, then half the frame size twice (8 gives 4 and 4), then the frame count,
        // each cut to a byte.
        out.write(new byte[] {(byte) bound, (byte) bound, (byte) bound, (byte) bound, (byte) (size / 2), (byte) (size / 2), (byte) frames});
        for (int i = 0; i < images; i++) {
            // Frames are stacked in a column, so an image is size wide and size * frames tall.
            image(plain(size, size * frames, colour));
        }
    }

    static void strings(String... s) throws IOException {
        out.writeShort(s.length);
        for (String x : s) {
            out.writeUTF(x);
        }
    }

    static void writeSounds() throws IOException {
        // Each row is slot, note, duration. The record is laid out as RulesTest feeds it to
        // loadSounds: 5, note, duration, 80, a count of 1, the slot, then 0.
        int[][] tones = {{4, 72, 60}, {5, 40, 200}, {6, 60, 80}, {8, 76, 150}, {9, 79, 150}, {10, 84, 200}};
        out.writeShort(tones.length);
        for (int[] t : tones) {
            out.writeByte(5);
            out.writeByte(t[1]);
            out.writeShort(t[2]);
            out.writeByte(80);
            out.writeShort(1);
            out.writeByte(t[0]);
            out.writeShort(0);
        }
    }

    // ---- levels ----

    // map characters and their tile values: floor, floor, wall, exit, harmful, block, rubble, pad,
    // beacon, beacon
    static final String TILE_CHARS = " .,#E~X_PbB";
    // the tiles' own flags: exit, rubble and pad walkable, harmful; the others solid and stop shots
    static final int[] FLAGS = {4, 0, 5, 2, 7, 0, 8, 0};

    static void writeLevel1() throws IOException {
        // script 0: the exit ends the level
        scripts(new short[] {1, 7, 0});
        map(new String[] {
            "##############################",
            "#............................#",
            "#............................#",
            "#.......#########............#",
            "#.......#....................#",
            "#.......#....................#",
            "#.......#.............#......#",
            "#.....................#......#",
            "#.....................#......#",
            "#...........######....#......#",
            "#............................#",
            "#.........................EE.#",
            "#.........................EE.#",
            "#.........................EE.#",
            "#.....######.................#",
            "#............................#",
            "#............................#",
            "#......................#######",
            "#............................#",
            "#............................#",
            "#............................#",
            "#............................#",
            "#.............######.........#",
            "#............................#",
            "##############################",
        }, new int[] {4, 1});
        pairs(); // settings
        // the hero: 3 lives, weapon 0
        shooter(new int[] {HEALTH, 9, WEAPON, 0}, HERO, X, 28, Y, 100, DX, 0, DY, 0, SPEED, 3);
        out.writeShort(0); // props
        out.writeShort(3);
        // a sentry in the hero's line of fire, a wanderer and a waypoint follower
        shooter(new int[] {HEALTH, 2}, ACTOR, X, 28, Y, 36, DX, 0, DY, 0, SCORE, 1);
        shooter(new int[] {HEALTH, 2, WANDER, 20}, ACTOR, X, 120, Y, 50, DX, 1, DY, 0, SPEED, 2, SCORE, 1);
        shooter(new int[] {HEALTH, 2, WAYPOINT, 0}, ACTOR, X, 60, Y, 150, DX, 0, DY, 0, SPEED, 2, SCORE, 1);
        effect(); // death explosion
        effect(); // impact
        out.writeShort(2);
        weapon(-1, 3, 1);
        weapon(9, 5, 3);
        // Each point names the next, so the four make a loop 0, 1, 2, 3, 0.
        waypoints(new int[][] {{60, 150, 1}, {140, 150, 2}, {140, 168, 3}, {60, 168, 0}});
    }

    static void writeLevel2() throws IOException {
        scripts(
            // 0: the exit ends the level
            new short[] {1, 7, 0},
            // 1, when play begins: keys locked, the camera shows the exit with a message that
            // closes by itself, then follows the hero again
            new short[] {1, 2, 0, 0, 15, 360, 80, 4, 6, 20, 0, 1, 1, 6, 6, 3, 0},
            // 2, the pad: used up, a message closed with 5, health, ammo for weapon 1, a bonus,
            // the crate gone, a droid brought in, the pit sealed, the gate opened, the beacon
            // started, the hero pushed on
            new short[] {1, 9, 0, 4, 6, 1, 1, 0, 11, 0, 2, 12, 0, 1, 3, 13, 0, 250, 15, 0, 0,
                5, 0, 4, 120, 100, 8, 0, 3, 19, 0, 14, 0, 20, 9, 21, 9, 4, 4, 4, 0, 3, 10, 0, 2, 0},
            // 3: the beacon blinks for ever
            new short[] {0, 8, 5, 40, 9, 6, 8, 5, 40, 9, 7},
            // 4: the block that a shot hits turns to rubble, with a bonus
            new short[] {1, 9, 0, 4, 13, 0, 100});
        // The map is 20 rows of 48 columns.
        char[][] m = new char[20][48];
        // A new char array holds '\0', which is not in TILE_CHARS, so the whole map is walled
        // first. Later fills overwrite earlier ones, which is how the block at column 16, row 15
        // sits in the wall.
        fill(m, 0, 0, 47, 19, '#');
        fill(m, 10, 1, 46, 8, '.');        // upper hall
        fill(m, 1, 10, 46, 18, '.');       // start room and corridor
        fill(m, 1, 10, 9, 10, '~');        // harmful strip above the start
        // Row 19 is the bottom border, and this opens it at column 3.
        fill(m, 3, 19, 3, 19, '.');        // the pit below the start
        fill(m, 16, 10, 16, 18, '#');      // a wall across the corridor,
        fill(m, 16, 15, 16, 15, 'X');      // with a block to shoot
        fill(m, 13, 15, 13, 15, 'P');      // the pad
        fill(m, 44, 14, 45, 16, 'E');      // the exit
        fill(m, 40, 9, 40, 9, 'b');        // the beacon
        fill(m, 24, 12, 25, 13, '#');      // pillars
        fill(m, 34, 16, 35, 17, '#');
        String[] rows = new String[m.length];
        for (int i = 0; i < m.length; i++) {
            rows[i] = new String(m[i]);
        }
        map(rows, new int[] {4, 1, 8, 3, 6, -5});
        // max 3 active actors, finish bonus 5000 less 100 a second, script 1 at the start
        pairs(0, 3, 2, 5, 3, 5, 4, 1);
        shooter(new int[] {HEALTH, 9, WEAPON, 0}, HERO, X, 28, Y, 124, DX, 0, DY, 0, SPEED, 3);
        out.writeShort(1); // props: a crate by the pad
        sprite(PROP, X, 112, Y, 108, DX, 0, DY, 0);
        out.writeShort(5);
        // a turret that fires left along the hero's row when it comes near
        shooter(new int[] {HEALTH, 2, TACTICS, 4, DETECT, 40, RANGE, 40, ACCURACY, 60, WEAPON, 1, RELOAD, 25},
                ACTOR, X, 84, Y, 124, DX, 0, DY, 0, SCORE, 2);
        shooter(new int[] {HEALTH, 1, WANDER, 24}, ACTOR, X, 200, Y, 40, DX, 1, DY, 0, SPEED, 2, SCORE, 1);
        shooter(new int[] {HEALTH, 2, WAYPOINT, 0}, ACTOR, X, 240, Y, 24, DX, 0, DY, 0, SPEED, 2, SCORE, 1);
        // comes in when one of the three above dies
        shooter(new int[] {HEALTH, 1, WANDER, 16}, ACTOR, X, 140, Y, 40, DX, 1, DY, 0, SPEED, 2, SCORE, 1);
        // hidden until the pad brings it in
        shooter(new int[] {HEALTH, 1, WANDER, 12}, ACTOR, X, 0, Y, 0, DX, 1, DY, 0, SPEED, 2, SCORE, 1, VISIBLE, 0);
        // the death explosion throws particles
        sprite(PARTICLE, VISIBLE, 0, DX, 0, DY, 0, PARTICLES, 8, LIFETIME, 12, SPREAD, 12, DELAY_BASE, 1, DELAY_MAX, 3);
        effect(); // impact
        out.writeShort(3);
        weapon(-1, 3, 1);
        weapon(5, 2, 1);
        weapon(3, 8, 3);
        // Each point names two neighbours, the next and the previous.
        waypoints(new int[][] {{240, 24, 1, 3}, {320, 24, 2, 0}, {320, 56, 3, 1}, {240, 56, 0, 2}});
    }

    static void fill(char[][] m, int c0, int r0, int c1, int r1, char c) {
        for (int r = r0; r <= r1; r++) {
            for (int col = c0; col <= c1; col++) {
                m[r][col] = c;
            }
        }
    }

    static void scripts(short[]... scripts) throws IOException {
        out.writeShort(scripts.length);
        for (short[] s : scripts) {
            // The length is in bytes, two for each short.
            out.writeShort(2 * s.length);
            for (short v : s) {
                out.writeShort(v);
            }
        }
    }

    /**
     * The map from rows of TILE_CHARS, with FLAGS; events are pairs of (tile value, event). Values
     * from 4 on are drawn from sheet cell value - 1, value 3 from cell 2.
     */
    static void map(String[] rows, int[] events) throws IOException {
        // The width comes from the first row, so every row must be as long.
        out.writeShort(rows[0].length());
        out.writeShort(rows.length);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                // A character not in TILE_CHARS gives indexOf -1, written as the byte 255.
                out.writeByte(TILE_CHARS.indexOf(c));
            }
        }
        // 11 characters less 3 gives 8 types, so 7 is written twice, and the loop writes 7 entries
        // for values 4 to 10.
        int types = TILE_CHARS.length() - 3;
        out.writeByte(types - 1); // anim entries
        out.writeByte(types - 1); // types from 3 on, less one
        for (int v = 4; v < TILE_CHARS.length(); v++) {
            out.writeShort(v);
            out.writeByte(v);
        }
        out.writeByte(1 | 4); // shared: solid, stops shots
        // Pairs of (value, flags): exit 4, rubble 7 and pad 8 get 0, and harmful 5 gets 2. Every
        // other value keeps the shared 1 | 4.
        pairs(FLAGS);
        out.writeShort(0); // block masks
        pairs(events);
    }

    static void pairs(int... p) throws IOException {
        // The count is half the values, so p must have an even length. An odd one writes a stray
        // byte that the count does not cover.
        out.writeShort(p.length / 2);
        for (int v : p) {
            out.writeByte(v);
        }
    }

    static void sprite(int template, int... p) throws IOException {
        out.writeByte(template);
        out.writeShort(p.length / 2);
        for (int i = 0; i < p.length; i += 2) {
            out.writeByte(p[i]);
            // Ids 0 to Y take a short, VISIBLE takes a one byte boolean and the rest take a byte.
            // A reader must split them the same way.
            if (p[i] <= Y) {
                out.writeShort(p[i + 1]);
            } else if (p[i] == VISIBLE) {
                out.writeBoolean(p[i + 1] != 0);
            } else {
                out.writeByte(p[i + 1]);
            }
        }
    }

    static void shooter(int[] p, int template, int... spritePairs) throws IOException {
        out.writeShort(p.length / 2);
        for (int i = 0; i < p.length; i += 2) {
            out.writeByte(p[i]);
            // Only these four Shooter ids take a short. Any other value must fit in a byte.
            if (p[i] == WAYPOINT || p[i] == DETECT || p[i] == RANGE || p[i] == WEAPON) {
                out.writeShort(p[i + 1]);
            } else {
                out.writeByte(p[i + 1]);
            }
        }
        sprite(template, spritePairs);
    }

    // a hidden, still effect
    static void effect() throws IOException {
        sprite(EFFECT, VISIBLE, 0, DX, 0, DY, 0);
    }

    static void weapon(int ammo, int reload, int damage) throws IOException {
        pairs(0, ammo, 1, reload, 2, damage);
        sprite(SHOT, VISIBLE, 0, DX, 0, DY, 0, SPEED, 6);
        effect();
    }

    // x, y, neighbour indices...
    static void waypoints(int[][] units) throws IOException {
        out.writeShort(units.length);
        for (int[] u : units) {
            out.writeShort(u[0]);
            out.writeShort(u[1]);
            out.writeShort(u.length - 2);
            for (int i = 2; i < u.length; i++) {
                out.writeShort(u[i]);
            }
            // weights: towards the hero when near, and chance
            pairs(0, 30, 1, 70);
        }
    }

    static void begin() {
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
    }

    static void end(String file) throws IOException {
        // The file is overwritten and always closed, even when the write fails.
        try (FileOutputStream f = new FileOutputStream(file)) {
            buffer.writeTo(f);
        }
    }
}
