/*
 * Starts the game and holds static helpers that the rest of the game shares. On the first startApp
 * it builds a GameCanvas, shows it, registers itself as the canvas's command listener and runs the
 * canvas on its own thread. The helpers read images and sounds from a data stream into indexed
 * tables, draw through the static graphics field, and keep a byte of bit flags; bit 1 gates
 * playSound. Soft-key labels set with setSoftKeyLabels become Commands, and commandAction turns
 * those Commands back into key presses on the canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements CommandListener {

    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Every draw helper here draws to this; it is null until some other code assigns it, so
     * drawing before then throws.
     */
    public static Graphics graphics;
    private Display display;
    /**
     * Set only in startApp; commandAction, pulse and setSoftKeyLabels all go through it, so they
     * need startApp to have run first.
     */
    private static GameCanvas gameCanvas;
    /**
     * Slots filled by readImage with a slot of zero or more; allocateImages swaps in a new empty
     * array and drops every earlier image.
     */
    public static Image[] images;

    /**
     * Bit set read by isFlag and written by setFlag; playSound checks bit 1 before doing anything.
     */
    public static byte flags = 29;

    /**
     * Twelve slots after loadSounds; each holds a realized Player, a short[3] tone, or null.
     */
    private static Object sounds[];
    
    /**
     * A byte read from the sound data picks the subtype appended to "audio/", so index 0 gives
     * "audio/midi".
     */
    private static final String mediaTypes[] = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq"};
    /**
     * The Player started most recently; playSound stops it, and deallocates it when a different
     * sound is asked for.
     */
    private static Player currentPlayer;
    /**
     * Both Commands start with empty labels, so a later setSoftKeyLabels with "" or null leaves
     * them in place.
     */
    public static Command leftCommand = new Command("", Command.OK, 0);
    public static Command rightCommand = new Command("", Command.ITEM, 0);

    public final void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        // startApp runs again when the app resumes after pauseApp; a displayable is already
        // current by then, so no second canvas or thread is made.
        if( display.getCurrent() == null ) {
            gameCanvas = new GameCanvas(this);
            display.setCurrent(gameCanvas);
            gameCanvas.setCommandListener(this);
            new Thread(gameCanvas).start();
        }
    }

    public final void pauseApp() {
        if( gameCanvas != null ) {
            gameCanvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public static final String[] readStringArray(DataInputStream in) throws IOException {
        // The count is a signed short, then one modified-UTF string follows for each entry.
        String arr[] = new String[in.readShort()];
        for(int i = 0; i < arr.length; i++) {
            arr[i] = in.readUTF();
        }
        return arr;
    }

    public static void allocateImages(int count) {
        images = new Image[count];
    }

    public static final int getImageWidth(int i) {
        return images[i].getWidth();
    }

    public static final int getImageHeight(int i) {
        return images[i].getHeight();
    }

    /**
     * Reads a short length and that many bytes of encoded image; a length of zero or less gives
     * null and reads nothing more. The slot is cleared first, so if reading or decoding throws it
     * holds null and not the previous image. A negative slot only returns the image.
     */
    public static final Image readImage(DataInputStream in, int slot) throws IOException {
        Image img = null;
        if( slot >= 0 ) {
            images[slot] = null;
        }
        short size = in.readShort();
        if( size > 0 ) {
            byte[] bytes = new byte[size];
            in.readFully(bytes, 0, size);
            img = Image.createImage(bytes, 0, size);
        }
        if( slot >= 0 ) {
            images[slot] = img;
        }
        return img;
    }

    public static final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void drawImageByIndex(int imageIndex, int x, int y, int anchor) {
        graphics.drawImage(images[imageIndex], x, y, anchor);
    }

    /**
     * cols and rows are the number of columns and rows in the strip, not pixel sizes; for a
     * 110-pixel strip with 11 columns each frame is 10 pixels wide.
     */
    public static final void drawFrame(int imageIndex, int x, int y, int cols, int rows, int col, int row) {
        // Saves the clip, narrows it to one cell, shifts the whole image so cell (col, row) lands
        // at x, y, then restores the clip; with 10-pixel cells, col 3 is drawn at x - 30, so
        // source pixels 30 to 39 show.
        Image img = images[imageIndex];
        int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipW = graphics.getClipWidth(),
        clipH = graphics.getClipHeight();
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        // clipRect intersects with the existing clip, so a frame never draws outside what the
        // caller already clipped.
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(img, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws right to left, least significant digit first, so x is the right edge of the number;
     * digits sets how many cells are drawn, however large the number is.
     */
    public static final void drawDigits(int imageIndex, int number, int digits, int x, int y, int space, boolean showZero) {
        // the digit strip holds 0-9 plus a blank frame at index 10
        int width = GMIDlet.getImageWidth(imageIndex) / 11;
        int currentX = x - width;
        for( int i = 0; i < digits; i++ ) {
            // The blank cell is the default, so every cell is blank for a negative number.
            int value = 10;
            if( number > 0 ) {
                value = number % 10;
            } else if( number == 0 ) {
                // Once the number has run out, the leading cells stay blank unless showZero is
                // set, but the first cell shows 0 so that a zero value is visible; 42 in 4 cells
                // without showZero draws blank, blank, 4, 2.
                if( showZero || i == 0 ) value = 0;
            }
            GMIDlet.drawFrame(imageIndex, currentX, y, 11, 1, value, 0);
            // The gap after every third digit is doubled, so thousands groups stand apart: 1234567
            // gets double gaps before 4 and before 1.
            currentX -= width + ((i + 1 > 0 && (i + 1) % 3 == 0) ? space * 2 : space);
            number = number / 10;
        }
    }

    /**
     * Sets or clears the given bits; changing bit 8 also calls onFlagsChanged.
     */
    public static final void setFlag(int flag, boolean b) {
        if( b ) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
        if( flag == 8 ) {
            GMIDlet.onFlagsChanged();
        }
    }

    public static final boolean isFlag(int flag) {
        return (flag & flags) > 0;
    }

    public static final void onFlagsChanged() {
    }

    public static final void pulse(int timeout) {
        // Vibrates through the Display of the canvas's MIDlet, so it needs startApp to have built
        // the canvas.
        Display.getDisplay(gameCanvas.midlet).vibrate(timeout);
    }

    public static final void playSound(int index) {
        // Does nothing while flag bit 1 is clear, and nothing for an index outside the table or an
        // empty slot.
        if( (flags & 1) > 0 ) {
            if((index < 0) || (index >= sounds.length) || sounds[index] == null ) {
                return;
            }
            // Only one Player plays at a time: a started Player is stopped before the next sound.
            if( currentPlayer != null ) {
                if( currentPlayer.getState() == Player.STARTED ) {
                    try {
                        currentPlayer.stop();
                    } catch( MediaException e ) {
                        e.printStackTrace();
                    }
                }
                // When the sound changes, the old Player gives up its resources and the new one is
                // prefetched before it starts; replaying the same Player keeps its resources.
                if( currentPlayer != sounds[index] ) {
                    currentPlayer.deallocate();
                    if( sounds[index] instanceof Player ) {
                        try {
                            ((Player) sounds[index]).prefetch();
                        } catch( MediaException e ) {
                        };
                    }
                }
            }
            // Media errors while playing are ignored, so a sound that fails is silent.
            if( sounds[index] instanceof Player ) {
                currentPlayer = (Player) sounds[index];
                try {
                    currentPlayer.start();
                } catch( MediaException e ) {
                };
            } else {
                // Tone entries go to Manager.playTone as note, duration in milliseconds and
                // volume.
                short tone[] = (short[]) sounds[index];
                try {
                    Manager.playTone(tone[0], tone[1], tone[2]);
                } catch( MediaException e ) {
                };
            }
        }
    }

    /**
     * The table has 12 fixed slots; each record may map one sound to several slot indices. A sound
     * that can't be made, or a slot index outside the table, is left out and the next record read;
     * data that ends early or can't be read throws.
     */
    public static final void loadSounds(DataInputStream in) throws IOException {
        // A new table replaces the old one, so sounds from an earlier load are dropped. The data
        // is a short record count, then per record a type byte, its payload, a short slot count,
        // that many slot bytes, and a trailing short.
        sounds = new Object[12];
        for( int i = in.readShort(); i > 0; i-- ) {
            try {
                Object sound = null;
                switch( in.readByte() ) {
                    case 4:
                        // Media payload: a short length, that many bytes, then a byte picking the
                        // media subtype.
                        byte[] bytes = new byte[in.readShort()];
                        in.readFully(bytes);
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        try {
                            // An unknown subtype index throws inside this try and the sound
                            // becomes null, as does a failed realize; realize readies the Player
                            // before it is stored.
                            sound = Manager.createPlayer(bais, "audio/" + mediaTypes[in.readByte()]);
                            ((Player) sound).realize();
                        } catch( Exception e ) {
                            sound = null;
                        } finally {
                            try {
                                bais.close();
                            } catch( IOException ex ) {
                            }
                        }
                        break;
                    case 5:
                        // tone: note, duration, volume
                        sound = new short[3];
                        ((short[]) sound)[0] = in.readByte();
                        System.out.println( ((short[])sound)[0] );
                        ((short[]) sound)[1] = in.readShort();
                        System.out.println( ((short[])sound)[1] );
                        ((short[]) sound)[2] = in.readByte();
                        System.out.println( ((short[])sound)[2] );
                        break;
                    default:
                        // Any type byte other than 4 or 5 ends loading right away, and the
                        // remaining records stay unread.
                        return;
                }
                int size = in.readShort();
                while( size-- > 0 ) {
                    // Each slot byte names a table slot; several slots can share one sound object.
                    int slot = in.readByte();
                    if( slot >= 0 && slot < sounds.length ) {
                        sounds[slot] = sound;
                    }
                }
                // The trailing short of each record is read and not used.
                in.readShort();
            } catch( RuntimeException e ) {
                // Runtime failures in a record, such as a negative byte length, surface as
                // IOException, so callers handle one kind of error.
                throw new IOException(e.toString());
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if( c.getCommandType() == Command.OK ) {
            // OK-type Commands reach the canvas as key code -6 and all others as -7, so soft keys
            // take the same path as key presses.
            gameCanvas.keyPressed(-6);
        } else {
            gameCanvas.keyPressed(-7);
        }
    }

    /**
     * A null label counts as "". A Command is only replaced when its label changes, because a
     * Command's label can't be changed in place; the new one is removed and added on the canvas.
     */
    public static final void setSoftKeyLabels(String left, String right) {
        if( left == null ) {
            left = "";
        }
        if( right == null ) {
            right = "";
        }
        if( !leftCommand.getLabel().equals(left) ) {
            gameCanvas.removeCommand(leftCommand);
            leftCommand = new Command(left, Command.OK, 0);
            gameCanvas.addCommand(leftCommand);
        }
        if( !rightCommand.getLabel().equals(right) ) {
            gameCanvas.removeCommand(rightCommand);
            rightCommand = new Command(right, Command.ITEM, 0);
            gameCanvas.addCommand(rightCommand);
        }
    }
}
