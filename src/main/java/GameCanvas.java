/*
 * Loads the shared images, sprite templates, texts and sounds from one data resource in run,
 * builds the main, settings, help and pause menus, and then switches the canvas between a shown
 * menu and the game engine. The field list decides the mode: while it is non-null, paint and
 * keyPressed go to that menu, and otherwise they go to the engine. Menu choices come back through
 * handleCommand, which starts levels through playLevel. The engine reports the end of a level
 * through levelEnded, which shows a status menu whose left soft key leads to the next level or
 * back to the main menu. The main menu is set only at the end of run, so no menu can be chosen
 * before strings and levelNames are read.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public final GMIDlet midlet;
    // labels, from the resources
    public static String[] strings;
    // texts shown by script opcode 6
    public String[] messages;
    /**
     * Level names in playing order. Index number - 1 names level number, and the array's length is
     * the count of levels, which levelEnded uses to tell the last one.
     */
    private String[] levelNames;
    // loading progress: percent, width, height
    public MenuItem progressBar;
    // -1: the hero's health comes from the level file, else the health carried over
    public int carriedHitPoints = -1;
    // the score carried into the next level
    public long carriedScore;
    // room above the menus, for the title
    public int topMargin;
    /**
     * Set true by Continue and false by New game each time a game starts from the main menu.
     */
    public boolean continueMode;
    // the menu shown, null while a game is played
    private ScrollMenu list;
    private ScrollMenu mainMenu;
    private ScrollMenu settingsMenu;
    private ScrollMenu pauseMenu;
    private MenuItem newGameItem;
    private MenuItem continueItem;
    private MenuItem settingsItem;
    private MenuItem exitItem;
    private MenuItem soundItem;
    private MenuItem messagesItem;
    private MenuItem resumeItem;
    private MenuItem quitItem;
    private MenuItem goOnItem;
    private GameEngine engine;
    // number of the level played last, from 1
    private int levelNumber;
    // level that the status screen goes on to, 0 for the main menu
    private int nextLevel;

    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        try {
            // The reads must keep the resource's order: image count and images, template count and
            // templates, three string arrays, then sounds. On an IOException run returns early, so
            // no menu is ever set.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
            GMIDlet.allocateImages(in.readShort());
            for (int i = 0; i < GMIDlet.images.length; ++i) {
                GMIDlet.readImage(in, i);
            }
            Sprite.allocateTemplates(in.readShort());
            // The loop only counts. It calls loadTemplate once for each allocated template, so
            // exactly as many template records are read as the count says.
            for (int i = Sprite.templates.length; i > 0; --i) {
                Sprite.loadTemplate(in);
            }
            strings = GMIDlet.readStringArray(in);
            messages = GMIDlet.readStringArray(in);
            levelNames = GMIDlet.readStringArray(in);
            GMIDlet.loadSounds(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The title is image 0, drawn at y 2 in paint, so the menus start 4 pixels below its
        // height. For example, a title 30 high gives a topMargin of 34.
        topMargin = GMIDlet.getImageHeight(0) + 4;
        GameEngine.initScreen(getWidth(), getHeight(), true, topMargin);
        // the menu cursor, the last template, is drawn anywhere on the canvas
        Sprite.screenWidth = getWidth();
        Sprite.screenHeight = getHeight();
        Sprite cursor = new Sprite();
        cursor.applyTemplate(Sprite.templates.length - 1);
        cursor.repeatLimit = 0;
        cursor.reset();
        cursor.restart();
        cursor.startAnimation();
        ScrollMenu.cursor = cursor;

        // Not part of any menu. levelEnded attaches it to each status menu as the left soft key.
        goOnItem = new MenuItem(MenuItem.TYPE_TEXT, strings[0]);
        mainMenu = newMenu();
        mainMenu.threaded = true;
        newGameItem = mainMenu.createItem(MenuItem.TYPE_TEXT, strings[1]);
        continueItem = mainMenu.createItem(MenuItem.TYPE_TEXT, strings[2]);
        settingsItem = mainMenu.createItem(MenuItem.TYPE_TEXT, strings[3]);
        exitItem = mainMenu.createItem(MenuItem.TYPE_TEXT, strings[4]);

        // settings: each option shows the state of its flag
        settingsMenu = newMenu();
        settingsMenu.threaded = true;
        // Index 0 shows the first label and is chosen when flag 1 is set. handleCommand turns
        // index == 0 back into the flag, so the label order and this mapping must agree.
        soundItem = settingsMenu.createItem(MenuItem.TYPE_TEXT, new String[] {strings[6], strings[7]});
        soundItem.index = GMIDlet.isFlag(1) ? 0 : 1;
        messagesItem = settingsMenu.createItem(MenuItem.TYPE_TEXT, new String[] {strings[8], strings[9]});
        messagesItem.index = GMIDlet.isFlag(16) ? 0 : 1;
        settingsMenu.rightSoftKey = ScrollMenu.backItem;
        settingsMenu.nextMenu = mainMenu;

        // Help holds one item of type 2 and is reached through the main menu's right soft key,
        // which is a submenu item labelled strings[5]. Back returns to mainMenu through nextMenu.
        ScrollMenu help = newMenu();
        help.createItem(2, strings[20]);
        help.rightSoftKey = ScrollMenu.backItem;
        help.nextMenu = mainMenu;
        mainMenu.rightSoftKey = new MenuItem(MenuItem.TYPE_SUBMENU, new Object[] {strings[5], help});

        pauseMenu = newMenu();
        pauseMenu.threaded = true;
        resumeItem = pauseMenu.createItem(MenuItem.TYPE_TEXT, strings[14]);
        quitItem = pauseMenu.createItem(MenuItem.TYPE_TEXT, strings[19]);
        setList(mainMenu);
    }

    private ScrollMenu newMenu() {
        // Every menu is as wide as the canvas and as tall as the canvas below the title strip.
        return new ScrollMenu(getWidth(), getHeight() - topMargin);
    }

    protected final void paint(Graphics g) {
        GMIDlet.graphics = g;
        // read once: the game thread may clear it meanwhile
        ScrollMenu menu = list;
        if (menu != null) {
            // Undoes any translation left from an earlier paint, so the clip, the fill and the
            // title use canvas coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.drawImageByIndex(0, getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            // Centres the menu below the title. For example, a 176-wide canvas with a 160-wide
            // menu gives an x offset of (176 - 160) >> 1 = 8.
            g.translate((getWidth() - menu.width) >> 1, topMargin);
            menu.paint(g);
        } else if (engine != null) {
            engine.paint(g);
        }
    }

    protected final void keyPressed(int key) {
        ScrollMenu menu = list;
        if (menu != null) {
            menu.handleKey(key);
        } else if (key == -7) {
            hideNotify();
        } else if (engine != null) {
            engine.queueKey(key);
        }
    }

    protected final void hideNotify() {
        // Pauses only during play. While a menu is shown nothing changes, and no engine means
        // there is nothing to pause.
        if (list == null && engine != null) {
            engine.pause();
            setList(pauseMenu);
        }
    }

    /**
     * Maps a negative key code and its keypad digit to the same number: -3 or 4 gives 1, -4 or 6
     * gives 2, -1 or 2 gives 3, -2 or 8 gives 4, and -5 or 5 gives 5. The other digits and * and #
     * give 6 to 12, and any other code gives 0.
     */
    public static int keyToAction(int keyCode) {
        switch (keyCode) {
            case -3:
            case KEY_NUM4:
                return 1;
            case -4:
            case KEY_NUM6:
                return 2;
            case -1:
            case KEY_NUM2:
                return 3;
            case -2:
            case KEY_NUM8:
                return 4;
            case -5:
            case KEY_NUM5:
                return 5;
            case KEY_NUM1:
                return 6;
            case KEY_NUM3:
                return 7;
            case KEY_NUM7:
                return 8;
            case KEY_NUM9:
                return 9;
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;
            case KEY_NUM0:
                return 12;
        }
        return 0;
    }

    /**
     * A null menu means play: the soft keys get only the right label strings[10]. A menu gets this
     * canvas as its listener and is laid out before the repaint.
     */
    public final void setList(ScrollMenu menu) {
        list = menu;
        if (menu == null) {
            ScrollMenu.thread = null;
            GMIDlet.setSoftKeyLabels(null, strings[10]);
        } else {
            ScrollMenu.canvas = this;
            menu.listener = this;
            menu.layoutItems();
        }
        repaint();
    }

    public final void handleCommand(MenuItem item, ScrollMenu menu) {
        if (item == newGameItem) {
            carriedHitPoints = -1;
            carriedScore = 0;
            continueMode = false;
            playLevel(1);
        } else if (item == continueItem) {
            // the level on which the last game ended, from the level file's health and score 0
            carriedHitPoints = -1;
            carriedScore = 0;
            continueMode = true;
            // levelNumber is still 0 before any level has been played, so Continue then starts at
            // level 1.
            playLevel(levelNumber > 0 ? levelNumber : 1);
        } else if (item == settingsItem) {
            setList(settingsMenu);
        } else if (item == soundItem) {
            GMIDlet.setFlag(1, item.index == 0);
        } else if (item == messagesItem) {
            GMIDlet.setFlag(16, item.index == 0);
        } else if (item == exitItem) {
            midlet.quit();
        } else if (item == resumeItem) {
            // The list is cleared before the engine resumes, so keys and paints already go to the
            // engine when it runs again.
            setList(null);
            engine.resume();
        } else if (item == quitItem) {
            // The engine is stopped before the main menu shows. The engine field stays set, but
            // paint and keyPressed serve the menu first.
            engine.stop();
            setList(mainMenu);
        } else if (item == goOnItem) {
            if (nextLevel > 0) {
                playLevel(nextLevel);
            } else {
                setList(mainMenu);
            }
        }
    }

    public final void levelEnded(ScrollMenu status, boolean won, long score, byte hitPoints) {
        if (won) {
            carriedScore = score;
            carriedHitPoints = hitPoints;
        }
        // Only a won level that is not the last leads on. For example, with two level names,
        // winning level 1 gives 2, while winning level 2 or losing any level gives 0, which is the
        // main menu.
        nextLevel = won && levelNumber < levelNames.length ? levelNumber + 1 : 0;
        status.leftSoftKey = goOnItem;
        setList(status);
    }

    /**
     * number counts from 1. It selects both the name levelNames[number - 1] and the resource name,
     * so level 2 reads /level2.bin.
     */
    private void playLevel(int number) {
        levelNumber = number;
        ScrollMenu loading = newMenu();
        loading.createItem(MenuItem.TYPE_LABEL, levelNames[number - 1]);
        // Progress bar content: 0 percent, 100 wide, 8 high.
        progressBar = loading.createItem(MenuItem.TYPE_PROGRESS, new byte[] {0, 100, 8});
        setList(loading);
        // Each level gets a new engine, which replaces the one kept from the level before.
        engine = new GameEngine(this);
        engine.start(new DataInputStream(getClass().getResourceAsStream("/level" + number + ".bin")), levelNames[number - 1], number);
    }
}
