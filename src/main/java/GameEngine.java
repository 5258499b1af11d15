/*
 * Runs one level of a scrolling shooter on its own thread: start stores the level stream and
 * launches run, which reads scripts, tile map, settings, hero, props, actors, effects, weapons and
 * waypoints in a fixed order, then loops at about 80 ms per frame. Each frame takes at most one
 * queued key, steps the level scripts, moves the hero with map collision and clamping, eases the
 * camera toward a target, updates sprites, repaints and resolves hero, actor and bullet hits.
 * paint draws the playfield into an off-screen buffer when one exists, then overlays a message box
 * and the HUD. When the loop ends, run nulls the public static scripts, scriptData and Unit.units.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run is the body of the game thread; the thread field decides whether
 * that loop keeps going.
 */
public final class GameEngine implements Runnable {

    /*
     Layout of a script:
     0	instruction pointer, 0 if the script is not running
     1	frames to wait before the next instruction
     2	number of completed runs
     3	max number of runs or 0 for unlimited

     4	opcode
     5  how long to wait
     6  params ...
     */

    public final GMIDlet midlet;
    /**
     * Supplies the progress bar, message texts, strings and carried-over hero state, and receives
     * the end-of-level result from showStatus.
     */
    private final GameCanvas canvas;
    // level data
    private TileMap level;
    // sprite data
    private Shooter player;
    /**
     * Actors in level order; only indices below drawLimit are updated, painted and tested for
     * collisions.
     */
    private Shooter[] actors;
    /**
     * One bullet pool per weapon, indexed by weapon number; pool 0 holds one sprite and every
     * other pool two.
     */
    private Sprite[][] shots;
    /**
     * Stored ammo per weapon; the selected weapon's live count is player.ammo, which selectWeapon
     * writes back here before it switches.
     */
    private static byte[] ammoCounts;
    /**
     * Reload time per weapon in milliseconds, read as a byte times 100.
     */
    private static short[] reloadTimes;
    /**
     * One hit effect per weapon, at the same index as its bullet pool; a non-null userData holds
     * an actor whose removal waits for the effect to end.
     */
    public static Sprite[] hitEffects;
    /**
     * Also published as Unit.units, which run uses to wait for a previous level's thread to
     * finish.
     */
    private Unit[] waypoints;
    // game state
    private boolean paused;
    /**
     * Set by script opcode 2 and cleared by opcode 3; while set, queueKey drops keys unless a
     * blocking message is waiting to be closed.
     */
    private boolean inputLocked;
    // current scroll speed
    private static int scrollStep = 3;
    /**
     * While true the camera target follows the hero each frame; script opcode 0 clears it to hold
     * a scripted target and opcode 1 sets it again.
     */
    private boolean cameraFollow = true;
    private int targetX;
    private int targetY;
    /**
     * Camera position is the centre of the view in map pixels; paint and level.scrollTo subtract
     * half the screen size to get the top-left corner.
     */
    private int cameraX;
    private int cameraY;
    // lower-right scroll limit
    private int maxCameraX;
    private int maxCameraY;
    // upper-left scroll limit
    private int minCameraX = 0;
    private int minCameraY = 0;
    // hero's old coordinates
    private int prevX;
    private int prevY;
    // predefined camera-to-hero offsets
    private final int marginX = GameEngine.screenWidth / 4;
    private final int marginY = -GameEngine.screenHeight / 4;
    /**
     * Created only when initScreen is called with initOnly false; with no buffer, paint draws
     * straight to the screen.
     */
    private static Image buffer = null;
    // explosion around hero and impact of shots on the map
    private Sprite explosion;
    public static Sprite impact;
    // misc
    private long score;
    private int levelNumber;
    /**
     * Counts down in finishActor; the status screen shows actors.length minus this as the kill
     * count.
     */
    private int remainingActors;
    // global time
    public static int currentTime;
    /**
     * Incremented once per loop pass and reset to 0 when the level starts.
     */
    public static int frameCount;
    // last actor that might be visible
    private int drawLimit;
    /**
     * Next actor index finishActor examines when a slot frees up.
     */
    private int nextActorIndex;
    // number of visible actors, not including the dead ones
    private int activeActors;
    // max num of visible actors
    private int maxActive = 5;
    /**
     * Horizontal canvas offset of the playfield, applied as the x translation before drawing it.
     */
    public static int viewOffsetX;
    /**
     * Height of the top status image; the playfield starts this far down the canvas.
     */
    public static int topBar;
    // size of the playfield without the HUD
    public static int screenWidth;
    public static int screenHeight;
    // name of current level
    private String levelName;
    // key code queued for the game thread
    private int pendingKey;
    private boolean hasPendingKey;
    /**
     * The run loop keeps going only while this equals the thread running it; stop and showStatus
     * set it to null to end the loop.
     */
    private Thread thread;
    /**
     * Forces a full-canvas repaint including the HUD; paint clears it once the HUD is drawn.
     */
    private boolean needsRedraw;
    // start time, shifted by the time spent paused
    private int pausedTime;
    // time when the game was paused
    private int pauseStart;
    // finish bonus before time deductions
    private int timeLimit = 2000;
    // bonus deducted for every second
    private int timePerUnit = 20;
    // how long is the hero invulnerable
    private int flashTimer;
    private boolean blinking;
    /**
     * Set when map damage hits the hero, so the respawn after the explosion returns to the start
     * point and not to the previous position.
     */
    private boolean resetPending;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Three text lines, each font height plus 2 pixels, plus 2; a 14-pixel font gives 16 * 3 + 2 =
     * 50.
     */
    private static final int messageBoxHeight = (GameEngine.font.getHeight() + 2) * 3 + 2;
    /**
     * Wrapped text of the current message; non-null while a message is shown.
     */
    private String[] messageLines;
    /**
     * Vertical offset of the message text inside its box, decreased each frame to scroll long
     * messages.
     */
    private int messageScroll;
    private boolean braking;
    /**
     * Script id started on the third loop pass, or -1 for none.
     */
    private int pendingEventId = -1;
    private Sprite[] props;
    private int pendingScript = 0;
    /**
     * Level data read and closed by run.
     */
    private DataInputStream levelStream;
    public static short[][] scripts;
    /**
     * Per-script payload stored by setScriptData; opcode 9 reads it as a short array holding a
     * tile position.
     */
    public static Object[] scriptData;
    /**
     * True for a message shown while play goes on and closed when its script advances; false for a
     * blocking message that halts play until KEY_NUM5.
     */
    private boolean messageVisible = false;

    /**
     * Sets the static screen metrics before any level loads: the playfield height is the given
     * height minus the top and bottom HUD image heights, e.g. 320 - 20 - 30 = 270, and the tile
     * buffer is sized to the playfield.
     */
    public static void initScreen(int width, int height, boolean initOnly, int topBarHeight) {
        // adjust for top status bar
        GameEngine.topBar = GMIDlet.getImageHeight(9);
        GameEngine.screenWidth = width;
        GameEngine.screenHeight = height;
        // adjust for top and bottom HUD
        GameEngine.screenHeight -= GameEngine.topBar + GMIDlet.getImageHeight(4);
        TileMap.allocBuffer(screenWidth, screenHeight);
        if (!initOnly) {
            buffer = Image.createImage(width, height);
        }
    }

    /**
     * Only stores references; loading and play start in start.
     */
    public GameEngine(GameCanvas canvas) {
        this.canvas = canvas;
        this.midlet = canvas.midlet;
    }
    // read all game objects from file

    public final void load(DataInputStream dis) throws IOException {
        // load scripts
        scripts = new short[dis.readShort()][];
        scriptData = new Object[scripts.length];
        for (int i = 0; i < scripts.length; ++i) {
            // The length is read in bytes and header slots 0 to 2 are runtime state, so 10 bytes
            // make 5 shorts plus 3 = 8 slots; the first loaded short lands at index 3, the run
            // limit, and the first opcode at index 4.
            short[] script = new short[3 + (dis.readShort() / 2)];
            for (int j = 3; j < script.length; ++j) {
                script[j] = dis.readShort();
            }
            scripts[i] = script;
        }
        // load level
        level = new TileMap(screenWidth, screenHeight);
        level.load(dis);
        level.setBounds(0, 0, 1, 1);
        // add 20% progress
        ((byte[]) canvas.progressBar.content)[0] += 20;
        canvas.repaint();
        //load settings

        short num = dis.readShort();
        // Each setting is a tag byte followed by a value byte; a tag outside the listed cases
        // reads no value.
        while (--num >= 0) {
            switch (dis.readByte()) {
                case 0:
                    maxActive = dis.readByte();
                    break;
                case 2:
                    // Tag 2 gives the finish bonus in units of 1000, so a byte of 2 gives 2000.
                    timeLimit = dis.readByte() * 1000;
                    break;
                case 3:
                    // Uses the limit set so far, so tag 2 must come before tag 3 to affect it; a
                    // limit of 2000 and a byte of 10 give 2000 / 100 = 20 points per second,
                    // reaching zero after 100 seconds.
                    timePerUnit = timeLimit / (dis.readByte() * 10);
                    break;
                case 4:
                    pendingEventId = dis.readByte();
                    break;
            }
        }
        // add 10% progress
        ((byte[]) canvas.progressBar.content)[0] += 10;
        canvas.repaint();
        // screen size for the sprites, then the hero
        Sprite.screenWidth = screenWidth;
        Sprite.screenHeight = screenHeight;
        player = new Shooter();
        player.readAttributes(dis);
        player.setVisible(true);
        player.repeatLimit = 0;
        // A negative carried value means none was carried; otherwise the hero keeps its health
        // from the previous level.
        if (canvas.carriedHitPoints >= 0) {
            player.hitPoints = (byte) canvas.carriedHitPoints;
        }
        score = canvas.carriedScore;
        canvas.repaint();
        level.mapOwner = player;
        level.respawnX = player.startX;
        // The start y is stored with the bound bottom plus 24 added; the respawn code subtracts
        // the same amount again.
        level.respawnY = player.startY + player.getBoundBottom() + 24;
        props = new Sprite[dis.readShort()];
        for (int i = 0; i < props.length; ++i) {
            Sprite sprite = new Sprite();
            sprite.readAttributes(dis);
            sprite.repeatLimit = 0;
            props[i] = sprite;
        }
        // actors and minimum drawable limit
        remainingActors = dis.readShort();
        actors = new Shooter[remainingActors];
        // Integer share of 40 percent per actor, e.g. 7 actors add 5 each, 35 in all.
        int actorProgress = 40 / remainingActors;
        for (short i = 0; i < remainingActors; ++i) {
            Shooter actor = new Shooter();
            actor.readAttributes(dis);
            // use bullets to detect hero
            if (actor.detectRange > 0 && actor.range > 0) {
                actor.target = player;
            }
            // Actors collide against the tile map.
            actor.collider = level;
            actor.repeatLimit = 0;
            actors[i] = actor;
            // add 40/remaining % progress
            ((byte[]) canvas.progressBar.content)[0] += actorProgress;
            canvas.repaint();
        }
        // explosion
        explosion = new Sprite();
        explosion.readAttributes(dis);
        explosion.endActions = 6;
        // set map bounds of the sprite engine
        Sprite.regionRight = level.pixelWidth;
        Sprite.regionBottom = level.pixelHeight;
        // impact
        impact = new Sprite();
        impact.readAttributes(dis);
        impact.endActions = 6;
        // weapons, each with its shots as sprites
        short numWeapons = dis.readShort();
        ammoCounts = new byte[numWeapons];
        reloadTimes = new short[numWeapons];
        shots = new Sprite[numWeapons][];
        hitEffects = new Sprite[numWeapons];
        // Each weapon entry is a tagged attribute list, then the bullet sprite's attributes, then
        // its hit effect's attributes.
        for (int i = 0; i < numWeapons; ++i) {
            // Weapon 0 gets a single shot, every other weapon two, the first being the template and
            // the rest copies of it.
            Sprite[] pool = i == 0 ? new Sprite[1] : new Sprite[2];
            Sprite sprite = new Sprite();
            short numAttrs = dis.readShort();
            while (--numAttrs >= 0) {
                switch (dis.readByte()) {
                    case 0:
                        ammoCounts[i] = dis.readByte();
                        break;
                    case 1:
                        // A byte of 5 gives a reload of 500 ms.
                        reloadTimes[i] = (short) (dis.readByte() * 100);
                        break;
                    case 2:
                        sprite.hitPoints = dis.readByte();
                }
            }
            sprite.readAttributes(dis);
            sprite.repeatLimit = 0;
            // load hit effect
            hitEffects[i] = new Sprite();
            hitEffects[i].readAttributes(dis);
            hitEffects[i].endActions = 6;
            pool[0] = sprite;
            // Copies are made only after the template's attributes and hit points are read, so
            // they are built from the complete template.
            for (int j = pool.length - 1; j > 0; --j) {
                pool[j] = new Sprite(sprite);
            }
            shots[i] = pool;
        }
        // Publishes the bullet pools to Shooter, indexed by weapon number.
        Shooter.spriteTemplates = shots;
        // The hero's weapon is read from its attributes, so it must be a valid weapon index.
        player.ammo = ammoCounts[player.weapon];
        // selectWeapon first writes the current ammo back into ammoCounts at the old index, then
        // loads weapon 0; after the line above that write-back stores the same value.
        selectWeapon(0);
        // add 10% progress
        ((byte[]) canvas.progressBar.content)[0] += 10;
        canvas.repaint();
        // load waypoints
        short numWaypoints = dis.readShort();
        // Waypoints are anchored to the hero and later handed to actors through attachToPath.
        waypoints = new Unit[numWaypoints];
        Unit.units = waypoints;
        for (int i = 0; i < numWaypoints; ++i) {
            Unit waypoint = new Unit();
            waypoint.load(dis);
            waypoint.anchor = player;
            waypoints[i] = waypoint;
        }
        // add 10% progress
        ((byte[]) canvas.progressBar.content)[0] += 10;
        canvas.repaint();

        // The camera centre is kept half a screen from each map edge, e.g. a 1000-pixel map with a
        // 240-pixel view allows centres from 120 to 880.
        minCameraX = (screenWidth >> 1);
        minCameraY = (screenHeight >> 1);
        maxCameraX = level.pixelWidth - (screenWidth >> 1);
        maxCameraY = level.pixelHeight - (screenHeight >> 1);
    }

    /**
     * Puts the loaded level into its starting state: props restart, the hero resets, the first
     * visible actors up to maxActive are brought in, the camera is placed near the hero and every
     * script header is cleared. It leaves paused true; run calls resume right after.
     */
    public final void initLevel() {
        needsRedraw = true;
        for (int i = 0; i < props.length; ++i) {
            Sprite sprite = props[i];
            // Visible props restart from their start point; all are reset and animated.
            if (sprite.visible) {
                sprite.restart();
            }
            sprite.reset();
            // let them run
            sprite.startAnimation();
        }
        player.restart();
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].visible) {
                actors[i].restart();
                actors[i].attachToPath(waypoints);
                actors[i].startAnimation();
                // The index moves past each actor brought in; with maxActive 5 and visible actors
                // 0, 2, 3, 5 and 6, the loop stops at 6 and nextActorIndex becomes 7.
                nextActorIndex = i + 1;
                if (++activeActors == maxActive) {
                    break;
                }
            }
        }
        drawLimit = nextActorIndex;
        player.reset();
        player.dx = 0;
        player.dy = 0;
        cameraY = player.y + marginY - 20;
        cameraX = player.x + marginX - 20;

        paused = true;
        for (int i = 0; i < scripts.length; ++i) {
            short[] script = scripts[i];
            // Instruction pointer 0 marks a script as stopped; scripts run only after
            // setScriptData starts them.
            script[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }
    }

    /**
     * Ends the level: nulling thread makes run leave its loop at the next check, then the result
     * menu goes to the canvas. Called when the hero dies after its explosion and by script opcode
     * 7.
     */
    private void showStatus() {
        thread = null;
        // total time in ms
        int cumulativeTime = currentTime - pausedTime;
        // total time in seconds
        int sec = cumulativeTime / 1000;
        boolean game = player.isActive();
        if (game) {
            // finish bonus
            int remaining = timeLimit - sec * timePerUnit;
            if (remaining > 0) {
                score += remaining;
            }
        }
        ScrollMenu menu = new ScrollMenu(canvas.getWidth() - 6, canvas.getHeight() - canvas.topMargin);

        menu.createItem(MenuItem.TYPE_LABEL, levelName + ":");
        // The level number line is left out in continue mode.
        if (!canvas.continueMode) {
            menu.createItem(MenuItem.TYPE_LABEL, GameCanvas.strings[11] + " " + (levelNumber));
        }
        menu.createItem(MenuItem.TYPE_LABEL, (game ? GameCanvas.strings[12] : GameCanvas.strings[13]));
        menu.createItem(MenuItem.TYPE_LABEL, GameCanvas.strings[29] + ": " + (score));
        menu.createItem(MenuItem.TYPE_LABEL, GameCanvas.strings[30] + ": " + (actors.length - remainingActors));
        int seconds = sec % 60;
        // Shown as minutes, seconds and tenths: 83456 ms gives sec 83 and prints 1:23:4.
        menu.createItem(MenuItem.TYPE_LABEL, GameCanvas.strings[16] + ": " + (sec / 60) + ":" + (seconds < 10 ? "0" : "") + seconds + ":" + ((cumulativeTime / 100) % 10));
        menu.layoutItems();
        canvas.levelEnded(menu, game, score, player.hitPoints);
    }

    /**
     * Clears the pause and shifts the start time by the length of the pause; pauseStart 0 means no
     * pause was recorded, as on the first resume in run.
     */
    public final void resume() {
        needsRedraw = true;
        paused = false;
        // just resumed, add to pause time
        if (pauseStart > 0) {
            pausedTime += currentTime - pauseStart;
            pauseStart = 0;
        }
    }

    /**
     * Stops the hero so it does not drift after resume; the pause start time is kept for resume.
     */
    public final void pause() {
        paused = true;
        pauseStart = currentTime;
        if (player != null) {
            player.dx = 0;
            player.dy = 0;
        }
    }

    /**
     * Called from outside the game thread to queue one key for the loop. Keys are dropped while
     * paused, and while input is locked unless a blocking message is shown, so the close key still
     * gets through.
     */
    public final void queueKey(int key) {
        if (paused || (inputLocked && !(messageLines != null && !messageVisible))) {
            return;
        }
        pendingKey = key;
        hasPendingKey = true;
    }

    /**
     * Turns a key into an action code with keyToAction and acts on it only while the hero is
     * active and no explosion runs. Directions add one step of velocity and end braking; codes 6
     * to 9 are the diagonals.
     */
    private void handleKey(int keyCode) {
        final int event = GameCanvas.keyToAction(keyCode);
        if (player.isActive() && !explosion.isRunning()) {
            switch (event) {
                case 1:
                    // left
                    player.addVelocity(-1, 0);
                    braking = false;
                    break;
                case 2:
                    // right
                    player.addVelocity(1, 0);
                    braking = false;
                    break;
                case 3:
                    // up
                    player.addVelocity(0, -1);
                    braking = false;
                    break;
                case 4:
                    // down
                    player.addVelocity(0, 1);
                    braking = false;
                    break;
                case 5:
                    // try to shoot in the facing direction
                    if (player.fire(player.direction) != null) {
                        needsRedraw = true;
                        GMIDlet.playSound(4);
                    }
                    // not enough ammo, select next in- or decrementally
                    if (player.ammo == 0) {
                        switchWeapon(false, false);
                        if (player.ammo == 0) {
                            switchWeapon(true, false);
                        }
                    }
                    break;
                case 6:
                    player.addVelocity(-1, -1);
                    braking = false;
                    break;
                case 7:
                    player.addVelocity(1, -1);
                    braking = false;
                    break;
                case 8:
                    player.addVelocity(-1, 1);
                    braking = false;
                    break;
                case 9:
                    player.addVelocity(1, 1);
                    braking = false;
                    break;

                case 10:
                case 11:
                    // switch ammo
                    switchWeapon(event != 10, true);
                    break;
                case 12:
                    braking = true;
                    break;
            }

        }
    }

    /**
     * Draws nothing while paused. The playfield is redrawn only when there is no message, a full
     * redraw is due or the hero moves; otherwise g stays the screen, the message is drawn straight
     * onto it and the buffer is not copied.
     */
    public final void paint(Graphics g) {
        if (paused) {
            return;
        }
        // Top-left corner of the view in map pixels.
        int screenX = cameraX - (screenWidth >> 1);
        int screenY = cameraY - (screenHeight >> 1);

        Graphics screen = g;


        if (messageLines == null || needsRedraw || player.dx != 0 || player.dy != 0) {
            // Subtracting the current translation sets it to exactly the playfield origin,
            // whatever it was before; the buffer's own graphics start at 0,0, and the copy at the
            // end lands at this origin.
            g.translate(viewOffsetX - g.getTranslateX(), topBar - g.getTranslateY());
            if (buffer != null) {
                g = buffer.getGraphics();
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            // corners and edges first
            level.draw(screenX, screenY);

            // then shots
            g.setClip(0, 0, screenWidth, screenHeight);

            // The view origin is passed negated as an offset that turns map coordinates into
            // screen coordinates.
            for (int i = shots.length - 1; i >= 0; --i) {
                Sprite.paintAll(shots[i], -screenX, -screenY);
            }

            // then non-player actors
            for (int i = drawLimit - 1; i >= 0; --i) {
                Shooter actor = actors[i];
                if (actor != null && actor.visible) {
                    actor.paint(-screenX, -screenY);
                }
            }

            // props
            Sprite.paintAll(props, -screenX, -screenY);

            // player actor
            if (flashTimer % 3 < 1 || !blinking) {
                player.paint(-screenX, -screenY);
            }

            // then explosion and impact
            explosion.paint(-screenX, -screenY);
            impact.paint(-screenX, -screenY);

            // then hit effects, which are above player
            Sprite.paintAll(hitEffects, -screenX, -screenY);
        }

        // this is drawn above all else, so it's not affected by the viewport
        if (messageLines != null) {
            g.setFont(font);
            g.translate(viewOffsetX - g.getTranslateX(), topBar - g.getTranslateY());
            // init scroll position and offset to middle of screen box
            int y = messageScroll + 2;
            int yOff = 5;
            // The box sits at the top unless the hero is in the upper half of the view, where it
            // moves to the bottom so the hero stays visible.
            if ((player.y - screenY) < (screenHeight >> 1)) {
                yOff = screenHeight - 5 - messageBoxHeight;
            }
            y += yOff;
            g.setColor(0x8080ff);
            g.fillRoundRect(10, yOff, screenWidth - 20, messageBoxHeight, 7, 7);

            g.setColor(0xD3D3D3);
            g.drawRoundRect(10, yOff, screenWidth - 20, messageBoxHeight, 7, 7);

            // Clipping to the box keeps scrolled text from spilling outside it.
            g.setClip(0, yOff, screenWidth, messageBoxHeight);

            g.setColor(0xffff00);


            for (int i = 0; i < messageLines.length; ++i, y += g.getFont().getHeight() + 2) {
                g.drawString(messageLines[i % messageLines.length], 20, y, Graphics.LEFT | Graphics.TOP);
            }

        }


        // top status
        if (needsRedraw) {
            // The HUD is drawn in canvas coordinates: the top image centred at 0 and the bottom
            // image just below the playfield.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            GMIDlet.drawImageByIndex(9, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            GMIDlet.drawImageByIndex(4, 0, topBar + screenHeight, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
            // lives
            GMIDlet.drawFrame(5, 3, screenHeight + topBar + 3, 1, 3, 0, player.hitPoints % 3);
            // level
            GMIDlet.drawDigits(3, (player.hitPoints - 1) / 3, 1, 37, 3 + screenHeight + topBar, 1, false);
            // current ammo
            if (player.ammo >= 0) {
                // The count is capped at 9 to fit one digit; a negative count draws nothing.
                GMIDlet.drawDigits(3, player.ammo > 9 ? 9 : player.ammo, 1, 99, 3 + screenHeight + topBar, 1, false);
            }
            // level #
            GMIDlet.drawDigits(7, levelNumber, 1, 78, 7 + screenHeight + topBar, 0, false);
            // selected weapon
            GMIDlet.drawFrame(6, 101, 5 + screenHeight + topBar, 1, 3, 0, player.weapon);
        }
        // g differs from the screen only when the playfield was drawn into the buffer.
        if (g != screen) {
            screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Game thread body: waits for any previous level to release Unit.units, loads, starts play and
     * runs the frame loop until thread changes, then clears the level data.
     */
    public final void run() {
        try {
            canvas.serviceRepaints();
            // wait for units to load
            while (Unit.units != null) {
                Thread.sleep(200);
            }
            try {
                // load the level while still showing the splash screen
                load(levelStream);
                ((byte[]) canvas.progressBar.content)[0] = 100;
                canvas.repaint();
            } finally {
                // closed also when loading fails; the level is then not played
                levelStream.close();
                levelStream = null;
            }
            initLevel();
            resume();
            canvas.repaint();
            // The start time is taken after loading, so loading time is not counted; the resume
            // call above did nothing to pausedTime since no pause was recorded.
            pausedTime = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
            frameCount = 0;
            boolean dumpList = false;
            Thread current = Thread.currentThread();
            while (thread == current) {
                // frameCount is raised after this test, so it first holds on the third pass: the
                // splash list is dropped and the pending script starts.
                if (!dumpList && frameCount > 1) {
                    dumpList = true;
                    // dump everything
                    canvas.setList(null);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    if (pendingEventId >= 0) {
                        setScriptData(pendingEventId, null);
                    }

                }
                long time = System.currentTimeMillis();
                currentTime = (int) (time & 0x7FFFFFFF);
                ++frameCount;
                // A blocking message freezes play: only KEY_NUM5 closes it, other keys are thrown
                // away, and the text scrolls while it is taller than the box.
                if (!paused && messageLines != null && !messageVisible) {

                    if (hasPendingKey) {
                        hasPendingKey = false;
                        // The '5' key on the keypad closes the message.
                        if (pendingKey == Canvas.KEY_NUM5) {
                            messageLines = null;
                            messageScroll = 0;
                            // Skips the frame wait, so play resumes at once.
                            continue;
                        }
                    }

                    if (messageLines.length * (font.getHeight() + 2) > messageBoxHeight) {
                        --messageScroll;
                        // Text wraps round: with 16-pixel lines and 5 lines (80 > 50), the offset
                        // falls from 0 to -78, then jumps to 50 so the text enters again from the
                        // bottom.
                        if (messageScroll == -(font.getHeight() + 2) * messageLines.length + 2) {
                            messageScroll = messageBoxHeight;
                        }
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                    // Each frame is padded to 80 ms, about 12 frames per second; a slow frame is
                    // not padded.
                    long remaining = time + 80L - System.currentTimeMillis();
                    if (remaining > 0) {
                        synchronized (this) {
                            wait(remaining);
                        }
                    }
                    continue;
                }
                // A key queued before a pause is still handled.
                if (hasPendingKey) {
                    handleKey(pendingKey);
                    hasPendingKey = false;
                }
                if (!paused) {
                    // run all scripts except during messages
                    if (messageLines == null || messageVisible) {
                        for (int i = 0; i < scripts.length; ++i) {
                            runScript(i);
                        }
                    }

                    // update hit effects and remove dead particles
                    for (int i = hitEffects.length - 1; i >= 0; --i) {
                        final Sprite effect = hitEffects[i];
                        if (effect.visible) {
                            effect.update();
                            // userData on a hit effect marks an actor killed by a bullet whose
                            // removal waits until its effect animation ends.
                            if (!effect.visible && effect.userData != null) {
                                finishActor((Shooter) effect.userData);
                                effect.userData = null;
                            }
                        }
                    }

                    // While braking the hero slows by one step in each direction on 4 of every 8
                    // frames until it stops.
                    if (braking && (frameCount & 0x4) == 0) {
                        if (player.dx > 0) {
                            --player.dx;
                        } else if (player.dx < 0) {
                            ++player.dx;
                        }
                        if (player.dy > 0) {
                            --player.dy;
                        } else if (player.dy < 0) {
                            ++player.dy;
                        }
                    }

                    // update hero sprite
                    if (player.visible) {
                        // check hero invulnerability countdown
                        if (flashTimer > 0 && --flashTimer == 0) {
                            if (blinking) {
                                blinking = false;
                            }
                        }

                        // The hero animates only while moving.
                        if (player.dx == 0 && player.dy == 0) {
                            player.stopAnimation();
                        } else if (!player.isRunning()) {
                            player.startAnimation();
                        }
                        // update hero's sprite
                        prevX = player.x;
                        prevY = player.y;
                        player.update();
                        // collide the hero with the map
                        int hit = level.sweepActor(player, false);
                        if ((hit & 2) > 0) {
                            // While invulnerable, a damaging tile only blocks like a wall.
                            if (flashTimer == 0) {
                                resetPending = true;
                                loseHealth(1);
                            } else {
                                player.x = prevX;
                                player.y = prevY;
                                player.dx = 0;
                                player.dy = 0;
                            }
                        } else if ((hit & 1) > 0) {
                            player.x = prevX;
                            player.y = prevY;
                            player.dx = 0;
                            player.dy = 0;
                        }
                        // The hero is kept inside the map by half its frame size on each side and
                        // stops on touching an edge.
                        int halfWidth = player.frameWidth >> 1;
                        if (player.x < halfWidth) {
                            player.x = halfWidth;
                            player.dx = 0;
                            player.dy = 0;
                        }
                        int boundX = level.pixelWidth - halfWidth;
                        if (player.x > boundX) {
                            player.x = boundX;
                            player.dx = 0;
                            player.dy = 0;
                        }
                        int halfHeight = player.frameHeight >> 1;
                        if (player.y < halfHeight) {
                            player.y = halfHeight;
                            player.dx = 0;
                            player.dy = 0;
                        }
                        int boundY = level.pixelHeight - halfHeight;
                        if (player.y > boundY) {
                            player.y = boundY;
                            player.dx = 0;
                            player.dy = 0;
                            // Falling out of the bottom costs the rest of the current life, e.g.
                            // 7 hit points lose 1 to reach 6; a multiple of 3 loses a full 3.
                            int remaining = player.hitPoints % 3;
                            loseHealth(remaining == 0 ? 3 : remaining);
                        }
                        // update camera
                        if (cameraFollow) {
                            // The camera leads the hero by marginX in the direction
                            // computeDirection reports, with 1 taking the positive side.
                            targetX = player.x + ((player.computeDirection() == 1) ? marginX : -marginX);
                        }
                        // The camera moves scrollStep pixels per frame and snaps once closer than
                        // a step: with step 3 a distance of 10 goes 7, 4, 1, then 0.
                        int dist = targetX - cameraX;

                        if (dist != 0) {
                            if (Math.abs(dist) < scrollStep) {
                                cameraX = targetX;
                            } else if (dist > 0) {
                                cameraX += scrollStep;
                            } else {
                                cameraX -= scrollStep;
                            }

                            // Limits apply only when the camera moved this frame.
                            if (cameraX < minCameraX) {
                                cameraX = minCameraX;
                            } else if (cameraX > maxCameraX) {
                                cameraX = maxCameraX;
                            }
                        }

                        if (cameraFollow) {
                            targetY = player.y;
                        }
                        dist = targetY - cameraY;
                        if (dist != 0) {
                            if (Math.abs(dist) < scrollStep) {
                                cameraY = targetY;
                            } else if (dist > 0) {
                                cameraY += scrollStep;
                            } else {
                                cameraY -= scrollStep;
                            }

                            if (cameraY < minCameraY) {
                                cameraY = minCameraY;
                            } else if (cameraY > maxCameraY) {
                                cameraY = maxCameraY;
                            }
                        }
                    }


                    // update main sprites
                    for (int i = shots.length - 1; i >= 0; --i) {
                        // Bullets are updated against the tile map; props without one.
                        Sprite.updateAll(shots[i], level);
                    }
                    impact.update();
                    Sprite.updateAll(props, null);

                    for (int i = drawLimit - 1; i >= 0; --i) {
                        Shooter actor = actors[i];
                        if (actor.visible) {
                            actor.update();
                        }
                    }



                    // A script or hero death may have called showStatus this frame, so the loop
                    // ends before repainting.
                    if (thread != current) {
                        break;
                    }

                    level.scrollTo(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));

                    if (needsRedraw) {
                        canvas.repaint();
                    } else {
                        // Without a full redraw only the playfield area is repainted.
                        canvas.repaint(0, topBar, screenWidth, screenHeight);
                    }
                    canvas.serviceRepaints();
                    // check collisions between hero and every visible opponent
                    if (player.visible) {
                        for (int i = drawLimit - 1; i >= 0; --i) {
                            Shooter actor = actors[i];
                            // Touching an actor costs the hero health unless blinking and takes
                            // one of the actor's hit points on each frame they overlap.
                            if (actor.visible && actor.collidesWith(player)) {
                                if (flashTimer == 0) {
                                    loseHealth(1);
                                }
                                // Touching an actor costs the hero health unless blinking and
                                // takes one of the actor's hit points each frame they overlap.
                                score += actor.scoreValue;
                                needsRedraw = true;
                                --actor.hitPoints;
                                if (!actor.isActive()) {
                                    // collided, remove opponent
                                    actor.setVisible(false);
                                    finishActor(actor);
                                }
                            }
                        }
                    }

                    // bullets hit the hero only when not invulnerable
                    if (flashTimer == 0) {
                        for (int i = shots.length - 1; i >= 0; --i) {
                            // Pool i goes with hit effect i, so each weapon shows its own effect.
                            checkCollisions(shots[i], player, hitEffects[i]);
                        }
                    }
                    for (int i = drawLimit - 1; i >= 0; --i) {
                        if (actors[i] != null && actors[i].visible) {
                            for (int j = shots.length - 1; j >= 0; --j) {
                                // checkCollisions counts only the hero's bullets against actors,
                                // so actors do not hit each other.
                                checkCollisions(shots[j], actors[i], hitEffects[j]);
                            }
                        }
                    }

                    // With the hero hidden, the explosion plays out; then the level ends if the
                    // hero has no health left, or the hero comes back blinking for 15 frames.
                    if (!player.visible) {
                        explosion.update();
                        if (!explosion.isRunning()) {
                            // game over
                            if (!player.isActive()) {
                                player.setVisible(false);
                                showStatus();
                            } else {
                                // resume game
                                needsRedraw = true;

                                blinking = true;
                                flashTimer = 15;

                                // A lost life or map damage sends the hero to the start point;
                                // otherwise it returns to its previous position.
                                if (player.hitPoints % 3 == 0 || resetPending) {
                                    player.x = level.respawnX;
                                    // Reverses the offset applied to respawnY at load, giving back
                                    // the hero's starting y.
                                    player.y = level.respawnY - player.getBoundBottom() - 24;
                                    resetPending = false;
                                } else {
                                    player.x = prevX;
                                    player.y = prevY;
                                }

                                player.setVisible(true);
                                needsRedraw = true;
                            }
                        }
                    }
                }
                // Same 80 ms pacing as in the message branch.
                long remaining = time + 80L - System.currentTimeMillis();
                if (remaining > 0) {
                    synchronized (this) {
                        wait(remaining);
                    }
                }
            }
        } catch (Exception e) {
            // a level that fails to load, or a fault in play, ends the game here
            e.printStackTrace();
        }
        // Runs after the loop ends or a fault; clearing Unit.units lets the next level's run go
        // on.
        player = null;
        actors = null;
        shots = null;
        Shooter.spriteTemplates = null;
        waypoints = null;
        scripts = null;
        scriptData = null;
        Unit.units = null;
    }

    /**
     * Stops the hero and takes damage from its hit points, never below 0. A multiple of 3
     * afterwards ends the life with an explosion, e.g. 5 minus 2 is 3; otherwise, as with 5 minus
     * 1 is 4, the hero blinks for 15 frames and steps back.
     */
    private void loseHealth(int damage) {
        GMIDlet.pulse(100);
        player.dx = 0;
        player.dy = 0;


        // hitPoints are the hero's health: every 3 points make one life, so a multiple of 3 after
        // damage means a life was lost.
        if (player.hitPoints > 0) {
            player.hitPoints -= damage;
            if (player.hitPoints < 0) {
                player.hitPoints = 0;
            }
        }

        // The hero's last bullet is removed on any damage.
        if (player.lastShot != null) {
            player.lastShot.setVisible(false);
            player.lastShot.stop();
        }
        if (player.hitPoints % 3 == 0) {
            // explode at the hero's position
            player.setVisible(false);
            explosion.setVisible(true);
            explosion.reset();
            explosion.startAnimation();
            explosion.x = player.x;
            explosion.y = player.y;
            explosion.dx = 0;
            explosion.dy = 0;
            explosion.restart();
            GMIDlet.playSound(5);
        } else {

            blinking = true;
            flashTimer = 15;

            player.x = prevX;
            player.y = prevY;
            GMIDlet.playSound(5);
            needsRedraw = true;

        }
    }

    /**
     * Removes a dead actor from the count and, while others remain, frees its slot and brings in
     * the next visible, active actor after nextActorIndex, extending drawLimit to cover it.
     */
    private void finishActor(Shooter actor) {
        actor.stop();
        --remainingActors;
        // make room for the next actor
        if (remainingActors != 0 && --activeActors < maxActive) {
            Shooter next;
            do {
                // already reached the end of the list
                if (nextActorIndex >= actors.length) {
                    return;
                }
                next = actors[nextActorIndex];
                ++nextActorIndex;
            } while (!next.visible || !next.isActive());
            next.restart();
            next.attachToPath(waypoints);
            ++activeActors;
            if (drawLimit < nextActorIndex) {
                drawLimit = nextActorIndex;
            }
        }
    }

    /**
     * Tests one bullet pool against one shooter and returns whether any bullet hit. Damage is
     * applied once per call even if several bullets overlap, but every overlapping bullet is
     * removed.
     */
    private boolean checkCollisions(Sprite[] targets, Shooter shooter, Sprite hitEffect) {
        if (!shooter.visible) {
            return false;
        }
        boolean collided = false;
        for (int i = targets.length - 1; i >= 0; --i) {
            Sprite target = targets[i];
            // only visible bullets count, a shooter never hits itself
            // and only hits between the hero and the others are considered
            if (target.visible && target.userData != shooter && (target.userData == player || shooter == player) && target.collidesWith(shooter)) {
                if (!collided) {
                    collided = true;
                    if (shooter == player) {
                        loseHealth(target.hitPoints);
                    } else {
                        if (shooter.hitPoints > 0) {
                            shooter.hitPoints -= target.hitPoints;
                            if (shooter.hitPoints < 0) {
                                shooter.hitPoints = 0;
                            }
                            if (!shooter.isActive()) {
                                shooter.setVisible(false);
                                if (hitEffect != null) {
                                    // Finishing is postponed until the hit effect ends, handled
                                    // in the hit effect update loop.
                                    hitEffect.userData = shooter;
                                } else {
                                    finishActor(shooter);
                                }
                            }
                        }
                        // Score is added for every hit, not only for a kill.
                        score += shooter.scoreValue;
                        needsRedraw = true;
                        GMIDlet.pulse(100);
                        GMIDlet.playSound(6);
                        // The hit effect plays where the shooter was hit.
                        alignTo(hitEffect, shooter);
                    }
                }
                target.setVisible(false);
                target.stop();
            }
        }
        return collided;
    }

    /**
     * Shows dest stopped at source's position with its animation started over; a null dest does
     * nothing.
     */
    public static final void alignTo(Sprite dest, Sprite source) {
        if (dest != null) {
            dest.setVisible(true);
            dest.reset();
            dest.startAnimation();
            dest.x = source.x;
            dest.y = source.y;
            dest.dx = 0;
            dest.dy = 0;
            dest.restart();
        }
    }

    /**
     * Looks for a weapon with ammo above or below the current one. With skipEmpty the search wraps
     * round once, and a second wrap returns, so it ends even when all are empty: with 3 weapons,
     * ammo 5,0,0 and weapon 1 selected, searching up tries 2, wraps to 0 and selects it.
     */
    private void switchWeapon(boolean incremental, boolean skipEmpty) {
        int selection;
        selection = player.weapon;
        if (incremental) {
            do {
                ++selection;
                // Without skipEmpty the upward search stops at the last weapon instead of wrapping.
                if (selection >= shots.length && !skipEmpty) {
                    return;
                }
                // wrap around once
                if (selection == shots.length) {
                    selection = 0;
                    skipEmpty = false;
                }
            } while (ammoCounts[selection] == 0);
            selectWeapon(selection);
            needsRedraw = true;
            return;
        }
        // With skipEmpty the search continues past -1 and wraps to the last weapon once.
        while (--selection >= 0 || skipEmpty) {
            // wrap around once
            if (selection == -1) {
                selection = shots.length - 1;
                skipEmpty = false;
            }
            if (ammoCounts[selection] != 0) {
                selectWeapon(selection);
                needsRedraw = true;
                break;
            }
        }
    }

    /**
     * Stores the hero's current ammo under its old weapon, then loads the new weapon's ammo and
     * reload time.
     */
    private void selectWeapon(int weapon) {
        // Saves the current ammo under the old selection before switching, so each weapon keeps
        // its own count.
        ammoCounts[player.weapon] = player.ammo;
        player.weapon = (short) weapon;
        player.ammo = ammoCounts[weapon];
        player.reloadMs = reloadTimes[weapon];

        // reset shooting time
        player.lastFireTime = currentTime;
    }

    /**
     * Places a dormant actor at the given map position and starts it; does nothing if the actor is
     * out of health or already playing. Called by script opcode 5; unlike finishActor it ignores
     * maxActive.
     */
    public final void activateActor(int actorId, int x, int y) {
        Shooter actor = actors[actorId];
        if (actor.isActive() && !actor.isPlaying()) {
            actor.startX = (short) x;
            actor.startY = (short) y;
            actor.setVisible(true);
            actor.restart();
            actor.attachToPath(waypoints);
            actor.startAnimation();
            activeActors++;
            if (drawLimit <= actorId) {
                drawLimit = actorId + 1;
            }
        }
    }

    /**
     * run sees the change at its next check and ends after clearing the level data.
     */
    public final void stop() {
        thread = null;
    }

    /**
     * Each call starts a new thread; run then waits for the previous one to release Unit.units.
     */
    public final void start(DataInputStream levelFile, String levelName, int levelNum) {
        this.levelStream = levelFile;
        this.levelName = levelName;
        this.levelNumber = levelNum;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Starts script id if it is not running: stores its data, points it at the first opcode with
     * run count 0 and wait 0, so it executes on the next runScript call. A call for a running
     * script is ignored, data included.
     */
    public static void setScriptData(int id, Object data) {
        if (!hasScript(scripts[id])) {
            scriptData[id] = data;
            scripts[id][0] = 4;
            scripts[id][2] = 0;
            scripts[id][1] = 0;
        }
    }

    /**
     * A script runs while its instruction pointer is above 0.
     */
    public static boolean hasScript(short[] script) {
        return script != null && script[0] > 0;
    }

    /**
     * Each call counts the wait down, and an instruction runs only when it passes below 0: a wait
     * of 2 runs on the third frame, and a wait of 0 lets the next instruction run in the same
     * call.
     */
    public final void runScript(int i) {
        short[] script = scripts[i];
        if (script == null || script[0] <= 0) {
            return;
        }
        while (--script[1] == -1) {
            // A non-blocking message closes as soon as its script moves on.
            if (messageVisible) {
                messageLines = null;
                messageVisible = false;
            }

            // At the end the run counter goes up; with a run limit the script stops, else it
            // restarts at index 4 with wait 0 so it goes on next frame.
            if (script[0] == script.length) {
                ++script[2];
                // A limit of 2 restarts after the first run and stops after the second; a limit of
                // 0 repeats forever.
                if (script[2] >= script[3] && script[3] > 0) {
                    script[0] = 0;
                } else {
                    script[0] = 4;
                    script[1] = 0;
                }
                return;
            }

            short op = script[script[0]++];
            // how long to wait
            script[1] = script[script[0]++];

            // Every instruction resets the scroll step, so a scripted step lasts until the next
            // instruction of any script.
            scrollStep = 3;
            switch (op) {
                case 0:
                    // scroll to
                    if (GMIDlet.isFlag(16)) {
                        cameraFollow = false;
                        targetX = script[script[0]++];
                        targetY = script[script[0]++];
                        scrollStep = script[script[0]++];
                        if (scrollStep <= 0) {
                            // A step of 0 or less makes the camera jump to the target in one
                            // frame.
                            scrollStep = Integer.MAX_VALUE;
                        }
                    } else {
                        script[0] += 3;
                        script[1] = 1;
                    }

                    break;

                case 1:
                    // release camera
                    cameraFollow = true;
                    if (GMIDlet.isFlag(16)) {
                        scrollStep = script[script[0]++];
                        if (scrollStep <= 0) {
                            scrollStep = Integer.MAX_VALUE;
                        }

                    } else {
                        ++script[0];
                        script[1] = 1;
                    }
                    break;

                case 2:
                    // lock keys
                    inputLocked = true;
                    break;

                case 3:
                    // unlock keys
                    inputLocked = false;
                    break;

                case 4:
                    // start script
                    setScriptData(script[script[0]++], null);
                    break;

                case 5:
                    // activate droid
                    activateActor(script[script[0]++], script[script[0]++], script[script[0]++]);
                    break;

                case 6:
                    if (GMIDlet.isFlag(16)) {
                        // create message
                        messageLines = ScrollMenu.wrapText(canvas.messages[script[script[0]++]], screenWidth - 40, font);
                        // 1 shows the message while play goes on, 0 blocks play; other values
                        // leave the mode unchanged.
                        switch (script[script[0]++]) {
                            case 0:
                                messageVisible = false;
                                break;

                            case 1:
                                messageVisible = true;
                                break;
                        }
                    } else {
                        script[0] += 2;
                        script[1] = 1;
                    }

                    break;

                case 7:
                    // level complete
                    showStatus();
                    break;

                case 8:
                    // create_wall
                    level.setTile(script[script[0]++], script[script[0]++], (byte) (3 + (script[script[0]++])));
                    break;

                case 9:
                    // remove wall
                    level.setTile(((short[]) scriptData[i])[0], ((short[]) scriptData[i])[1], (byte) (3 + (script[script[0]++])));
                    break;

                case 10:
                    // move hero
                    short dx = script[script[0]++];
                    short dy = script[script[0]++];
                    // A zero vector brakes the hero to a stop instead.
                    if (dx == 0 && dy == 0) {
                        braking = true;
                        break;
                    }
                    player.setVelocity(dx, dy);
                    break;

                case 11:
                    // increase hit points
                    player.hitPoints += script[script[0]++];
                    needsRedraw = true;
                    GMIDlet.playSound(9);
                    GMIDlet.pulse(100);
                    break;

                case 12: {
                    // replenish ammo
                    int weapon = script[script[0]++];
                    int amount = script[script[0]++];
                    ammoCounts[weapon] += amount;
                    // current
                    if (weapon == player.weapon) {
                        player.ammo += amount;
                        needsRedraw = true;
                    }
                    // If the hero had no ammo, the refilled weapon is selected at once.
                    if (player.ammo == 0) {
                        selectWeapon(weapon);
                        needsRedraw = true;
                    }
                    GMIDlet.playSound(8);
                    GMIDlet.pulse(100);
                    break; }

                case 13: {
                    // award bonus
                    int amount = script[script[0]++];
                    score += amount;
                    GMIDlet.playSound(10);
                    GMIDlet.pulse(100);
                    break; }

                case 14: {
                    //fill rectangle with tiles
                    int startX = script[script[0]++];
                    int startY = script[script[0]++];
                    int endX = script[script[0]++];
                    int endY = script[script[0]++];
                    // Bounds are inclusive and one tile operand is read per cell, row by row:
                    // (2,3) to (4,4) reads 6 operands.
                    for (int y = startY; y <= endY; ++y) {
                        for (int x = startX; x <= endX; ++x) {
                            level.setTile(x, y, (byte) (3 + (script[script[0]++])));
                        }
                    }
                    break; }

                case 15:
                    // remove prop
                    Sprite prop = props[script[script[0]++]];
                    if (prop != null) {
                        prop.setVisible(false);
                        prop.stop();
                    }
                    break;
            }
        }
    }
}
