/*
 * A game object with a position, a velocity, strip-image animation, an optional particle effect
 * and an optional movement script. Image and frame data come from templates: allocateTemplates and
 * then loadTemplate once per template read the frame tables, and applyTemplate (called from
 * readAttributes or the copy constructor) shares those arrays with an instance. Each tick,
 * updateAll hides sprites that leave the static region or touch the tile map and calls update on
 * the rest; update runs the script, then the animation or particles, then moves. paintAll draws
 * each sprite, and paint picks the image from the sequence and the facing direction, then clips
 * one cell of a vertical strip. reset needs a template applied first, and a sprite only updates
 * and draws after restart.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    // triples of (age, offsetX, offsetY); age 0 marks a free slot
    private byte[] particles;
    /**
     * Number of live particle slots, never above particles.length / 3.
     */
    private int particleCount;
    /**
     * Counts down once per running tick; a new burst spawns when it reaches zero.
     */
    private int particleTimer;
    /**
     * The spawn delay is spawnDelayBase plus a value from 0 to spawnDelayRange - 1, so the
     * defaults give 1 to 5 ticks.
     */
    public int spawnDelayBase = 1;
    public int spawnDelayRange = 5;
    /**
     * Offsets come from nextInt() % particleSpread, so 10 gives -9 to 9 on each axis.
     */
    public int particleSpread = 10;
    /**
     * Compared against frameTicks, which rises every other tick, so 15 ends the effect after about
     * 30 updates.
     */
    public int particleLifetime = 15;
    public Random random;
    // triples of (tick, dx, dy)
    public byte[] script;
    /**
     * Byte offset of the next script entry, always a multiple of 3; -1 once the loop limit is used
     * up, which stops the script.
     */
    public int scriptIndex;
    /**
     * Counts from the start of each loop pass and is not reset between entries, so entry ticks are
     * absolute within a pass and must rise from entry to entry.
     */
    public int scriptTick;
    public int loopCount;
    /**
     * Zero or less loops the script for ever.
     */
    public int loopLimit;
    /**
     * With bit 1 set, entries add to the velocity; otherwise they replace it.
     */
    public int scriptFlags;
    /**
     * Sequence index into frameTable and into the image groups.
     */
    public int frame;
    public int hitMask;
    /**
     * 0 up, 1 right, 2 down, 3 left, as derived from velocity in computeDirection.
     */
    public int direction;
    /**
     * Zero or more overrides computeDirection in paint; reset sets it back to -1.
     */
    public int forcedDirection = -1;
    // 7 bytes per frame: bounds left, top, right, bottom, anchor x, anchor y, frame count
    private byte[] frameTable;
    /**
     * 1, 2 or 4; paint uses it as the number of images per sequence, so it must match the image
     * count the frame table was loaded with.
     */
    public int animationType;
    private int sequenceCount;
    /**
     * For type 2, selects the up and down images by dy instead of the left and right images by dx.
     */
    public boolean twoDirectional;
    public int x;
    public int y;
    /**
     * Size of one animation cell: the image width, and the image height divided by the sequence's
     * frame count.
     */
    public int frameWidth;
    public int frameHeight;
    public int dx;
    public int dy;
    public int initialDx = 2;
    public int initialDy = 2;
    public int maxSpeed = 2;
    /**
     * Above zero, the sprite is hidden and stopped once age passes it.
     */
    public int timeLimit = -1;
    /**
     * Ticks since restart; its parity makes animation advance every second update.
     */
    public int age = 0;
    public boolean visible = true;
    public Object userData;
    private Image[] frames;
    private Image currentFrame;
    /**
     * Position that reset moves the sprite back to.
     */
    public short startX;
    public short startY;
    /**
     * Passes of the animation before it ends; zero or less repeats it for ever.
     */
    public int repeatLimit = 1;
    /**
     * Bits applied when the animation ends: 1 rewinds to cell 0, 2 hides, 4 stops, 8 flips
     * reversed, 16 returns to sequence 0.
     */
    public byte endActions;
    /**
     * Cell index within the current vertical strip.
     */
    private int frameTicks;
    private int repeatCount;
    private boolean running;
    public boolean reversed;
    public int scoreValue = 100;
    public byte hitPoints = 1;
    /**
     * paint clips to 0..screenWidth and 0..screenHeight, so both must be set before drawing or
     * nothing shows.
     */
    public static int screenWidth;
    public static int screenHeight;
    public boolean playing = false;
    public int spawnTick;
    private int templateIndex;
    /**
     * updateAll hides sprites on or past these bounds; there is no right or bottom limit by
     * default, but a sprite at x or y of 0 or less is culled.
     */
    public static int regionLeft, regionTop, regionRight = Integer.MAX_VALUE, regionBottom = Integer.MAX_VALUE;
    public static Sprite[] templates;
    private static int templateLoadIndex;

    public Sprite() {
        // Seeded with the clock, so sprites built in the same millisecond draw the same random
        // sequence.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Copies the template and the motion and scoring settings. A particle pool of the same size
     * starts empty, so no live particles carry over; the script, frame and userData are not
     * copied.
     */
    public Sprite(Sprite t) {
        this();
        templateIndex = t.templateIndex;
        applyTemplate(templateIndex);
        hitPoints = t.hitPoints;
        y = t.y;
        x = t.x;
        dx = t.dx;
        dy = t.dy;
        startX = t.startX;
        startY = t.startY;
        initialDx = t.initialDx;
        initialDy = t.initialDy;
        maxSpeed = t.maxSpeed;
        scoreValue = t.scoreValue;
        timeLimit = t.timeLimit;
        repeatLimit = t.repeatLimit;
        endActions = t.endActions;
        if( t.particles != null ) {
            particles = new byte[t.particles.length];
            particleSpread = t.particleSpread;
            spawnDelayBase = t.spawnDelayBase;
            spawnDelayRange = t.spawnDelayRange;
            particleLifetime = t.particleLifetime;
        }
    }

    public void readAttributes(DataInputStream in) throws IOException {
        // The template comes first so the attribute values read next override its defaults, such
        // as visibility.
        templateIndex = in.readByte();
        applyTemplate(templateIndex);
        short size = in.readShort();
        // Reads a short count of pairs, each a key byte followed by a value whose size depends on
        // the key.
        while( --size >= 0 ) {
            switch( in.readByte() ) {
                case 1:
                    startX = in.readShort();
                    break;
                case 2:
                    startY = in.readShort();
                    break;
                case 3:
                    initialDx = in.readByte();
                    break;
                case 4:
                    initialDy = in.readByte();
                    break;
                case 5:
                    setVisible(in.readBoolean());
                    break;
                case 0:
                    timeLimit = in.readShort();
                    break;
                case 8:
                    maxSpeed = in.readByte();
                    break;
                case 11:
                    // Pool size in particles; each particle takes 3 bytes.
                    particles = new byte[3 * in.readByte()];
                    break;
                case 12:
                    particleLifetime = in.readByte();
                    break;
                case 13:
                    particleSpread = in.readByte();
                    break;
                case 14:
                    spawnDelayBase = in.readByte();
                    break;
                case 15:
                    // The stored byte is the upper bound of the spawn delay, so base 2 and stored
                    // 6 give a range of 4; a bound at the base gives a range of 1, the base alone.
                    spawnDelayRange = Math.max(1, in.readByte() - spawnDelayBase);
                    break;
                case 9:
                    // The byte stores hundreds, so 5 gives 500.
                    scoreValue = in.readByte() * 100;
                    break;
            }
        }
        // Raised so the initial velocity is never cut back later by setVelocity: maxSpeed 2 with
        // initialDx 4 becomes 4.
        maxSpeed = Math.max(maxSpeed, Math.max(initialDx, initialDy));
    }

    public final void readFrameTable(DataInputStream in) throws IOException {
        // Reads the type, the direction byte for type 2 only, the sequence count, the end-sequence
        // count and the images per sequence; then, for each sequence, 7 table bytes followed by
        // its images.
        animationType = in.readByte();
        if( animationType == 2 ) {
            twoDirectional = in.readBoolean();
        }
        sequenceCount = in.readByte();
        byte endSeqs = in.readByte();
        byte seqImgs = in.readByte();
        // Images are stored per sequence, seqImgs for each sequence, end sequences included.
        frames = new Image[seqImgs * (sequenceCount + endSeqs)];
        frameTable = new byte[7 * (sequenceCount + endSeqs)];
        int offset = 0;
        for( int seq = 0; seq < sequenceCount + endSeqs; seq++ ) {
            in.readFully(frameTable, offset, 7);
            offset += 7;
            for( int img = 0; img < seqImgs; img++ ) {
                // A slot of -1 keeps these images out of the shared image table.
                frames[seq * seqImgs + img] = GMIDlet.readImage(in, -1);
            }
        }
    }

    /**
     * Resets the script, the spawn tick and age, and starts playing; position and animation state
     * are left as they are.
     */
    public final void restart() {
        spawnTick = 0;
        playing = true;
        scriptIndex = 0;
        scriptTick = 0;
        age = 0;
    }

    /**
     * Makes the same resets as restart.
     */
    public final void restartFrom( int i ) {
        spawnTick = 0;
        playing = true;
        scriptIndex = 0;
        scriptTick = 0;
        age = 0;
    }

    public final void stop() {
        playing = false;
    }

    public final boolean collidesWith(Sprite t) {
        // Boxes run from x - left to x + right and from y - top to y + bottom, using each sprite's
        // current sequence bounds. Touching edges count as a hit: right edge 15 against left edge
        // 15 collides.
        if( x + getBoundRight() >= t.x - t.getBoundLeft() && x - getBoundLeft() <= t.x + t.getBoundRight() && y + getBoundBottom() >= t.y - t.getBoundTop() && y - getBoundTop() <= t.y + t.getBoundBottom() ) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only when the sprite is not playing or is hidden; off-screen sprites still
     * return true.
     */
    public final boolean paint(int offsetX, int offsetY) {
        if( !playing || !visible ) {
            return false;
        }
        Graphics g = GMIDlet.graphics;
        int px = offsetX + x;
        int py = offsetY + y;
        // Particle mode draws every live particle at its own offset, showing the cell given by its
        // age: age n shows cell n - 1. currentFrame must already be set by reset or an earlier
        // paint.
        if( particles != null ) {
            px -= getAnchorX();
            py -= getAnchorY();
            for( int i = 0; i < particles.length; i += 3 ) {
                if( particles[i] > 0 ) {
                    int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
                    g.setClip(px + particles[i + 1], py + particles[i + 2], frameWidth, frameHeight);
                    g.drawImage(currentFrame, px + particles[i + 1], py + particles[i + 2] - (particles[i] - 1) * frameHeight, Graphics.TOP | Graphics.LEFT);
                    g.setClip(clipX, clipY,
                    clipW, clipH);
                }
            }
            return true;
        }
        int work = frameTicks;
        if( reversed ) {
            // Reversed counts from the last cell: with 4 cells, frameTicks 1 shows cell 2.
            work = getFrameCount() - frameTicks - 1;
        }
        if( forcedDirection < 0 ) {
            direction = computeDirection();
        } else {
            direction = forcedDirection;
        }
        // Type 4 adds the direction, type 1 adds 0, and type 2 adds 1 for down or left and 0 for
        // up or right.
        int idx = frame * animationType;
        if( animationType != 2 ) {
            idx += direction;
        } else {
            if( direction == 2 || direction == 3 ) {
                idx += 1;
            }
        }
        if( currentFrame != frames[idx] ) {
            // Entering a single-cell sequence stops the animation.
            if( getFrameCount() < 2 ) {
                stopAnimation();
            }
            currentFrame = frames[idx];
            frameWidth = currentFrame.getWidth();
            frameHeight = currentFrame.getHeight() / getFrameCount();
        }
        // Facing right mirrors the anchor horizontally and facing down mirrors it vertically:
        // width 16 with anchor x 4 facing right shifts px by 12.
        if( direction == 3 ) {
            px -= getAnchorX();
            py -= getAnchorY();
        } else if( direction == 1 ) {
            px -= frameWidth - getAnchorX();
            py -= getAnchorY();
        } else if( direction == 0 ) {
            px -= getAnchorX();
            py -= getAnchorY();
        } else if( direction == 2 ) {
            px -= getAnchorX();
            py -= frameHeight - getAnchorY();
        }
        // The clip is the cell intersected with the screen; a cell wholly off-screen draws
        // nothing.
        int clipL = Math.max(px, 0);
        int clipR = Math.min(px + frameWidth, screenWidth);
        int clipT = Math.max(py, 0);
        int clipB = Math.min(py + frameHeight, screenHeight);
        if((clipR <= clipL) || (clipB <= clipT)) {
            return true;
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(clipL, clipT, clipR - clipL, clipB - clipT);
        g.drawImage(currentFrame, px, py - frameHeight * work, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
        return true;
    }

    /**
     * Keeps the previous direction when there is no motion on the axis that matters; types other
     * than 1, 2 and 4 always keep it.
     */
    public final int computeDirection() {
        int work = direction;
        if( animationType == 1 ) {
            work = 0;
        } else if( animationType == 2 ) {
            if( twoDirectional ) {
                if( dy != 0 ) {
                    work = dy < 0 ? 0 : 2;
                }
            } else if( dx != 0 ) {
                work = dx < 0 ? 3 : 1;
            } else if( work != 1 && work != 3 ) {
                work = 3;
            }
        } else if( animationType == 4 ) {
            // Ties go vertical: dx 2 with dy -2 faces up.
            if( Math.abs(dy) >= Math.abs(dx) ) {
                if( dy != 0 ) {
                    work = dy < 0 ? 0 : 2;
                }
            } else if( dx != 0 ) {
                work = dx < 0 ? 3 : 1;
            }
        }
        return work;
    }

    public void update() {
        if( !playing ) {
            return;
        }
        // Order per tick: script, then animation or particles, then movement, then the time limit.
        if( script != null && (scriptIndex >= 0 && scriptIndex < script.length) ) {
            if( ++scriptTick == script[scriptIndex] ) {
                if( (scriptFlags & 1) > 0 ) {
                    dx += script[scriptIndex + 1];
                    dy += script[scriptIndex + 2];
                } else {
                    dx = script[scriptIndex + 1];
                    dy = script[scriptIndex + 2];
                }
                scriptIndex += 3;
                if( scriptIndex == script.length ) {
                    // With loopLimit 2 the script runs twice, then scriptIndex becomes -1; with 0
                    // it restarts for ever.
                    if( ++loopCount >= loopLimit && loopLimit > 0 ) {
                        scriptIndex = -1;
                    } else {
                        scriptIndex = 0;
                        scriptTick = 0;
                    }
                }
            }
        }
        if( running ) {
            if( particles != null ) {
                // A burst only spawns when the timer runs out and the pool has a free slot.
                if( --particleTimer <= 0 && particleCount < particles.length / 3 ) {
                    particleTimer = spawnDelayBase + Math.abs(random.nextInt() % spawnDelayRange);
                    int particleState = particles.length / 3;
                    // One to half the pool is spawned at once; a pool of 1 spawns its one slot.
                    int toSpawn = 1 + Math.abs(random.nextInt()) % Math.min(particleState - particleCount, Math.max(1, particleState >> 1));
                    for( int i = 0; i < particles.length; i += 3 ) {
                        if( particles[i] == 0 ) {
                            particles[i] = 1;
                            particles[i + 1] = (byte) (random.nextInt() % particleSpread);
                            particles[i + 2] = (byte) (random.nextInt() % particleSpread);
                            particleCount++;
                            if( --toSpawn == 0 ) {
                                break;
                            }
                        }
                    }
                }
                for( int i = 0; i < particles.length; i += 3 ) {
                    if( particles[i] > 0 ) {
                        // A particle ages every second tick and is freed once its age passes the
                        // frame count, so each cell shows for two ticks.
                        if( (age & 1) == 0 ) {
                            particles[i]++;
                        }
                        if( particles[i] > getFrameCount() ) {
                            particles[i] = 0;
                            particleCount--;
                        }
                    }
                }
                if( (age & 1) == 0 ) {
                    frameTicks++;
                }
                // The whole effect ends once particleLifetime is reached, whatever particles are
                // still live.
                if( frameTicks >= particleLifetime ) {
                    running = false;
                    setVisible(false);
                    stop();
                }
            } else {
                if( (age & 1) == 0 ) {
                    frameTicks++;
                }
                if( frameTicks >= getFrameCount() ) {
                    if( ++repeatCount >= repeatLimit && repeatLimit > 0 ) {
                        // The sprite holds the last cell unless bit 1 of endActions rewinds it;
                        // the bits then apply in order.
                        frameTicks = getFrameCount() - 1;
                        running = false;
                        if( (endActions & 1) > 0 ) {
                            frameTicks = 0;
                        }
                        if( (endActions & 2) > 0 ) {
                            setVisible(false);
                        }
                        if( (endActions & 4) > 0 ) {
                            stop();
                        }
                        if( (endActions & 8) > 0 ) {
                            reversed = !reversed;
                        }
                        if( (endActions & 16) > 0 ) {
                            frame = 0;
                        }
                    } else {
                        frameTicks = 0;
                    }
                }
            }
        }
        // Movement applies whether or not the animation is running.
        x += dx;
        y += dy;
        age++;
        if( timeLimit > 0 && age > timeLimit ) {
            setVisible(false);
            stop();
        }
    }

    /**
     * Does nothing for a single-cell sequence, so such sprites never animate.
     */
    public final void startAnimation() {
        if( getFrameCount() > 1 ) {
            running = true;
            repeatCount = 0;
            frameTicks = 0;
        }
    }

    public final void stopAnimation() {
        running = false;
        frameTicks = 0;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void addVelocity(int dx, int dy) {
        setVelocity(this.dx + dx, this.dy + dy);
    }

    /**
     * Clamps each axis to plus or minus maxSpeed on its own: maxSpeed 3 turns (5, -7) into (3,
     * -3).
     */
    public final void setVelocity(int dx, int dy) {
        this.dx = dx;
        if( this.dx > maxSpeed ) {
            this.dx = maxSpeed;
        } else if( this.dx < -maxSpeed ) {
            this.dx = -maxSpeed;
        }
        this.dy = dy;
        if( this.dy > maxSpeed ) {
            this.dy = maxSpeed;
        } else if( this.dy < -maxSpeed ) {
            this.dy = -maxSpeed;
        }
    }

    public final void reset() {
        x = startX;
        y = startY;
        dx = initialDx;
        dy = initialDy;
        scriptIndex = 0;
        scriptTick = 0;
        // Needs a template applied, because frames comes from applyTemplate.
        currentFrame = frames[0];
        frameWidth = currentFrame.getWidth();
        frameHeight = currentFrame.getHeight() / getFrameCount();
        repeatCount = 0;
        frameTicks = 0;
        // The direction is worked out from the initial velocity, and any forced direction is
        // cleared after.
        direction = computeDirection();
        forcedDirection = -1;
    }

    public final void setVisible(boolean val) {
        visible = val;
    }

    // maps a vector to one of 8 directions, clockwise from up (0)
    public static int getDirectionFromVector(int x, int y) {
        // A zero vector has no direction and gives -1.
        if( x == 0 && y == 0 ) {
            return -1;
        }
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        // A component less than half the other is dropped, so (1, -4) is up (0) and (3, -4) is
        // up-right (1).
        if( ax < ay >> 1 ) {
            x = 0;
        }
        if( ay < ax >> 1 ) {
            y = 0;
        }
        if( x == 0 ) {
            if( y < 0 ) {
                return 0;
            } else {
                return 4;
            }
        }
        if( x > 0 ) {
            if( y < 0 ) {
                return 1;
            } else if( y == 0 ) {
                return 2;
            } else {
                return 3;
            }
        }
        if( y > 0 ) {
            return 5;
        } else if( y == 0 ) {
            return 6;
        } else {
            return 7;
        }
    }

    /**
     * Any value outside 0 to 4, -1 included, gives -1.
     */
    public static int getStepX(int dir) {
        switch( dir ) {
            case 0:
            case 4:
                return 0;
            case 1:
            case 2:
            case 3:
                return 1;
        }
        return -1;
    }

    /**
     * Any value not listed, -1 included, gives 1.
     */
    public static int getStepY(int dir) {
        switch( dir ) {
            case 7:
            case 0:
            case 1:
                return -1;
            case 6:
            case 2:
                return 0;
        }
        return 1;
    }

    public final void setVelocityDirection(int dir, int fled, int speed) {
        // Unlike setVelocity this is not clamped to maxSpeed: direction 3 at speed 3 gives (3, 3).
        dx = getStepX(dir) * speed;
        dy = getStepY(dir) * speed;
    }

    public final boolean isPlaying() {
        return playing;
    }

    /**
     * The bound and anchor getters read the current sequence's 7-byte entry as signed bytes.
     */
    public final int getBoundLeft() {
        return frameTable[7 * frame + 0];
    }

    public final int getBoundTop() {
        return frameTable[7 * frame + 1];
    }

    public final int getBoundRight() {
        return frameTable[7 * frame + 2];
    }

    public final int getBoundBottom() {
        return frameTable[7 * frame + 3];
    }

    public final int getAnchorX() {
        return frameTable[7 * frame + 4];
    }

    public final int getAnchorY() {
        return frameTable[7 * frame + 5];
    }

    public final int getFrameCount() {
        return frameTable[7 * frame + 6];
    }

    public static void allocateTemplates(int count) {
        // Resets the load counter, so templates get indices in the order loadTemplate is called;
        // loading more than count throws.
        templates = new Sprite[count];
        templateLoadIndex = 0;
    }

    public static void loadTemplate(DataInputStream in) throws IOException {
        Sprite t = new Sprite();
        t.readFrameTable(in);
        templates[templateLoadIndex++] = t;
    }

    public final void applyTemplate(int index) {
        Sprite t = templates[index];
        // The arrays are shared with the template, not copied, so every sprite of a template uses
        // the same images.
        frames = t.frames;
        frameTable = t.frameTable;
        sequenceCount = t.sequenceCount;
        animationType = t.animationType;
        twoDirectional = t.twoDirectional;
        visible = t.visible;
    }

    public static Sprite findHidden(Sprite p_array[]) {
        // Scans from the end and returns the highest-indexed hidden sprite, or null when all are
        // visible.
        for( int i = p_array.length - 1; i >= 0; i-- ) {
            Sprite t = p_array[i];
            if( !t.visible) {
                return t;
            }
        }
        return null;
    }

    public static void paintAll(Sprite[] p_array, int offsetX, int offsetY) {
        // Drawn from the last index down, so index 0 ends up on top.
        for( int i = p_array.length - 1; i >= 0; i-- ) {
            p_array[i].paint(offsetX, offsetY);
        }
    }

    public static void updateAll(Sprite p_array[], TileMap tm) {
        for( int i = p_array.length - 1; i >= 0; i-- ) {
            Sprite t = p_array[i];
            if( !t.visible) {
                continue;
            }
            // Sprites must stay strictly inside the region; being on a bound counts as leaving it.
            if( t.x <= regionLeft || t.x >= regionRight || t.y <= regionTop || t.y >= regionBottom ) {
                t.setVisible(false);
                t.stop();
                continue;
            }
            // A nonzero result from probeActor means the sprite hit the map, so it is hidden and
            // stopped.
            if( tm != null && tm.probeActor(t) != 0 ) {
                t.setVisible(false);
                t.stop();
                // Only arrays that are one of the Shooter template arrays (shots) show the impact
                // effect, GameEngine.impact, where they hit the map.
                for( int j = 0; j < Shooter.spriteTemplates.length; j++ ) {
                    if( p_array == Shooter.spriteTemplates[j] ) {
                        GameEngine.alignTo(GameEngine.impact, t);
                        break;
                    }
                }
            } else {
                t.update();
            }
        }
    }
}
