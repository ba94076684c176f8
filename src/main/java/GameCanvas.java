/*
 * Runs a turn-timed game on a fixed 128×140 MIDP canvas: a unit moves on a map, goods move between
 * inventories, buildings are placed and battles are fought, alongside splash, loading bar, main
 * menu, options, help, about and score screens. Keys reach keyPressed and commands reach
 * commandAction; mapKey turns key codes into bit masks and handleGameKeys queues one key. The game
 * thread's onTick applies that key through handleDirection or handleAction, which change phase
 * only through requestPhase, so gotoPhase and processPhase always run on that thread. gotoPhase
 * frees and loads the images a phase needs and processPhase builds its menus or applies confirmed
 * purchases, sales and battle steps, while renderFrame draws whatever phase and nextPhase select.
 * Screen states such as 2 (game), 7 (splash) and 8 (menu) change through switchState, which ends
 * old loops by nulling the thread fields they compare against, and a 13-second timer calls
 * updateTurn to advance date, economy and events.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.LCDLight;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * One run method serves three kinds of thread, the splash repaint thread, the game thread and
 * short-lived action threads, and tells them apart by comparing Thread.currentThread() with the
 * repaintThread, gameThread and actionThread fields. As CommandListener, every form and list built
 * here reports its commands to commandAction.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Midlet that supplies texts, settings, sound and light switches, resource data and the score
     * list; set by initGame and again by initMidlet.
     */
    public HighScoreMidlet util;
    /**
     * Entry i equals 1 << i; mapKey ORs keyBits[i] into its result whenever the key code equals
     * keyCodes[i], so the 25 bits pair one to one with the 25 keyCodes positions.
     */
    private static final int[] keyBits = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048,
                    4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152,
                    4194304, 8388608, 16777216 };
    /**
     * The game loop in runGame keeps running only while the current thread equals this field;
     * stopThreads sets it to null and the loop ends at its next check.
     */
    protected Thread gameThread;
    /**
     * Target frame length in milliseconds for runGame; at 0 or below the loop yields instead of
     * sleeping.
     */
    private int frameDelay;
    /**
     * Checked once per frame by runGame, which then leaves the game for the state given by
     * getRank; changeState clears it on every state change.
     */
    public static boolean gameOver;
    /**
     * Read and cleared by runGame when the game thread restarts after hideNotify; while false a
     * resumed game goes to the main menu instead.
     */
    public static boolean pendingResume;
    /**
     * Bytes of resource entry 5, read in initGame and copied into the static sineTable by loadAll.
     */
    public byte[] sineBytes;
    /**
     * Thread running the splash loop in gameLoop; changeState and showNotify start a new one,
     * stopThreads ends it by nulling this field.
     */
    Thread repaintThread;
    /**
     * Image centred on the splash screen: image 0 first, then image 2 once loadSplash moves on.
     */
    public Image splashImage;
    /**
     * Copy of the splash area under the loading bar, drawn over the bar once loading is done to
     * erase it.
     */
    public Image loadingBar;
    /**
     * Copy of the splash area under the blink cursor, drawn on the off beats of the blink.
     */
    public Image cursorImage;
    /**
     * Loading percentage for the splash bar; 0 or below draws no bar.
     */
    public int loadProgress;
    /**
     * Set only after loadAll completes; handleKeyEvent ignores splash keys until then.
     */
    boolean loaded;
    /**
     * Current screen state as handled in changeState: 1 and 8 show the main menu, 2 the game, 3
     * scores, 4 help, 5 about, 6 options, 7 and 9 the splash.
     */
    int screenState = 7;
    /**
     * State that restartState returns to; changeState stores the previous screenState here before
     * switching.
     */
    int lastState = 7;
    /**
     * Whether a game has been entered; the first entry into state 2 while false loads or creates a
     * game, later ones resume it.
     */
    boolean inGame;
    protected int backColor;
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int blackColor;
    /**
     * Blink cursor rectangle, placed by initGame in the bottom-right corner of the fixed screen.
     */
    int cursorX;
    int cursorY;
    int cursorW;
    int cursorH;
    /**
     * Toggled every 250 ms, by the splash loop directly and by runGame from elapsedMs; drives the
     * splash cursor.
     */
    boolean blinkOn;
    /**
     * Platform key codes matched by position against keyBits. Positions 12, 14 and 15 hold 0, so
     * bits 0x1000, 0x4000 and 0x8000 come only from a key code of 0, and commandAction and
     * handleCommand pass 0x4000 and 0x8000 in directly.
     */
    private int[] keyCodes = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0,
        -3, -4, -1, -2, -5, -5, 42, 48, 35 };
    /**
     * Extra bits for the first twelve keyCodes positions, each made of bits that later positions
     * also raise; e.g. the third entry (code 50) adds 0x40000, the bit code -1 raises at position
     * 18, and the sixth (code 53) adds 0x100000 like code -5 at position 20.
     */
    private int[] keyFlagValues = {
        8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824,
        524288, 655360, 4194304, 16777216 };
    /**
     * startCommand is added once loading finishes when it exists; in state 1 changeState swaps it
     * for backCommand, and either one reaching handleCommand acts as key bit 0x4000.
     */
    Command backCommand;
    Command startCommand;
    /**
     * Index of each built-in setting inside optionValues, or -1 when that setting is absent;
     * initOptions here assigns only sfxOption, as 0.
     */
    protected int musicOption = -1;
    protected int sfxOption = -1;
    protected int vibrationOption = -1;
    protected int lightOption = -1;
    /**
     * Extra settings listed after the built-in ones; each adds one slot to optionValues and one
     * row to the options list.
     */
    String[] optionNames;
    boolean[] optionValues;
    private Vector pendingEvents = new Vector();
    /**
     * Game time summed from frame gaps in runGame; blinkOn is derived from it.
     */
    long elapsedMs;
    long lastTickMs;
    /**
     * True while this canvas is the displayed screen, as set by setDisplay; hideNotify only acts
     * when it is true.
     */
    boolean wasVisible;
    Displayable currentDisplayable;
    /**
     * keyState holds the bits of keys currently down; pressedKeys collects bits pressed since the
     * last frame and runGame clears it after each onTick.
     */
    protected long keyState;
    protected long pressedKeys;
    /**
     * Screen state saved by hideNotify so showNotify can restart the right thread; -1 once
     * handled.
     */
    int pendingScreen;
    /**
     * sounds and soundIds are parallel arrays of eight slots; soundCount is the next slot
     * loadSound claims for a new id.
     */
    AudioClip[] sounds;
    short[] soundIds;
    short soundCount;
    /**
     * Menu labels; onCommand identifies the selected main-menu row by comparing its string with
     * these fields using ==.
     */
    String continueLabel;
    String newGameLabel;
    String resumeLabel;
    String helpLabel;
    String aboutLabel;
    String scoresLabel;
    String optionsLabel;
    String exitLabel;
    public Command okCommand;
    public Command backToMenu;
    public Command cancelCommand;
    public Command quitCommand;
    Form aboutForm;
    Form helpForm;
    Form newGameForm;
    List optionsList;
    public List mainMenu;
    /**
     * Seven icons from images 6 to 12; entries 5 and 6 mark an option off and on in the options
     * list.
     */
    Image[] menuIcons;
    /**
     * Thread created per menu action; run sees it and calls switchState(pendingAction) instead of
     * gameLoop.
     */
    Thread actionThread;
    int pendingAction;
    public static String[] goodsNames;
    public static String[] shipNames;
    /**
     * Level thresholds in thousands of gold; levelIndex k is reached when getTotalGold() / 1000
     * meets entry k, and index 16 is the last level.
     */
    public static final int[] levelThresholds = {
        1, 100, 150, 250, 400, 800, 1500, 2500, 4000, 6000, 9000, 13000,
        20000, 30000, 40000, 50000, 60000 };
    /**
     * Height of the frame tile image 64; panel frames are built in whole tiles of this size and
     * layout margins are multiples of it.
     */
    protected static int tileSize;
    /**
     * Building prices, indexed by building type like dailyOutput, basePrices and requirements. extraGold
     * tracks the sum spent on them.
     */
    public static final int[] costs = {
        14800, 14800, 14800, 14800, 14800, 29600, 29600, 29600 };
    /**
     * Output figure per building type, printed by showBuildingInfo on the line before the
     * production cost.
     */
    public static final int[] dailyOutput = { 2, 2, 2, 2, 2, 1, 1, 1 };
    public static final int[] basePrices = {
        80, 100, 100, 100, 100, 300, 300, 300 };
    /**
     * (goodsNames index, amount) pairs per building type; showBuildingInfo prints one line per pair.
     * Types 0 to 4 have none.
     */
    public static final int[][] requirements = {
        new int[0], new int[0], new int[0], new int[0], new int[0],
        { 1, 1 }, { 3, 1 }, { 2, 1 } };
    /**
     * Screen centres of the eight building slots; drawBuildings draws slot i here, and phase 8
     * creates one option per entry so the cursor cycles over all slots.
     */
    protected static final int[][] slotPositions = {
        { 21, 29 }, { 52, 44 }, { 75, 23 }, { 100, 33 }, { 28, 82 },
        { 60, 107 }, { 86, 65 }, { 116, 109 } };
    /**
     * Outline points of a unit, already turned by 90 degrees in loadGameTables; drawCombatView
     * rotates them again by each unit's heading and joins them into a closed polygon.
     */
    public static int[][] shapeMatrix;
    /**
     * Per event index, {turns left, turns to restart with}; updateTurn counts the first value down
     * to 0, and only indexes at 0 can be picked by randomEvent or createEvent.
     */
    private int[][] cooldowns = { { 0, 20 }, { 0, 20 }, { 0, 40 }, { 0, 30 } };
    /**
     * phase is the game step the canvas is in; nextPhase is where a dialog, the back key or a
     * battle step goes next, and showDialog sets it to the calling phase.
     */
    public int phase = 0;
    public int nextPhase = 0;
    public static long gold;
    public static int levelIndex;
    public static int statusHeight;
    /**
     * turnTimer counts map milliseconds toward the next updateTurn at 13000; moveProgress counts
     * milliseconds of the current journey against travelTime.
     */
    public int turnTimer = 0;
    public int moveProgress = 0;
    /**
     * Sixty territories, indexed by map cell value minus 2.
     */
    public UnitType[] territories;
    /**
     * activeTerritories have markets updated every turn by updateEconomy; ownedTerritories are
     * those with at least one building.
     */
    public Vector activeTerritories;
    public Vector ownedTerritories;
    /**
     * The player's only unit, or null when none is owned; buying requires it to be null and most
     * town actions read it.
     */
    public Unit selectedUnit;
    /**
     * 61 by 46 map cells: 0 or 1 from the packed bitmap, and i + 2 at the position of territory i.
     */
    public byte[][] mapGrid;
    public int touchCount = 0;
    public short[] pathPoints = null;
    public Image bgImage;
    public Image bgImageAlt;
    public String infoText = "";
    public Image popupIcon;
    public boolean iconBelowText = false;
    public Vector listLines = null;
    /**
     * Rows of the current menu or the two answers of a dialog; null when the panel has none.
     */
    public String[] options;
    /**
     * lastCursor and savedCursor carry choices across dialogs: showDialog moves lastCursor into
     * savedCursor and the current cursorIndex into lastCursor.
     */
    public int cursorIndex = 0;
    public int lastCursor = 0;
    public int savedCursor = 0;
    /**
     * The two inventories of the trade screen (phase 4); left and right keys move goods between
     * them and drawTrade shows both.
     */
    public Inventory leftGarrison;
    public Inventory rightGarrison;
    public UnitType currentTerritory;
    /**
     * Map cell value of the territory being visited, set on entering phase 2; -1 back on the map.
     */
    public int pendingMove;
    public Image[] icons;
    public Image cursorSprite;
    /**
     * Set by a first-answer choice in a dialog (phase 15); the phase that reopens after the dialog
     * consumes and clears it.
     */
    public boolean confirmed;
    public Unit targetUnit;
    /**
     * Two rows (player, enemy) of five battle figures: health and morale in tenths, strength,
     * field of view and maximum range.
     */
    public int[][] statsTable;
    /**
     * Heading that aiming limits are measured from; handleDirection undoes any turn that leaves
     * the field-of-view arc around it.
     */
    public int targetHeading;
    /**
     * Six flags filled by Unit.computeThreats; processPhase(20) picks the action menu from them
     * and drawAim outlines one ring or wedge per set flag.
     */
    protected boolean[] combatFlags = new boolean[6];
    public Image overlayImage = null;
    /**
     * Battle ground sprite sheet; non-null from battle setup until processPhase(0) clears it,
     * which also pauses the turn clock.
     */
    protected SpriteSheet tileMap;
    /**
     * 13 by 15 ground tile indexes for the battle; scrolling shifts them by whole tiles.
     */
    protected byte[] effectTiles;
    /**
     * Battle coordinate shown at the centre of the screen.
     */
    protected int[] scrollOffset = { 0, 0 };
    /**
     * Pixel offset of the ground grid, kept between 0 and 15 as the view moves.
     */
    protected int[] subPixelOffset = { 16, 16 };
    protected Image sideImage = null;
    protected Image topImage = null;
    protected Image panelImage = null;
    protected Image frameImage = null;
    protected Image shadowImage = null;
    protected Image towerImage = null;
    protected Image castleImage = null;
    protected Image wallImage = null;
    protected Image gateImage = null;
    protected Image ruinImage = null;
    protected Image fortImage = null;
    protected Image barracksImage = null;
    protected Image stableImage = null;
    protected Image farmImage = null;
    protected Image marketImage = null;
    protected Image bridgeImage = null;
    protected Image roadImage = null;
    protected Image minimapImage;
    protected Image signImage = null;
    protected Image coinImage = null;
    protected Image hillImage = null;
    protected Image forestImage = null;
    protected Image flagImage = null;
    protected Image shieldImage = null;
    protected Image arrowImage;
    protected Image bannerImage;
    protected Image topBarImage;
    protected Image tileImage = null;
    protected Image gridImage = null;
    protected Image riverImage = null;
    protected Image pointerImage;
    int idleCounter = 0;
    /**
     * Active events of the current game; applyEvent, updateTurn and the map draw walk this list.
     */
    public Vector events = null;
    public Piece pendingEvent = null;
    public Piece pendingLeft = null;
    public Piece pendingRight = null;
    public Piece pendingExtra = null;
    /**
     * Direction bit held for auto-repeat in onTick, or -1 when none.
     */
    public int pendingKey = -1;
    public boolean hasPendingEvent = false;
    public boolean hasPendingExtra = false;
    /**
     * lineBreakTag starts a text line that takes the next line icon; lineBreak separates lines in
     * the texts built here.
     */
    public String lineBreakTag = "<img/>";
    public String lineBreak = " <br/> ";
    /**
     * Last chosen combat action; 5 means none has been taken, and phase 22 only resolves values 0
     * to 3.
     */
    public int combatChoice = 5;
    /**
     * Thirty hint flags; hint h shows text 381 + h once through tryFirstVisit.
     */
    public boolean[] hintSeen = new boolean[30];
    public Image shadowIcon = null;
    /**
     * Turns since the last random event; checkEvents allows a new one only after more than ten.
     */
    public int idleTurns = 0;
    /**
     * delayTicks and cooldownTicks are turns during which the offers of phases 12 and 13 are
     * refused; updateTurn counts each down to 0.
     */
    private int delayTicks = 0;
    private int cooldownTicks = 0;
    /**
     * Sum of the costs of all buildings in place; added to the net worth in getTotalGold.
     */
    protected long extraGold = 0L;
    /**
     * Fill width of the level bar in the HUD, set by updateProgress.
     */
    protected int progressWidth = 0;
    /**
     * Which pair the trade screen moves between: 0 market and cargo, 1 market and warehouse, 2
     * warehouse and cargo.
     */
    protected int tradeMode = 0;
    protected Image[] unitIcons = null;
    protected Image[] buildingIcons = null;
    protected Image[] marketIcons = null;
    /**
     * drawTrade and the phase-4 background draw only while this is set, and drawTrade clears it.
     */
    protected boolean needsRedraw = false;
    /**
     * Set by requestPhase and cleared at the end of gotoPhase; handleGameKeys drops game keys
     * while it is set.
     */
    protected boolean busy = false;
    protected int requestedPhase = 0;
    protected boolean phaseRequested = false;
    protected boolean dirtyFlag = false;
    /**
     * Map cursor cell, x in 0 to 60 and y in 0 to 45.
     */
    protected int[] mapCursor;
    /**
     * scrollOffsetY runs from 0 down toward scrollLimit, which is negative when a panel's content
     * is taller than the screen allows.
     */
    protected int scrollLimit = 0;
    protected int scrollOffsetY = 0;
    protected Image[] cursorSprites;
    /**
     * Phase a message panel (phase 14) returns to when confirmed.
     */
    protected int returnPhase;
    /**
     * Set after a retreat attempt or an enemy escape; phase 17 then offers two rows instead of
     * three.
     */
    protected boolean retreated = false;
    /**
     * X position of the travel arrow; -1 keeps drawTravel from drawing.
     */
    protected int travelProgress = 0;
    public static byte[] sineTable;
    public byte[] saveData = null;
    public short[][] routeTable = null;
    public boolean tutorialDone = false;
    public boolean combatPending = false;
    /**
     * Date packed as day << 24, month << 16 and the year in the low 16 bits.
     */
    public int currentDate;
    private static final byte[] monthDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Marker value of scrollLimit meaning the battle stats panel has not been measured yet;
     * drawBattle replaces it on its first pass.
     */
    private static int unmeasuredScroll = 666;
    /**
     * MIDP font size constants (0 medium, 8 small, 16 large) for menus, text panels and dialogs,
     * set by setupFonts.
     */
    private static int menuFontSize = 16;
    private static int textFontSize = 0;
    private static int dialogFontSize = 0;
    /**
     * Font.getFont(64, style, size) requests the proportional face; 0 is plain, 1 bold, size 8
     * small and 16 large.
     */
    private static final Font smallFont = Font.getFont(64, 0, 8);
    private static final Font boldFont = Font.getFont(64, 1, 16);
    private static final Font labelFont = Font.getFont(64, 0, 8);
    private static final Font defaultFont = smallFont;
    private Image siteImage;
    private Image ownedSiteImage;
    private Image activeSiteImage;
    private Image unitImage;
    private Image flagMarker;
    private Image frameTiles;
    private Image hudImage;
    private Image bottomBarImage;
    private Image mapImage;
    /**
     * Frame of the current panel, rebuilt by layoutFrame; panelWidth and panelHeight are its size
     * in whole tiles.
     */
    private SpriteSheet panelFrame;
    private int panelWidth;
    private int panelHeight;
    /**
     * When set, drawMenu and drawPanel draw the frame without its contents.
     */
    public boolean hidePanelContent;
    /**
     * Screen position of the map image's top-left; x stays at or below 0, y starts at statusHeight
     * below the top bar.
     */
    private int[] mapOffset;
    private String hoverName = "";
    private Image[] lineIcons;
    /**
     * repeatTimer, repeatCount and repeatDelay drive key auto-repeat in onTick; resetCounters
     * restores them when a key is released.
     */
    int repeatTimer = 0;
    private Image backdropImage;
    private int repeatCount = 0;
    private int repeatDelay = 120;
    private int markerOffsetX = 5;
    private int travelDistance = 0;
    private int travelTime = 0;
    /**
     * Image holding an upper and a lower half; drawMenu, drawPanel and drawBattle clip it to show
     * one half above or below scrollable content.
     */
    private Image scrollArrows;
    /**
     * One key waiting for onTick; while keyQueued is set further presses are dropped.
     */
    private int queuedKey = -1;
    private boolean keyQueued = false;
    /**
     * Added in the game and on the splash by switchState; returnCommand acts as key bit 0x8000 and
     * menuCommand as 0x4000.
     */
    protected Command returnCommand;
    protected Command menuCommand;

    public void setUtil(HighScoreMidlet midlet)
    {
        util = midlet;
    }

    /**
     * serviceRepaints waits until the paint has run, so the loading and game threads see each
     * frame drawn before they continue.
     */
    public void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Clips to the fixed area and swallows any exception from renderFrame, so one failing draw
     * only loses that frame.
     */
    public void paint(Graphics graphics)
    {
        try
        {
            graphics.setClip(0, 0, getWidth(), getHeight());
            renderFrame(graphics);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reports a fixed 128 by 140 screen; every layout computation in this class uses these values
     * rather than the real display size.
     */
    public int getWidth()
    {
        return 128;
    }

    public int getHeight()
    {
        return 140;
    }

    /**
     * Last step of the constructor chain (constructor, initDisplay, loadMidlet, initMidletData,
     * initMidlet, initGame). With the fixed size the loading bar is 42 by 6 at (42, 120) and the
     * 10 by 7 cursor sits at (118, 133).
     */
    public void initGame(HighScoreMidlet midlet) throws IOException
    {
        setUtil(midlet);
        sineBytes = HighScoreMidlet.readResourceEntry(5);
        barX = getWidth() / 3;
        barY = getHeight() - 20;
        barWidth = getWidth() / 3;
        barHeight = 6;
        backColor = 0xffffff;
        blackColor = 0;
        cursorW = 10;
        cursorH = 7;
        cursorX = getWidth() - cursorW;
        cursorY = getHeight() - cursorH;
        keyCodes[14] = 0;
        keyCodes[15] = 0;
        // Must run before loadOptions or showOptionsMenu touch optionValues.
        initOptions();
    }

    /**
     * Gives sound effects index 0 and one more slot per optionNames entry, so with no extra names
     * optionValues has length 1.
     */
    int initOptions()
    {
        int count = 0;
        sfxOption = count++;
        if (optionNames != null)
        {
            count += optionNames.length;
        }
        optionValues = new boolean[count];
        return count;
    }

    public boolean[] getOptions()
    {
        return optionValues;
    }

    /**
     * Reads the "cfg" setting as one '1' or '0' per option index, treating a missing setting as
     * "1111". Only the first min(length, optionValues.length) characters are used, so with one
     * option only entry 0 is read. applyOptions then pushes each value into the midlet switches.
     */
    void loadOptions()
    {
        String config = util.getSetting("cfg");
        System.out.println("loadOptions " + config);
        if (config == null)
        {
            config = "1111";
        }
        for (int i = 0; i < Math.min(config.length(), optionValues.length); i++)
        {
            optionValues[i] = config.charAt(i) == '1';
        }
        applyOptions(optionValues);
    }

    /**
     * Writes the flags in the format loadOptions reads, e.g. {true, false} becomes "10".
     */
    void saveOptions()
    {
        String config = "";
        for (int i = 0; i < optionValues.length; i++)
        {
            config = config + (optionValues[i] ? '1' : '0');
        }
        util.putSetting("cfg", config, true);
    }

    /**
     * Goes from the last index down; since switching one sound option on turns the other off, the
     * lower index wins when music and sound effects are both stored as on.
     */
    public void applyOptions(boolean[] values)
    {
        for (int i = values.length - 1; i >= 0; i--)
        {
            setOptionAndRefresh(i, values[i]);
        }
    }

    /**
     * Music and sound effects exclude each other: enabling one clears the other through
     * setOptionAndRefresh, which also updates its list icon, and disabling either stops the loaded
     * clips. The light option switches the backlight at once.
     */
    public void setOption(int index, boolean enabled)
    {
        optionValues[index] = enabled;
        if (index == musicOption)
        {
            util.musicOn = enabled;
            if (enabled && sfxOption != -1 && util.sfxOn)
            {
                setOptionAndRefresh(sfxOption, false);
            }
            if (!enabled)
            {
                stopSounds(1);
            }
        }
        else if (index == sfxOption)
        {
            util.sfxOn = enabled;
            if (enabled && musicOption != -1 && util.musicOn)
            {
                setOptionAndRefresh(musicOption, false);
            }
            if (!enabled)
            {
                stopSounds(0);
            }
        }
        else if (index == vibrationOption)
        {
            util.vibrationOn = enabled;
        }
        else if (index == lightOption)
        {
            util.lightOn = enabled;
            setBacklight(0, enabled);
        }
    }

    public boolean getOption(int index)
    {
        return optionValues[index];
    }

    /**
     * Tries a PNG named by the id in upper-case hex first, e.g. id 171 gives "/_AB.png"; if that
     * fails it decodes the packed resource entry with the same id, and throws IOException when
     * that is missing too.
     */
    public Image loadImage(int id) throws IOException
    {
        try
        {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        }
        catch (Exception e)
        {
            byte[] data = HighScoreMidlet.readResourceEntry(id);
            if (data != null)
            {
                return Image.createImage(data, 0, data.length);
            }
            throw new IOException();
        }
    }

    /**
     * Body shared by the splash repaint thread and the game thread. The repaint thread loads
     * everything once, then flips blinkOn every 250 ms and repaints until its field is replaced;
     * the game thread drops the splash copies and runs runGame.
     */
    public void gameLoop()
    {
        Thread thread = Thread.currentThread();
        if (thread == repaintThread)
        {
            if (!loaded)
            {
                loadSplash();
                try
                {
                    // A failure here leaves loaded false, so handleKeyEvent keeps ignoring splash
                    // keys.
                    loadAll();
                    loaded = true;
                }
                catch (Exception e)
                {
                }
                // The start command appears only after loading has been attempted.
                if (startCommand != null)
                {
                    addCommand(startCommand);
                }
            }
            while (Thread.currentThread() == repaintThread)
            {
                try
                {
                    Thread.sleep(250L);
                }
                catch (Exception e)
                {
                }
                blinkOn = !blinkOn;
                repaintNow();
            }
        }
        else if (thread == gameThread)
        {
            // Uses the same lock as paintScreen, so the copies are not cleared in the middle of a
            // splash frame.
            synchronized (this)
            {
                cursorImage = null;
                loadingBar = null;
                System.gc();
            }
            runGame();
        }
    }

    /**
     * Repaints at once so each loading step shows; 0 hides the bar.
     */
    public void setLoadProgress(int progress)
    {
        loadProgress = progress;
        repaintNow();
    }

    /**
     * Drawn for screen states other than 7; empty here.
     */
    public void paintOverlay(Graphics graphics)
    {
    }

    /**
     * Fills with blackColor and centres splashImage; anchor 20 places the image by its top-left
     * corner.
     */
    private final void paintBackground(Graphics graphics)
    {
        graphics.setColor(blackColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (splashImage != null)
        {
            graphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, 20);
        }
    }

    /**
     * While loading, the bar is filled (loadProgress - 1) * barWidth / 100 pixels wide and
     * outlined, e.g. 50 gives 49 * 42 / 100 = 20. Once loaded, the loadingBar copy covers the bar
     * and the blinking cursor takes over.
     */
    public synchronized void paintScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (screenState == 7)
        {
            if (splashImage != null)
            {
                paintBackground(graphics);
            }
            if (loaded)
            {
                if (loadingBar != null)
                {
                    graphics.drawImage(loadingBar, barX, barY, 20);
                }
                paintCursor(graphics);
            }
            else if (loadProgress > 0)
            {
                graphics.setColor(backColor);
                graphics.fillRect(barX, barY, (loadProgress - 1) * barWidth / 100, barHeight);
                graphics.setColor(blackColor);
                graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        }
        else
        {
            paintOverlay(graphics);
        }
    }

    /**
     * On blinkOn, with no backCommand, draws a five-row triangle narrowing downward, each row in
     * blackColor one pixel below and right of a row in backColor. Otherwise cursorImage restores
     * the splash under it.
     */
    public void paintCursor(Graphics graphics)
    {
        if (blinkOn && backCommand == null)
        {
            for (int i = 0; i < 5; i++)
            {
                graphics.setColor(blackColor);
                graphics.drawLine(cursorX + i + 1, cursorY + i + 1, cursorX + 9 - i, cursorY + i + 1);
                graphics.setColor(backColor);
                graphics.drawLine(cursorX + i, cursorY + i, cursorX + 8 - i, cursorY + i);
            }
        }
        else if (cursorImage != null)
        {
            graphics.drawImage(cursorImage, cursorX, cursorY, 20);
        }
    }

    /**
     * Shows image 0 for two seconds, then image 2, and copies the parts of image 2 lying under the
     * loading bar and the cursor. Subtracting barX, barY, cursorX and cursorY lines those copies
     * up exactly with the centred splash when they are drawn back at their positions.
     */
    public void loadSplash()
    {
        try
        {
            splashImage = loadSafeImage(0);
            repaintNow();
            Thread.sleep(2000L);
        }
        catch (Exception e)
        {
        }
        try
        {
            splashImage = loadSafeImage(2);
            loadingBar = Image.createImage(barWidth, barHeight);
            Graphics barGraphics = loadingBar.getGraphics();
            barGraphics.setColor(blackColor);
            barGraphics.fillRect(0, 0, barWidth, barHeight);
            barGraphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - barX, (getHeight() - splashImage.getHeight()) / 2 - barY, 20);
            cursorImage = Image.createImage(cursorW, cursorH);
            Graphics cursorGraphics = cursorImage.getGraphics();
            cursorGraphics.setColor(blackColor);
            cursorGraphics.fillRect(0, 0, cursorW, cursorH);
            cursorGraphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - cursorX, (getHeight() - splashImage.getHeight()) / 2 - cursorY, 20);
            repaintNow();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * State number that util.qualifyScore gives for the current score; runGame switches to it when
     * the game ends.
     */
    public int getRank()
    {
        return util.qualifyScore(getScore());
    }

    /**
     * processPhase calls this after each phase change, so time spent loading a phase is not
     * counted as one long frame, nor toward the 3000 ms limit in runGame.
     */
    public void resetTimer()
    {
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * Frame loop of the game thread: each pass measures the gap since the last one, adds it to
     * elapsedMs, runs onTick, clears pressedKeys and repaints. It stops when gameThread changes,
     * when gameOver is set, when onTick throws, or when one gap reaches 3000 ms, which sends the
     * player to the main menu.
     */
    public void runGame()
    {
        lastTickMs = System.currentTimeMillis();
        // pendingScreen 2 means showNotify restarted the game after the canvas was hidden; unless
        // pendingResume is set the game is left for the main menu.
        if (pendingScreen == 2)
        {
            pendingScreen = -1;
            if (!pendingResume)
            {
                switchState(8);
                return;
            }
            pendingResume = false;
        }
        while (Thread.currentThread() == gameThread)
        {
            long now = System.currentTimeMillis();
            long delta = (int) (now - lastTickMs);
            if (delta >= 3000L)
            {
                switchState(8);
                return;
            }
            lastTickMs = now;
            elapsedMs += delta;
            // Flips every 250 ms of game time: elapsedMs 600 gives 600 / 250 = 2, even, so blinkOn
            // is true.
            blinkOn = (elapsedMs / 250L & 1L) == 0L;
            if (gameOver)
            {
                System.out.println("gameOver");
                switchState(getRank());
                // Set after the switch, since changeState overwrites lastState with the old
                // screenState.
                lastState = 1;
                return;
            }
            try
            {
                onTick(delta);
            }
            catch (Exception e)
            {
                return;
            }
            pressedKeys = 0L;
            repaintNow();
            try
            {
                if (frameDelay > 0)
                {
                    // Sleeps for whatever remains of frameDelay after this frame's work, never
                    // less than 5 ms.
                    Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - now)));
                    continue;
                }
                Thread.yield();
            }
            catch (Exception e)
            {
            }
        }
    }

    public int getScreenState()
    {
        return screenState;
    }

    /**
     * Records the shown displayable and whether it is this canvas; hideNotify relies on that flag.
     */
    public void setDisplay(Displayable displayable)
    {
        Display display = Display.getDisplay(util);
        currentDisplayable = displayable;
        wasVisible = displayable == this;
        if (display != null)
        {
            display.setCurrent(displayable);
        }
    }

    /**
     * Stops both loops by nulling their thread fields and clears key bits and gameOver before
     * entering the new state; screenState takes the new value at the end.
     */
    public void changeState(int state)
    {
        lastState = screenState;
        stopThreads();
        pressedKeys = 0L;
        keyState = 0L;
        gameOver = false;
        switch (state)
        {
            case 1:
                if (startCommand != null)
                {
                    removeCommand(startCommand);
                    addCommand(backCommand);
                }
                // falls through to the main menu
            case 8:
                splashImage = null;
                showMainMenu();
                showMainMenuScreen();
                break;
            // The first entry (inGame false) starts a fresh game when there is no save and loads
            // the save otherwise. Later entries resume the running game.
            case 2:
                if (!inGame)
                {
                    if (!hasSave())
                    {
                        restartGame();
                    }
                    else
                    {
                        loadSavedGame();
                    }
                }
                // The main menu becomes the state restartState returns to from the game.
                lastState = 8;
                showGameScreen();
                inGame = true;
                startGameThread();
                break;
            case 3:
                showScores();
                break;
            case 4:
                showHelpScreen();
                break;
            case 5:
                showAboutScreen();
                break;
            case 6:
                showOptionsMenu();
                break;
            case 9:
                try
                {
                    splashImage = loadSafeImage(-1);
                }
                catch (Exception e)
                {
                }
                screenState = state;
                repaintNow();
                // falls through to the splash screen
            case 7:
                setDisplay(this);
                // A new repaint thread is needed because stopThreads above ended the previous
                // loop.
                repaintThread = new Thread(this);
                repaintThread.start();
                break;
            default:
                break;
        }
        screenState = state;
    }

    public void handleKeys(long keys)
    {
        handleKeyEvent(keys);
    }

    public void onIdle(long keys)
    {
    }

    /**
     * Key handling outside the game: on the splash any bits open the menu once loading is done; in
     * the game, bit 0x4000 or 0x2000 goes to the main menu.
     */
    public void handleKeyEvent(long keys)
    {
        if (screenState == 7)
        {
            if (loaded)
            {
                switchState(1);
            }
        }
        else if (screenState == 2 && ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L))
        {
            switchState(8);
        }
    }

    /**
     * Every keyCodes position holding the code adds keyBits at that position, and the first twelve
     * also add keyFlagValues. Example: code 50 sits at position 2, giving 4 | 0x40000; code -5
     * sits at positions 20 and 21, giving 0x100000 | 0x200000.
     */
    int mapKey(int keyCode)
    {
        int bits = 0;
        for (int i = 0; i < keyCodes.length; i++)
        {
            if (keyCode == keyCodes[i])
            {
                bits |= keyBits[i];
            }
        }
        // Same index into keyCodes, so keyFlagValues[i] belongs to keyCodes[i] for i below 12.
        for (int i = 0; i < keyFlagValues.length; i++)
        {
            if (keyCode == keyCodes[i])
            {
                bits |= keyFlagValues[i];
            }
        }
        return bits;
    }

    /**
     * Runs on the platform's event thread; handleGameKeys only queues a key there, and the game
     * thread applies it in onTick.
     */
    public void keyPressed(int keyCode)
    {
        int bits = mapKey(keyCode);
        pressedKeys |= bits;
        keyState |= bits;
        if (bits != 0)
        {
            handleGameKeys(bits);
        }
    }

    /**
     * Clears the released bits and ends auto-repeat through resetCounters.
     */
    public void keyReleased(int keyCode)
    {
        int bits = mapKey(keyCode);
        keyState &= ~bits;
        if (bits != 0)
        {
            resetCounters(bits);
        }
    }

    public void keyRepeated(int keyCode)
    {
    }

    /**
     * gameLoop recognises the new thread as the game thread through this field.
     */
    void startGameThread()
    {
        gameThread = new Thread(this);
        gameThread.setPriority(Thread.MIN_PRIORITY);
        gameThread.start();
    }

    /**
     * Returns to the state shown before the current one, or to the main menu after the game, as
     * changeState records.
     */
    public void restartState()
    {
        switchState(lastState);
    }

    /**
     * Interrupts nothing: each loop ends at its next check because Thread.currentThread() no
     * longer equals the field.
     */
    public void stopThreads()
    {
        gameThread = null;
        repaintThread = null;
    }

    public void exitApp()
    {
        util.destroyApp(true);
    }

    /**
     * Restarts what hideNotify saved: a repaint thread for splash states 7 and 9, or the game
     * thread for state 2 when none runs. For state 2 pendingScreen stays 2 so runGame can see that
     * it is resuming.
     */
    public void showNotify()
    {
        if (pendingScreen != 7 && pendingScreen != 9)
        {
            if (pendingScreen == 2 && gameThread == null)
            {
                startGameThread();
            }
        }
        else
        {
            repaintThread = new Thread(this);
            repaintThread.start();
            pendingScreen = -1;
        }
    }

    /**
     * Acts only when this canvas was on screen; stops the loops and saves the state for
     * showNotify.
     */
    public void hideNotify()
    {
        if (wasVisible)
        {
            stopThreads();
            pendingScreen = screenState;
            wasVisible = false;
        }
    }

    public String getText(int id)
    {
        return util.getString(id);
    }

    /**
     * With inGame false the next entry into state 2 loads or starts a game instead of resuming.
     */
    public void resetGame()
    {
        inGame = false;
        switchState(1);
    }

    public boolean isInGame()
    {
        return inGame;
    }

    /**
     * Back and start both act like bit 0x4000: on the splash this opens the menu once loaded, in
     * the game it returns to the menu.
     */
    public void handleCommand(Command command, Displayable displayable)
    {
        if (command == backCommand || command == startCommand)
        {
            handleKeyEvent(16384L);
        }
    }

    /**
     * Eight sound slots, claimed in order by loadSound.
     */
    public void initMidlet(HighScoreMidlet midlet) throws IOException
    {
        initGame(midlet);
        util = midlet;
        int slots = 8;
        sounds = new AudioClip[slots];
        soundIds = new short[slots];
    }

    /**
     * Plays at volume 100 through playSoundAt.
     */
    public void playSound(int channel, int soundId, int loops, boolean flag)
    {
        playSoundAt(channel, soundId, loops, flag, 100);
    }

    /**
     * Channel 0 needs sound effects on, channels 1 and above need music on, and nothing plays when
     * both are off. A loop count of -1 becomes 0, and all clips are stopped first, so one clip
     * plays at a time; load and play errors are ignored.
     */
    public void playSoundAt(int channel, int soundId, int loops, boolean flag, int volume)
    {
        if (channel == 0 && !util.sfxOn || channel >= 1 && !util.musicOn || !util.sfxOn && !util.musicOn)
        {
            return;
        }
        try
        {
            int slot = loadSound(soundId);
            if (loops == -1)
            {
                loops = 0;
            }
            stopAllSounds();
            sounds[slot].play(loops, 5);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Linear search of soundIds; -1 when the id has no slot yet.
     */
    private int findSoundSlot(int soundId)
    {
        int slot;
        for (slot = 0; slot < soundIds.length && soundIds[slot] != soundId; slot++)
        {
        }
        if (slot < soundIds.length)
        {
            return slot;
        }
        return -1;
    }

    /**
     * Returns the slot of an already loaded clip. Otherwise it claims the next slot for the id and
     * loads its bytes: a packed entry only when util.getResourceCode() is 5, else a file named by
     * the hex id, e.g. 240 gives "/_F0.mmf". If loading fails the id keeps its slot with no clip,
     * so a later call loads into the same slot.
     */
    public int loadSound(int soundId) throws IOException
    {
        int slot = findSoundSlot(soundId);
        if (slot == -1)
        {
            slot = soundCount++;
            soundIds[slot] = (short) soundId;
        }
        else if (sounds[slot] != null)
        {
            return slot;
        }
        byte[] data = HighScoreMidlet.readResourceEntry(soundId);
        if (data != null)
        {
            if (util.getResourceCode() != 5)
            {
                throw new IOException();
            }
        }
        else
        {
            data = HighScoreMidlet.readResourceBytes("/_" + Integer.toHexString(soundId).toUpperCase() + ".mmf");
            if (data == null)
            {
                throw new IOException();
            }
        }
        sounds[slot] = new AudioClip(1, data, 0, data.length);
        return slot;
    }

    /**
     * Stops every loaded clip whatever the channel; an IllegalStateException ends the loop early.
     */
    public void stopSounds(int channel)
    {
        try
        {
            for (int i = 0; i < sounds.length; i++)
            {
                if (sounds[i] != null)
                {
                    sounds[i].stop();
                }
            }
        }
        catch (IllegalStateException e)
        {
        }
    }

    public void stopAllSounds()
    {
        stopSounds(0);
    }

    /**
     * Switches the light on with argument 600 or off, only where LCDLight.isSupported(); errors
     * are ignored.
     */
    public void setBacklight(int which, boolean on)
    {
        try
        {
            if (LCDLight.isSupported())
            {
                if (on)
                {
                    LCDLight.on(600);
                }
                else
                {
                    LCDLight.off();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds commands, labels and forms: texts 0, 2, 19, 1, 9 and 40 become the continue, help,
     * options, scores, exit and new-game labels, and images 6 to 12 the menu icons.
     */
    public void initMidletData(HighScoreMidlet midlet) throws IOException
    {
        initMidlet(midlet);
        // Must come before the forms below, which attach okCommand, backToMenu and cancelCommand.
        createCommands();
        resumeLabel = midlet.getString(0);
        helpLabel = midlet.getString(2);
        optionsLabel = midlet.getString(19);
        scoresLabel = midlet.getString(1);
        exitLabel = midlet.getString(9);
        newGameLabel = midlet.getString(40);
        createNewGameForm();
        menuIcons = new Image[7];
        for (int i = 0; i < menuIcons.length; i++)
        {
            menuIcons[i] = loadIconSafe(6 + i);
        }
        createHelpForm(midlet.getString(200));
        aboutLabel = midlet.getString(10);
        aboutForm = new Form(midlet.getString(10));
        aboutForm.append(midlet.getString(42) + midlet.getAppProperty("MIDlet-Version") + "\n(2004/10/26 12:48h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(okCommand);
        quitCommand = new Command(midlet.getString(44), Command.OK, 0);
    }

    /**
     * Form opened by the new-game row; backToMenu here starts a fresh game in onCommand and
     * cancelCommand returns to lastState.
     */
    public void createNewGameForm()
    {
        newGameForm = new Form(util.getString(40));
        newGameForm.append(util.getString(41));
        newGameForm.addCommand(backToMenu);
        newGameForm.addCommand(cancelCommand);
        newGameForm.setCommandListener(this);
    }

    /**
     * okCommand and cancelCommand carry the same text and type but are separate objects; onCommand
     * treats both as a return to lastState.
     */
    public void createCommands()
    {
        backToMenu = new Command(util.getString(35), Command.OK, 0);
        cancelCommand = new Command(util.getString(12), Command.BACK, 0);
        okCommand = new Command(util.getString(12), Command.BACK, 0);
    }

    /**
     * The first entry is text 0 while a game runs, else text 13 with a save and text 31 without
     * one. The newGameLabel entry appears only with a save or a running game.
     */
    public void showMainMenu()
    {
        boolean saved = hasSave();
        mainMenu = new List(util.getString(201), List.IMPLICIT);
        continueLabel = util.getString(inGame ? 0 : (saved ? 13 : 31));
        mainMenu.append(continueLabel, menuIcons[0]);
        if (saved || inGame)
        {
            mainMenu.append(newGameLabel, menuIcons[0]);
        }
        Vector extras = getExtraMenuItems();
        if (extras != null)
        {
            // entries come in triples: label, icon, visibility flags
            for (int i = 0; i < extras.size() / 3; i++)
            {
                int flags = ((Integer) extras.elementAt(i * 3 + 2)).intValue();
                if (!inGame && (flags & 1) == 1 || inGame && (flags & 2) == 2)
                {
                    mainMenu.append((String) extras.elementAt(i * 3), (Image) extras.elementAt(i * 3 + 1));
                }
            }
        }
        // Fixed rows follow; onCommand recognises them by comparing the selected string with these
        // label fields using ==.
        mainMenu.append(helpLabel, menuIcons[1]);
        mainMenu.append(optionsLabel, menuIcons[2]);
        mainMenu.append(aboutLabel, menuIcons[1]);
        mainMenu.append(exitLabel, menuIcons[4]);
        mainMenu.setCommandListener(this);
        if (quitCommand != null)
        {
            mainMenu.addCommand(quitCommand);
        }
    }

    /**
     * Hook returning label, icon and flag triples; flag bit 1 shows an item outside a game and bit
     * 2 inside one. None here.
     */
    public Vector getExtraMenuItems()
    {
        return null;
    }

    /**
     * Gives null on any failure, so a menu row may show without an icon.
     */
    Image loadIconSafe(int id)
    {
        try
        {
            return loadSafeImage(id);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * One "rank. name score" line per stored entry, ranks starting at 1.
     */
    public void showScores()
    {
        Form form = new Form(util.getString(1));
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < util.entryCount; i++)
        {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(util.entryNames[i]);
            buffer.append(" ");
            buffer.append(util.entryScores[i]);
            buffer.append("\n");
        }
        form.append(buffer.toString());
        form.addCommand(okCommand);
        form.setCommandListener(this);
        setDisplay(form);
    }

    public void createHelpForm(String text)
    {
        helpForm = new Form(util.getString(2));
        helpForm.append(text);
        helpForm.setCommandListener(this);
        helpForm.addCommand(okCommand);
    }

    public void showMainMenuScreen()
    {
        setDisplay(mainMenu);
    }

    public void showGameScreen()
    {
        setDisplay(this);
    }

    public void showHelpScreen()
    {
        setDisplay(helpForm);
    }

    public void showAboutScreen()
    {
        setDisplay(aboutForm);
    }

    /**
     * Rows are appended in option-index order (music, sound, vibration, light, then optionNames),
     * skipping absent ones; setOptionAndRefresh addresses rows by option index, so the two orders
     * must agree. applyOptions then sets each row's on or off icon.
     */
    public void showOptionsMenu()
    {
        optionsList = new List(util.getString(19), List.IMPLICIT);
        if (musicOption != -1)
        {
            optionsList.append(util.getString(3), null);
        }
        if (sfxOption != -1)
        {
            optionsList.append(util.getString(4), null);
        }
        if (vibrationOption != -1)
        {
            optionsList.append(util.getString(5), null);
        }
        if (lightOption != -1)
        {
            optionsList.append(util.getString(6), null);
        }
        if (optionNames != null)
        {
            for (int i = 0; i < optionNames.length; i++)
            {
                optionsList.append(optionNames[i], null);
            }
        }
        optionsList.setCommandListener(this);
        optionsList.addCommand(okCommand);
        applyOptions(optionValues);
        setDisplay(optionsList);
    }

    /**
     * The options list shows icon 6 for on and icon 5 for off.
     */
    public void setOptionAndRefresh(int index, boolean enabled)
    {
        setOption(index, enabled);
        if (optionsList != null)
        {
            String label = optionsList.getString(index);
            optionsList.set(index, label, enabled ? menuIcons[6] : menuIcons[5]);
        }
    }

    public void onMessage(String label)
    {
    }

    /**
     * Central command handler. okCommand and cancelCommand return to lastState on an action
     * thread; backToMenu on the new-game form starts a new game, elsewhere it opens state 1. In
     * the options list a selection flips that option; in the main menu the selected label picks
     * the next state. quitCommand on the main menu matches none of the first branches, so it also
     * acts on the highlighted row.
     */
    public void onCommand(Command command, Displayable displayable)
    {
        handleCommand(command, displayable);
        if (command != okCommand && command != cancelCommand)
        {
            if (command == backToMenu)
            {
                // restartGame runs first and inGame is set, so state 2 neither restarts nor loads
                // again.
                if (displayable == newGameForm)
                {
                    restartGame();
                    inGame = true;
                    startActionThread(2);
                }
                else
                {
                    switchState(1);
                }
            }
        }
        else
        {
            startActionThread(lastState);
        }
        if (displayable == optionsList && command == List.SELECT_COMMAND)
        {
            int index = optionsList.getSelectedIndex();
            setOptionAndRefresh(index, !getOption(index));
        }
        else if (displayable == mainMenu)
        {
            // A label matching none of the fields goes to onMessage, which does nothing here.
            String label = mainMenu.getString(mainMenu.getSelectedIndex());
            if (label == continueLabel)
            {
                startActionThread(2);
            }
            else if (label == newGameLabel)
            {
                lastState = 1;
                setDisplay(newGameForm);
            }
            else if (label == helpLabel)
            {
                startActionThread(4);
            }
            else if (label == scoresLabel)
            {
                startActionThread(3);
            }
            else if (label == aboutLabel)
            {
                startActionThread(5);
            }
            else if (label == optionsLabel)
            {
                startActionThread(6);
            }
            else if (label == exitLabel)
            {
                exitApp();
            }
            else
            {
                onMessage(label);
            }
        }
    }

    /**
     * switchState then runs on its own thread rather than inside the command callback.
     */
    void startActionThread(int state)
    {
        pendingAction = state;
        actionThread = new Thread(this);
        actionThread.start();
    }

    /**
     * Action threads only change state; the repaint and game threads both enter gameLoop, which
     * tells them apart.
     */
    public void run()
    {
        if (Thread.currentThread() == actionThread)
        {
            switchState(pendingAction);
        }
        else
        {
            gameLoop();
        }
    }

    public void loadMidlet(HighScoreMidlet midlet) throws IOException
    {
        initMidletData(midlet);
    }

    /**
     * Gregorian rule: divisible by 4, and by 400 when divisible by 100.
     */
    public boolean isLeapYear(int year)
    {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    // the date is packed as day << 24 | month << 16 | year
    public void setDate(int year, int month, int day)
    {
        currentDate = (day << 24) + (month << 16) + year;
    }

    /**
     * Unpacks day, month and year, adds a day and rolls over month and year; February gets 29 days
     * in leap years. Example: day 28 of month 2 in a year divisible by 4 but not by 100 becomes
     * day 29, and the next call gives day 1 of month 3.
     */
    public void advanceDate()
    {
        int day = (currentDate & ~0xffffff) >> 24;
        int month = (currentDate & 0xff0000) >> 16;
        int year = currentDate & 0xffff;
        byte daysInMonth = monthDays[month - 1];
        if (isLeapYear(year) && month == 2)
        {
            daysInMonth++;
        }
        if (++day > daysInMonth)
        {
            day = 1;
            if (++month > 12)
            {
                month = 1;
                year++;
            }
        }
        setDate(year, month, day);
    }

    /**
     * Shows "day. month-name. year", the month name coming from text 239 + month, e.g. month 3
     * uses text 242.
     */
    public String formatDate()
    {
        int month = (currentDate & 0xff0000) >> 16;
        return "" + ((currentDate & ~0xffffff) >> 24) + ". " + getText(239 + month) + ". " + (currentDate & 0xffff);
    }

    public void initDisplay(HighScoreMidlet midlet) throws IOException
    {
        loadMidlet(midlet);
    }

    /**
     * Reads the static game tables in a fixed order, reporting progress from 74 to 100: the map
     * bitmap, ten unit stat arrays, the inventory targets, goods and unit names, average goods
     * levels and the unit outline. A stream shorter than expected throws and aborts loading.
     */
    public void loadGameTables() throws IOException
    {
        InputStream mapStream = HighScoreMidlet.openResourceStream(176);
        DataInputStream mapData = new DataInputStream(mapStream);
        // 61 by 46 = 2806 cells, so 351 bytes are read and the last byte is only partly used.
        int rows = 61;
        int cols = 46;
        // The bit counter runs across the whole grid and is not reset per row, so one byte's bits
        // can continue into the next row.
        int bit = 0;
        byte packed = 0;
        mapGrid = new byte[rows][cols];
        // the map is stored one bit per cell, lowest bit first
        for (int x = 0; x < mapGrid.length; x++)
        {
            for (int y = 0; y < mapGrid[0].length; y++)
            {
                switch (bit)
                {
                    case 0:
                        packed = mapData.readByte();
                        if ((packed & 1) > 0)
                        {
                            mapGrid[x][y] = 1;
                        }
                        bit++;
                        break;
                    case 1:
                        if ((packed & 2) > 0)
                        {
                            mapGrid[x][y] = 1;
                        }
                        bit++;
                        break;
                    case 2:
                        if ((packed & 4) > 0)
                        {
                            mapGrid[x][y] = 1;
                        }
                        bit++;
                        break;
                    case 3:
                        if ((packed & 8) > 0)
                        {
                            mapGrid[x][y] = 1;
                        }
                        bit++;
                        break;
                    case 4:
                        if ((packed & 0x10) > 0)
                        {
                            mapGrid[x][y] = 1;
                        }
                        bit++;
                        break;
                    case 5:
                        if ((packed & 0x20) > 0)
                        {
                            mapGrid[x][y] = 1;
                        }
                        bit++;
                        break;
                    case 6:
                        if ((packed & 0x40) > 0)
                        {
                            mapGrid[x][y] = 1;
                        }
                        bit++;
                        break;
                    case 7:
                        if ((packed & 0x80) > 0)
                        {
                            mapGrid[x][y] = 1;
                        }
                        bit = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        mapStream.close();
        setLoadProgress(74);
        InputStream unitStream = HighScoreMidlet.openResourceStream(190);
        DataInputStream unitData = new DataInputStream(unitStream);
        // Twelve unit types; the stream holds twelve ints for each stat, one stat after another in
        // the order read below, 480 bytes in all.
        int unitTypes = 12;
        Unit.fieldOfViewUnused = new int[unitTypes];
        Unit.shots = new int[unitTypes];
        Unit.baseDamage = new int[unitTypes];
        Unit.maxMorale = new int[unitTypes];
        Unit.shortRange = new int[unitTypes];
        Unit.longRange = new int[unitTypes];
        Unit.fieldOfView = new int[unitTypes];
        Unit.maxHealth = new int[unitTypes];
        Unit.price = new int[unitTypes];
        Unit.upkeep = new int[unitTypes];
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.fieldOfViewUnused[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.shots[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.baseDamage[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.maxMorale[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.shortRange[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.longRange[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.fieldOfView[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.maxHealth[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.price[i] = unitData.readInt();
        }
        for (int i = 0; i < unitTypes; i++)
        {
            Unit.upkeep[i] = unitData.readInt();
        }
        unitStream.close();
        setLoadProgress(78);
        InputStream garrisonStream = HighScoreMidlet.openResourceStream(247);
        DataInputStream garrisonData = new DataInputStream(garrisonStream);
        // Rows 0 and 5 stay zero; only rows 1 to 4, eight ints each, come from the stream.
        Inventory.targets = new int[6][8];
        for (int i = 1; i < Inventory.targets.length - 1; i++)
        {
            for (int j = 0; j < Inventory.targets[0].length; j++)
            {
                Inventory.targets[i][j] = garrisonData.readInt();
            }
        }
        garrisonStream.close();
        setLoadProgress(80);
        goodsNames = new String[8];
        for (int i = 0; i < goodsNames.length; i++)
        {
            // Eight entries, indexed like costs, dailyOutput, basePrices and requirements.
            goodsNames[i] = getText(211 + i);
        }
        shipNames = new String[12];
        for (int i = 0; i < shipNames.length; i++)
        {
            shipNames[i] = getText(265 + i);
        }
        setLoadProgress(85);
        // Each goods level is the integer average of rows 1 to 4 for that column, e.g. 10, 20, 30
        // and 41 give 101 / 4 = 25.
        for (int i = 0; i < goodsNames.length; i++)
        {
            int sum = 0;
            for (int j = 0; j < Inventory.targets.length - 2; j++)
            {
                sum += Inventory.targets[j + 1][i];
            }
            Inventory.levels[i] = sum / (Inventory.targets.length - 2);
        }
        setLoadProgress(90);
        // The shape bytes are widened into an int matrix and turned once by 90 through
        // Unit.rotatePoints; drawCombatView rotates that result again per heading.
        byte[][] shape = HighScoreMidlet.splitBits(HighScoreMidlet.readResourceEntry(248), (byte) 4, (byte) 6, 11, 2);
        setLoadProgress(95);
        shapeMatrix = new int[shape.length][shape[0].length];
        for (int i = 0; i < shape.length; i++)
        {
            for (int j = 0; j < shape[0].length; j++)
            {
                shapeMatrix[i][j] = shape[i][j];
            }
        }
        shapeMatrix = Unit.rotatePoints(shapeMatrix, 90);
        setLoadProgress(100);
    }

    /**
     * Builds 60 territories from texts 320 to 379 and two-byte positions from resource 181, then
     * marks each on the map. If the position stream fails the remaining positions stay 0.
     */
    protected void initTerritories()
    {
        territories = new UnitType[60];
        activeTerritories = new Vector();
        ownedTerritories = new Vector();
        byte[][] positions = new byte[60][2];
        try
        {
            InputStream stream = HighScoreMidlet.openResourceStream(181);
            DataInputStream data = new DataInputStream(stream);
            for (int i = 0; i < positions.length; i++)
            {
                for (int j = 0; j < positions[0].length; j++)
                {
                    positions[i][j] = data.readByte();
                }
            }
            stream.close();
        }
        catch (Exception e)
        {
        }
        Vector known = new Vector();
        known.addElement(new UnitType(getText(328)));
        known.addElement(new UnitType(getText(365)));
        known.addElement(new UnitType(getText(348)));
        known.addElement(new UnitType(getText(342)));
        for (int i = 0; i < 60; i++)
        {
            // The third argument is whether known holds an entry built from the same text, judged
            // by UnitType.equals through Vector.contains; the last is nextRandom(4) + 1.
            UnitType territory = new UnitType(getText(320 + i), new int[] { positions[i][0], positions[i][1] }, known.contains(new UnitType(getText(320 + i))), HighScoreMidlet.nextRandom(4) + 1);
            territories[i] = territory;
        }
        for (int i = 0; i < 60; i++)
        {
            // Territory i overwrites its cell with i + 2, e.g. territory 5 becomes 7;
            // territories[cell - 2] reverses this, and any cell above 1 is a territory.
            int[] position = territories[i].position;
            mapGrid[position[0]][position[1]] = (byte) (i + 2);
        }
    }

    /**
     * kind 0 announces the first unseen territory within two cells of the unit, in a 5 by 5 square
     * clipped to the grid, with text 236 and returns true at once. kind 2 settles the pending
     * event, the event list and possibly a random event, returning whether any fired; other kinds
     * return false.
     */
    public boolean checkEvents(int kind)
    {
        boolean triggered = false;
        if (kind == 0)
        {
            int[] position = selectedUnit.position;
            for (int x = Math.max(0, position[0] - 2); x <= Math.min(mapGrid.length - 1, position[0] + 2); x++)
            {
                for (int y = Math.max(0, position[1] - 2); y <= Math.min(mapGrid[0].length - 1, position[1] + 2); y++)
                {
                    byte cell = mapGrid[x][y];
                    if (cell > 1)
                    {
                        UnitType territory = territories[cell - 2];
                        if (!territory.seen)
                        {
                            showMessage(replaceToken(getText(236), "$1", territory.name), phase);
                            territory.seen = true;
                            return true;
                        }
                    }
                }
            }
        }
        else if (kind == 2)
        {
            // A fulfilled pending event is settled through dismissEvent; being in phase 16, or
            // standing on a kind-2 event's territory while a panel shows, also counts as fired.
            if (pendingEvent != null && pendingEvent.check(this, util))
            {
                dismissEvent(pendingEvent);
                triggered = true;
            }
            else if (phase == 16)
            {
                triggered = true;
            }
            else if (pendingEvent != null && pendingEvent.kind == 2 && phase == 14 && selectedUnit.position[0] == pendingEvent.territory.position[0]
                    && selectedUnit.position[1] == pendingEvent.territory.position[1])
            {
                triggered = true;
            }
            if (events != null && events.size() > 0)
            {
                for (int i = 0; i < events.size(); i++)
                {
                    Piece event = (Piece) events.elementAt(i);
                    if (event.check(this, util))
                    {
                        applyEvent(event);
                        triggered = true;
                    }
                }
            }
            // After more than ten turns without one, a random event fires when nextRandom(14)
            // returns 10 or more.
            if (idleTurns > 10 && HighScoreMidlet.nextRandom(14) >= 10)
            {
                randomEvent();
                triggered = true;
            }
        }
        return triggered;
    }

    /**
     * One game turn, run from onTick every 13000 ms of map time: advances the date, charges upkeep
     * and updates markets, checks for a level gain, ages events, counts down offer and event
     * cooldowns, and refreshes the level bar.
     */
    public void updateTurn()
    {
        advanceDate();
        updateEconomy();
        checkLevelUp();
        idleTurns++;
        // A pending event whose postProcess returns false is cancelled, which charges its cost.
        if (pendingEvent != null && !pendingEvent.postProcess())
        {
            cancelEvent();
            pendingEvent = null;
        }
        for (int i = 0; i < events.size(); i++)
        {
            Piece event = (Piece) events.elementAt(i);
            if (event.turnsLeft > 0 && !event.postProcess())
            {
                // Stepping i back keeps the element that moves into this position from being
                // skipped.
                events.removeElementAt(i--);
            }
        }
        if (delayTicks > 0)
        {
            delayTicks--;
        }
        if (cooldownTicks > 0)
        {
            cooldownTicks--;
        }
        for (int i = 0; i < cooldowns.length; i++)
        {
            if (cooldowns[i][0] > 0)
            {
                cooldowns[i][0]--;
            }
        }
        updateProgress();
        needsRedraw = true;
    }

    /**
     * Shows the event text, returning to nextPhase when a panel is already open (phase 14) or to
     * the current phase otherwise. A chained event takes this one's place in the list; a final one
     * pays its gold and, when it carries goods, replaces the unit's cargo with a new Inventory of
     * the same type and capacity filled with the old cargo and then the event goods, keeping the
     * old price arrays. Goods need selectedUnit to be set.
     */
    public void applyEvent(Piece event)
    {
        showPanel(event.label, event.icon, null, phase == 14 ? nextPhase : phase, false, 233);
        if (event.next != null)
        {
            events.addElement(event.next);
            events.removeElement(event);
        }
        else
        {
            gold += event.gold;
            updateProgress();
            if (event.goods != null)
            {
                Inventory merged = Inventory.createWith(selectedUnit.cargo.type, selectedUnit.cargo.capacity);
                for (int i = event.goods.length - 1; i >= 0; i--)
                {
                    merged.fill(i, selectedUnit.cargo.ownedMaterials[i]);
                    merged.fill(i, event.goods[i]);
                }
                merged.basePrice = selectedUnit.cargo.basePrice;
                merged.priceRemainder = selectedUnit.cargo.priceRemainder;
                selectedUnit.cargo = merged;
            }
            events.removeElement(event);
        }
    }

    /**
     * Settles the pending event: a task shows text 224, a chained event becomes the new pending
     * one, and a final one pays its gold, shows its own text unless it was a task, and clears
     * pendingEvent. Panels return to returnPhase when one is already open.
     */
    public void dismissEvent(Piece event)
    {
        if (event.isTask)
        {
            showPanel(getText(224), loadSafeImage(163), null, phase == 14 ? returnPhase : phase, false, 246);
        }
        if (event.next != null)
        {
            pendingEvent = event.next;
        }
        else
        {
            gold += event.gold;
            updateProgress();
            if (event.label != null && event.label.length() > 0 && !event.isTask)
            {
                showPanel(event.label, event.icon, null, phase == 14 ? returnPhase : phase, false, 233);
            }
            pendingEvent = null;
        }
    }

    /**
     * Shows text 225 and charges the pending event's cost; gold can go below zero.
     */
    public void cancelEvent()
    {
        showPanel(getText(225), loadSafeImage(164), null, phase == 14 ? returnPhase : phase, false, 245);
        gold -= pendingEvent.cost;
        updateProgress();
        pendingEvent = null;
    }

    /**
     * On a win the unit's stamina is refilled, and a battle tied to the pending or extra event
     * settles that event. Otherwise combatPending marks an enemy whose cargo processPhase(0) takes
     * over, unless its health is gone, and phase 21 follows. On a loss text 221 shows and the
     * unit, enemy and path are dropped, leaving the player without a unit.
     */
    public void finishBattle(boolean won)
    {
        if (won)
        {
            selectedUnit.stamina = Unit.maxHealth[selectedUnit.unitIndex];
            if (hasPendingEvent)
            {
                // Set before dismissEvent so its panel returns to phase 21.
                phase = 21;
                dismissEvent(pendingEvent);
                hasPendingEvent = false;
                return;
            }
            if (hasPendingExtra)
            {
                phase = 21;
                applyEvent(pendingExtra);
                hasPendingExtra = false;
                return;
            }
            combatPending = true;
            if (targetUnit.health <= 0)
            {
                combatPending = false;
                targetUnit = null;
            }
            gotoPhase(21);
        }
        else
        {
            showPanel(getText(221), null, null, 0, false, 245);
            selectedUnit = null;
            targetUnit = null;
            pathPoints = null;
        }
    }

    /**
     * Text 220 panel whose return phase 23 restarts the game.
     */
    public void showNoGold()
    {
        showPanel(getText(220), loadSafeImage(169), null, 23, false, 245);
    }

    /**
     * Resets idleTurns. When hints are on and hint 14 is unseen, or when nextRandom(10) is 6 or
     * less, it adds a kind-2 event with variant index + 3 for a ready index (cooldown 0) and
     * restarts that cooldown. Otherwise text 417 shows with return phase 16, which starts a
     * battle.
     */
    public void randomEvent()
    {
        idleTurns = 0;
        if (tutorialDone && !hintSeen[14] || HighScoreMidlet.nextRandom(10) <= 6)
        {
            // Gives index 0 a one-turn cooldown so this event uses one of the other indexes.
            if (!hintSeen[14] && tutorialDone)
            {
                cooldowns[0][0] = 1;
            }
            Vector ready = new Vector(4);
            for (int i = 0; i < cooldowns.length; i++)
            {
                if (cooldowns[i][0] == 0)
                {
                    ready.addElement(new Integer(i));
                }
            }
            if (ready.size() > 0)
            {
                int index = ((Integer) ready.elementAt(HighScoreMidlet.nextRandom(ready.size()))).intValue();
                // The picked index restarts at its full cooldown of 20, 20, 40 or 30 turns.
                cooldowns[index][0] = cooldowns[index][1];
                index += 3;
                events.addElement(util.buildAction(2, index));
                tryFirstVisit(28, 1);
            }
        }
        else
        {
            showPanel(getText(417), loadSafeImage(173), null, 16, false, 245);
        }
    }

    /**
     * Replaces only the first occurrence; the token must be present and two characters long, since
     * the rest of the text is taken from index + 2. Example: ("At $1!", "$1", "X") gives "At X!".
     */
    protected static String replaceToken(String text, String token, String value)
    {
        int index = text.indexOf(token);
        return text.substring(0, index) + value + text.substring(index + 2);
    }

    /**
     * Chooses the variant passed to util.buildAction: kind 2 picks a random index whose cooldown
     * is 0 (0 when none), kind 0 gives nextRandom(2) + 1 and other kinds nextRandom(3). Unlike
     * randomEvent it does not restart any cooldown.
     */
    private Piece createEvent(int kind)
    {
        int variant = 0;
        if (kind == 2)
        {
            Vector ready = new Vector(4);
            for (int i = 0; i < cooldowns.length; i++)
            {
                if (cooldowns[i][0] == 0)
                {
                    ready.addElement(new Integer(i));
                }
            }
            if (ready.size() > 0)
            {
                variant = ((Integer) ready.elementAt(HighScoreMidlet.nextRandom(ready.size()))).intValue();
            }
        }
        else if (kind == 0)
        {
            variant = HighScoreMidlet.nextRandom(2) + 1;
        }
        else
        {
            variant = HighScoreMidlet.nextRandom(3);
        }
        return util.buildAction(kind, variant);
    }

    /**
     * Kind 12 shows pendingLeft (event kind 0) and any other kind pendingRight (event kind 1),
     * creating it on first view so the same offer returns until processPhase(0) drops it. The text
     * has tagged lines for gold, cost and turns, matched by icons 128, 149 and 150, and two
     * answers.
     */
    public void showOffer(int kind)
    {
        Image image;
        Piece offer;
        if (kind == 12)
        {
            int eventKind = 0;
            image = loadSafeImage(166);
            if (pendingLeft == null)
            {
                pendingLeft = createEvent(eventKind);
            }
            offer = pendingLeft;
        }
        else
        {
            int eventKind = 1;
            image = loadSafeImage(168);
            if (pendingRight == null)
            {
                pendingRight = createEvent(eventKind);
            }
            offer = pendingRight;
        }
        cursorIndex = 0;
        options = new String[] { getText(288), getText(289) };
        icons = new Image[] { loadSafeImage(128), loadSafeImage(149), loadSafeImage(150) };
        // Each lineBreakTag line takes the next icon from the list when drawPanel draws it.
        String text = offer.label + lineBreak + lineBreak;
        text = text + lineBreakTag + ": " + offer.gold + lineBreak;
        text = text + lineBreakTag + ": " + offer.cost + lineBreak;
        text = text + lineBreakTag + ": " + offer.turnsLeft + lineBreak;
        iconBelowText = false;
        layoutText(text, image, icons);
    }

    /**
     * Net worth: cash plus the unit's computeNetValue plus extraGold, the total spent on
     * buildings; getScore and the level system use it in thousands.
     */
    public long getTotalGold()
    {
        return gold + (selectedUnit == null ? 0 : selectedUnit.computeNetValue()) + extraGold;
    }

    /**
     * Sets the level bar width within 72 pixels less the marker width. Example: level 0 (1 to
     * 100), marker 8, worth 50000: span 6400, 6400 / 99 = 64, 64 * 49 / 100 = 31, plus half the
     * marker gives 35. At level 16 the bar is full; reaching the next threshold hands over to
     * checkLevelUp, which calls back here.
     */
    protected void updateProgress()
    {
        int markerWidth = minimapImage == null ? 1 : minimapImage.getWidth();
        long thousands = Math.max(levelThresholds[levelIndex], getTotalGold() / 1000L);
        int span = (72 - markerWidth) * 100;
        if (levelIndex < 16)
        {
            progressWidth = span / (levelThresholds[levelIndex + 1] - levelThresholds[levelIndex]) * ((int) thousands - levelThresholds[levelIndex]) / 100;
        }
        else
        {
            progressWidth = span / 100;
        }
        if (levelIndex < 16 && thousands >= levelThresholds[levelIndex + 1])
        {
            checkLevelUp();
            return;
        }
        progressWidth += markerWidth / 2;
    }

    /**
     * Raises levelIndex by at most one per call: the chain stops at the first threshold above the
     * current level that the worth reaches. Example: level 2 with 300 thousand fails entries 1 and
     * 2 on the level test and passes entry 3, giving level 3 and text 303 in the panel.
     */
    private void checkLevelUp()
    {
        long thousands = getTotalGold() / 1000L;
        int level = levelIndex;
        if (thousands >= levelThresholds[1] && level < 1)
        {
            level++;
        }
        else if (thousands >= levelThresholds[2] && level < 2)
        {
            level++;
        }
        else if (thousands >= levelThresholds[3] && level < 3)
        {
            level++;
        }
        else if (thousands >= levelThresholds[4] && level < 4)
        {
            level++;
        }
        else if (thousands >= levelThresholds[5] && level < 5)
        {
            level++;
        }
        else if (thousands >= levelThresholds[6] && level < 6)
        {
            level++;
        }
        else if (thousands >= levelThresholds[7] && level < 7)
        {
            level++;
        }
        else if (thousands >= levelThresholds[8] && level < 8)
        {
            level++;
        }
        else if (thousands >= levelThresholds[9] && level < 9)
        {
            level++;
        }
        else if (thousands >= levelThresholds[10] && level < 10)
        {
            level++;
        }
        else if (thousands >= levelThresholds[11] && level < 11)
        {
            level++;
        }
        else if (thousands >= levelThresholds[12] && level < 12)
        {
            level++;
        }
        else if (thousands >= levelThresholds[13] && level < 13)
        {
            level++;
        }
        else if (thousands >= levelThresholds[14] && level < 14)
        {
            level++;
        }
        else if (thousands >= levelThresholds[15] && level < 15)
        {
            level++;
        }
        else if (thousands >= levelThresholds[16] && level < 16)
        {
            level++;
        }
        if (level > levelIndex)
        {
            levelIndex++;
            updateProgress();
            showPanel(getText(226) + " '" + getText(300 + levelIndex) + "'!", loadSafeImage(165), null, phase == 14 ? returnPhase : phase, false, 246);
        }
    }

    /**
     * Charges the unit's upkeep, updates every active market and settles every owned territory. A
     * market whose update returns true is dropped from the active list and cleared, except for
     * currentTerritory: idleCounter is set back to 0 each time, so the test holds whenever the
     * territory is current and that market stays active.
     */
    public void updateEconomy()
    {
        if (selectedUnit != null)
        {
            gold -= Unit.upkeep[selectedUnit.unitIndex];
        }
        for (int i = 0; i < activeTerritories.size(); i++)
        {
            UnitType territory = (UnitType) activeTerritories.elementAt(i);
            if (currentTerritory != null && currentTerritory.equals(territory) && 1 >= idleCounter++)
            {
                territory.market.update();
                idleCounter = 0;
            }
            else if (territory.market.update())
            {
                activeTerritories.removeElementAt(i--);
                territory.market = null;
            }
        }
        for (int i = 0; i < ownedTerritories.size(); i++)
        {
            ((UnitType) ownedTerritories.elementAt(i)).settle();
        }
    }

    /**
     * A save exists when record store "PR2SG" opens without being created; any exception counts as
     * no save.
     */
    public boolean hasSave()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("PR2SG", false);
            if (store == null)
            {
                return false;
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Clears the old world, deletes the save store and sets up a new game: 60 territories, a
     * type-0 unit at cell (40, 30), 20000 gold, level 0 and the starting date. Choosing the first
     * answer of the opening dialog (text 381) comes back to phase 0 with confirmed set, which sets
     * tutorialDone and lets tryFirstVisit show hints.
     */
    public void newGame()
    {
        territories = null;
        activeTerritories = null;
        ownedTerritories = null;
        pendingEvent = null;
        events = null;
        System.gc();
        try
        {
            RecordStore store = RecordStore.openRecordStore("PR2SG", false);
            if (store != null)
            {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("PR2SG");
            }
        }
        catch (Exception e)
        {
        }
        initTerritories();
        extraGold = 0L;
        idleTurns = 0;
        cooldownTicks = 0;
        delayTicks = 0;
        events = new Vector();
        pendingEvent = null;
        levelIndex = 0;
        selectedUnit = new Unit(0, true);
        selectedUnit.position = new int[] { 40, 30 };
        setDate(1578, 8, 7);
        gold = 20000L;
        tutorialDone = false;
        // gotoPhase(0) frees pointerImage, so it is reloaded before showDialog measures its width.
        gotoPhase(0);
        pointerImage = loadSafeImage(54);
        showDialog(getText(381), loadSafeImage(169));
        // Reset after gotoPhase(0), whose processPhase already marked some hints seen while
        // tutorialDone was false.
        hintSeen = new boolean[hintSeen.length];
        // Direction 4 resets the view to the top-left and scrolls until the start cursor is on
        // screen.
        scrollMap(4, mapCursor);
        updateProgress();
    }

    /**
     * After util.loadGame, on the map the cursor goes two cells left of the unit (not below 2) and
     * two down, e.g. unit (40, 30) gives (38, 32); its sprite comes from the cell value capped at
     * 2.
     */
    public void loadSavedGame()
    {
        util.loadGame();
        if (phase == 0)
        {
            if (selectedUnit != null)
            {
                mapCursor[0] = Math.max(2, selectedUnit.position[0] - 2);
                mapCursor[1] = selectedUnit.position[1] + 2;
            }
            cursorSprite = cursorSprites[Math.min(2, mapGrid[mapCursor[0]][mapCursor[1]])];
        }
    }

    /**
     * Text panel without answers in phase 14; select returns to returnTo.
     */
    protected void showMessage(String text, int returnTo)
    {
        returnPhase = returnTo;
        options = null;
        layoutText(text, null, null);
        gotoPhase(14);
    }

    /**
     * Entering the game marks the trade view for redraw and stops sounds before changeState.
     */
    public void setState(int state)
    {
        if (state == 2)
        {
            needsRedraw = true;
            stopAllSounds();
        }
        changeState(state);
    }

    /**
     * Shows hint text 381 + hint once, returning to returnTo. The hint is marked seen even while
     * tutorialDone is false, when nothing shows and false is returned, so those hints never appear
     * later. Callers return on true; as the panel returns to the same phase, the next call then
     * shows the next unseen hint.
     */
    protected boolean tryFirstVisit(int hint, int returnTo)
    {
        if (!hintSeen[hint])
        {
            hintSeen[hint] = true;
            if (tutorialDone)
            {
                showPanel(getText(381 + hint), loadSafeImage(169), null, returnTo, false);
                return true;
            }
        }
        return false;
    }

    /**
     * null when loadImage fails; callers must cope with a missing image.
     */
    public Image loadSafeImage(int id)
    {
        Image image = null;
        try
        {
            image = loadImage(id);
        }
        catch (Exception e)
        {
        }
        return image;
    }

    /**
     * When the unit stands on a territory it becomes the unit's home and the current territory; a
     * seen one opens phase 2 directly, an unseen one is announced with text 236 first and marked
     * seen. Returns false elsewhere.
     */
    protected boolean tryTerritoryAction()
    {
        byte cell = mapGrid[selectedUnit.position[0]][selectedUnit.position[1]];
        if (cell > 1)
        {
            UnitType territory = territories[cell - 2];
            selectedUnit.homeTerritory = territory;
            currentTerritory = territory;
            if (territory.seen)
            {
                gotoPhase(2);
            }
            else
            {
                showMessage(replaceToken(getText(236), "$1", territory.name), 2);
                territory.seen = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Defers the change to the next onTick on the game thread; busy blocks key handling until
     * gotoPhase finishes.
     */
    protected void requestPhase(int next)
    {
        busy = true;
        requestedPhase = next;
        phaseRequested = true;
    }

    /**
     * Enters phase next: builds its menu or panel, applies an action confirmed in a dialog, or
     * redirects. A branch that returns early, usually after a nested gotoPhase, skips the final
     * assignment, so phase keeps what the nested call set; exceptions are swallowed and fall
     * through to it.
     */
    protected void processPhase(int next)
    {
        try
        {
            // Back on the map: takes over a beaten enemy, shows pending map hints and clears town
            // state.
            if (next == 0)
            {
                pendingMove = -1;
                tileMap = null;
                // With combatPending the enemy's cargo is taken; confirmed means the capture
                // dialog from phase 21 was accepted and the player switches to the enemy's unit
                // type and health, otherwise it keeps its own type and health.
                if (combatPending && confirmed)
                {
                    combatPending = false;
                    Unit merged = new Unit(targetUnit.unitIndex, true);
                    // Walks goods indexes from last to first; the condition also refills merged
                    // with the unit's own goods, and the loop ends early at an index where the
                    // unit holds goods and that fill returns 0. Each step copies the price data
                    // and moves the enemy's goods of that index into merged.
                    for (int i = targetUnit.cargo.ownedMaterials.length - 1; i >= 0
                            && (selectedUnit.cargo.ownedMaterials[i] <= 0 || merged.cargo.fill(i, selectedUnit.cargo.ownedMaterials[i]) != 0); i--)
                    {
                        merged.cargo.basePrice[i] = selectedUnit.cargo.basePrice[i];
                        merged.cargo.priceRemainder[i] = selectedUnit.cargo.priceRemainder[i];
                        targetUnit.cargo.price_plus_3_percent = new int[merged.cargo.ownedMaterials.length];
                        merged.cargo.moveFrom(i, targetUnit.cargo.ownedMaterials[i], targetUnit.cargo);
                    }
                    merged.cargo.basePrice = selectedUnit.cargo.basePrice;
                    merged.cargo.priceRemainder = selectedUnit.cargo.priceRemainder;
                    merged.health = targetUnit.health;
                    merged.morale = selectedUnit.morale;
                    merged.position = new int[] { selectedUnit.position[0], selectedUnit.position[1] };
                    selectedUnit = merged;
                    confirmed = false;
                    targetUnit = null;
                }
                else if (combatPending)
                {
                    combatPending = false;
                    Unit merged = new Unit(selectedUnit.unitIndex, true);
                    for (int i = targetUnit.cargo.ownedMaterials.length - 1; i >= 0
                            && (selectedUnit.cargo.ownedMaterials[i] <= 0 || merged.cargo.fill(i, selectedUnit.cargo.ownedMaterials[i]) != 0); i--)
                    {
                        merged.cargo.basePrice[i] = selectedUnit.cargo.basePrice[i];
                        merged.cargo.priceRemainder[i] = selectedUnit.cargo.priceRemainder[i];
                        targetUnit.cargo.price_plus_3_percent = new int[merged.cargo.ownedMaterials.length];
                        merged.cargo.moveFrom(i, targetUnit.cargo.ownedMaterials[i], targetUnit.cargo);
                    }
                    merged.health = selectedUnit.health;
                    merged.morale = selectedUnit.morale;
                    merged.position = new int[] { selectedUnit.position[0], selectedUnit.position[1] };
                    selectedUnit = merged;
                    targetUnit = null;
                }
                retreated = false;
                if (getScreenState() != 7)
                {
                    stopAllSounds();
                }
                // A confirmed dialog still unused here switches tutorialDone on, which is how the
                // opening dialog of newGame enables hints.
                if (confirmed)
                {
                    confirmed = false;
                    tutorialDone = true;
                }
                if (tryFirstVisit(1, 0))
                {
                    return;
                }
                if (tryFirstVisit(29, 0))
                {
                    return;
                }
                if (tryFirstVisit(2, 0))
                {
                    return;
                }
                if (hintSeen[3] && tryFirstVisit(9, 0))
                {
                    return;
                }
                if (currentTerritory != null && ownedTerritories.contains(currentTerritory) && tryFirstVisit(10, 0))
                {
                    return;
                }
                if (currentTerritory != null && currentTerritory.anyEnabled() && tryFirstVisit(11, 0))
                {
                    return;
                }
                currentTerritory = null;
                // Leaving town after an offer was shown blocks that offer for two turns and
                // forgets it, so the next visit creates a new one.
                if (pendingLeft != null)
                {
                    delayTicks = 2;
                    pendingLeft = null;
                }
                if (pendingRight != null)
                {
                    cooldownTicks = 2;
                    pendingRight = null;
                }
                // -1 keeps drawTravel from drawing until updateTravelBar sets a position.
                travelProgress = -1;
                nextPhase = 0;
            }
            else if (next != 1)
            {
                // Town menu. Without a unit, with less gold than unit type 0 costs and no building
                // here, the game is lost through showNoGold.
                if (next == 2)
                {
                    pendingMove = mapGrid[currentTerritory.position[0]][currentTerritory.position[1]];
                    pathPoints = null;
                    bgImage = bgImageAlt;
                    if (selectedUnit == null && gold < Unit.price[0] && !ownedTerritories.contains(currentTerritory))
                    {
                        showNoGold();
                        return;
                    }
                    if (selectedUnit != null)
                    {
                        selectedUnit.morale = Unit.maxMorale[selectedUnit.unitIndex];
                    }
                    if (currentTerritory.market == null)
                    {
                        currentTerritory.createStock();
                    }
                    if (!activeTerritories.contains(currentTerritory))
                    {
                        activeTerritories.addElement(currentTerritory);
                    }
                    String[] choices;
                    if (selectedUnit != null)
                    {
                        choices = new String[] { getText(230), getText(231), getText(232), getText(233), getText(234), getText(235) };
                    }
                    else
                    {
                        choices = new String[] { getText(230), getText(231), getText(232), getText(233), getText(234) };
                    }
                    showMenu(choices, null, null);
                    // Sound 242 plays only when arriving from the map, travel or a panel, not when
                    // coming back from a submenu.
                    if (phase <= 1 || phase == 14)
                    {
                        stopSounds(0);
                        playSound(0, 242, -1, false);
                    }
                    if (tryFirstVisit(3, 2))
                    {
                        return;
                    }
                    // Once hints are on, hint 14 shows on the first town visit with any cargo.
                    if (tutorialDone && !hintSeen[14] && selectedUnit != null)
                    {
                        for (int i = 0; i < selectedUnit.cargo.ownedMaterials.length; i++)
                        {
                            if (selectedUnit.cargo.ownedMaterials[i] > 0)
                            {
                                tryFirstVisit(14, 2);
                                return;
                            }
                        }
                    }
                }
                else if (next == 3)
                {
                    // Trade entry: without a unit only a territory with buildings can trade,
                    // market against warehouse (tradeMode 1); with a unit and no buildings here it
                    // trades market against cargo directly; with both, a three-row menu picks the
                    // pair.
                    bgImage = loadSafeImage(179);
                    nextPhase = 2;
                    if (tryFirstVisit(4, 3))
                    {
                        return;
                    }
                    if (tryFirstVisit(5, 3))
                    {
                        return;
                    }
                    if (currentTerritory.warehouse != null && tryFirstVisit(8, 3))
                    {
                        return;
                    }
                    // Holds the two column header icons that drawTrade shows.
                    icons = new Image[12];
                    if (selectedUnit == null)
                    {
                        if (ownedTerritories.contains(currentTerritory))
                        {
                            icons[0] = loadSafeImage(151);
                            icons[1] = loadSafeImage(153);
                            leftGarrison = currentTerritory.market;
                            rightGarrison = currentTerritory.warehouse;
                            // A kind-2 pending event is told, through applyTo, which territory's
                            // goods are traded.
                            if (pendingEvent != null && pendingEvent.kind == 2)
                            {
                                pendingEvent.applyTo(currentTerritory);
                            }
                            nextPhase = 2;
                            gotoPhase(4);
                            tradeMode = 1;
                            return;
                        }
                        options = null;
                        showPanel(getText(504), null, null, 2, false, 233);
                        return;
                    }
                    if (!ownedTerritories.contains(currentTerritory))
                    {
                        nextPhase = 2;
                        icons[0] = loadSafeImage(151);
                        icons[1] = loadSafeImage(152);
                        if (icons[1] == null)
                        {
                            icons[1] = arrowImage;
                        }
                        leftGarrison = selectedUnit.homeTerritory.market;
                        rightGarrison = selectedUnit.cargo;
                        if (pendingEvent != null && pendingEvent.kind == 2)
                        {
                            pendingEvent.applyTo(selectedUnit.homeTerritory);
                        }
                        gotoPhase(4);
                        return;
                    }
                    showMenu(new String[] { getText(255), getText(256), getText(257) }, null, null);
                }
                else if (next == 4)
                {
                    cursorIndex = 0;
                    pathPoints = null;
                    needsRedraw = true;
                }
                else if (next == 8)
                {
                    // Building view: one option per slot, starting where the cursor was left;
                    // icons 0 to 7 are the building images, 8 to 11 the info-line icons
                    // showBuildingInfo uses, and 12 the slot cursor.
                    nextPhase = -1;
                    options = new String[slotPositions.length];
                    cursorIndex = savedCursor;
                    bgImage = loadSafeImage(56);
                    icons = new Image[13];
                    for (int i = 0; i < unitIcons.length; i++)
                    {
                        icons[i] = unitIcons[i];
                    }
                    icons[8] = fortImage;
                    icons[9] = barracksImage;
                    icons[10] = stableImage;
                    icons[11] = farmImage;
                    icons[12] = loadSafeImage(118);
                    if (tryFirstVisit(6, 8))
                    {
                        return;
                    }
                    if (currentTerritory.warehouse != null && tryFirstVisit(7, 8))
                    {
                        return;
                    }
                    if (hintSeen[7] && tryFirstVisit(12, 8))
                    {
                        return;
                    }
                }
                else if (next == 9)
                {
                    // Confirmed removal of the building in savedCursor: its cost leaves extraGold
                    // without any gold returned, its goods stop being marked when no other slot
                    // has the same type, and with no building left the territory loses its
                    // warehouse and owned status.
                    if (confirmed)
                    {
                        confirmed = false;
                        int[] slots = currentTerritory.slots;
                        int building = slots[savedCursor];
                        extraGold -= costs[building];
                        slots[savedCursor] = -1;
                        boolean anyLeft = false;
                        boolean sameLeft = false;
                        // Stops once both answers are known.
                        for (int i = 0; i < slots.length && !(anyLeft && sameLeft); i++)
                        {
                            if (!anyLeft)
                            {
                                anyLeft = slots[i] != -1;
                            }
                            if (!sameLeft)
                            {
                                sameLeft = slots[i] != -1 && slots[i] == building;
                            }
                        }
                        if (!sameLeft)
                        {
                            currentTerritory.selected[building] = false;
                        }
                        if (!anyLeft)
                        {
                            currentTerritory.warehouse = null;
                            ownedTerritories.removeElement(currentTerritory);
                            currentTerritory.selected = null;
                        }
                        showPanel(getText(229), null, null, 8, false);
                        return;
                    }
                    // Coming back from the info page (phase 10) keeps the slot saved before it.
                    if (phase != 10)
                    {
                        savedCursor = cursorIndex;
                    }
                    showMenu(new String[] { getText(464), getText(291) }, null, null);
                }
                else if (next == 10)
                {
                    showBuildingInfo(currentTerritory.slots[savedCursor]);
                }
                else if (next == 11)
                {
                    // Build chooser; entering from phase 8 saves the slot, which the return from
                    // the dialog (phase 15) must not overwrite. Example: slot 3 chosen, type 6
                    // picked; showDialog moves 3 into savedCursor and 6 into lastCursor, and after
                    // a yes this branch writes slots[3] = 6 and moves 29600 from gold to
                    // extraGold.
                    if (phase != 15)
                    {
                        savedCursor = cursorIndex;
                    }
                    options = new String[goodsNames.length];
                    cursorIndex = 0;
                    if (confirmed)
                    {
                        confirmed = false;
                        currentTerritory.slots[savedCursor] = lastCursor;
                        if (!ownedTerritories.contains(currentTerritory))
                        {
                            ownedTerritories.addElement(currentTerritory);
                            // The first building makes the territory owned, with one selected flag
                            // per goods index.
                            currentTerritory.selected = new boolean[currentTerritory.market.ownedMaterials.length];
                        }
                        gold -= costs[lastCursor];
                        extraGold += costs[lastCursor];
                        if (currentTerritory.warehouse == null)
                        {
                            currentTerritory.warehouse = Inventory.create(0);
                        }
                        gotoPhase(8);
                        return;
                    }
                    showBuildingInfo(0);
                }
                else if (next == 6)
                {
                    // Buying: after a yes, lastCursor holds the unit type picked in the list; the
                    // unit starts at the territory and its price leaves gold.
                    if (confirmed)
                    {
                        confirmed = false;
                        selectedUnit = new Unit(lastCursor, true);
                        selectedUnit.homeTerritory = currentTerritory;
                        selectedUnit.position = new int[] { currentTerritory.position[0], currentTerritory.position[1] };
                        gold -= Unit.price[lastCursor];
                        updateProgress();
                        showPanel(getText(227), loadSafeImage(167), null, 5, false);
                        return;
                    }
                    cursorIndex = 0;
                    showShipInfo(0);
                }
                else if (next == 7)
                {
                    // Selling: a yes adds the unit's net value to gold and removes it; otherwise
                    // the menu of phase 5 opens.
                    if (confirmed)
                    {
                        confirmed = false;
                        gold += selectedUnit.computeNetValue();
                        selectedUnit = null;
                        showPanel(getText(284), loadSafeImage(167), null, 5, false);
                        gotoPhase(14);
                        return;
                    }
                    gotoPhase(5);
                    return;
                }
                else if (next == 5)
                {
                    // Healing after a yes charges healCost and restores full health. Without a
                    // unit this phase goes straight to buying.
                    if (confirmed)
                    {
                        confirmed = false;
                        gold -= selectedUnit.healCost();
                        selectedUnit.health = Unit.maxHealth[selectedUnit.unitIndex];
                        showPanel(getText(228), loadSafeImage(167), null, 5, false);
                        return;
                    }
                    bgImage = loadSafeImage(177);
                    if (tryFirstVisit(13, 5))
                    {
                        return;
                    }
                    if (tryFirstVisit(27, 5))
                    {
                        return;
                    }
                    if (selectedUnit == null)
                    {
                        gotoPhase(6);
                        return;
                    }
                    showMenu(new String[] { getText(260), getText(261), getText(262) }, null, null);
                }
                else if (next == 15)
                {
                    cursorIndex = 0;
                    confirmed = false;
                }
                else if (next == 16)
                {
                    // Full battle setup only when arriving from outside phases 16 to 22; inside a
                    // battle this phase only refreshes the stats between rounds.
                    if (phase < 16 || phase > 22)
                    {
                        nextPhase = 18;
                        selectedUnit.battlePos = new int[2];
                        stopSounds(0);
                        playSound(0, 243, -1, false);
                        if (hasPendingEvent)
                        {
                            targetUnit = new Unit(pendingEvent.unitType, false);
                        }
                        else if (hasPendingExtra)
                        {
                            targetUnit = new Unit(pendingExtra.unitType, false);
                        }
                        else
                        {
                            // Enemy type is the unit's own type plus 2 - nextRandom(5), clamped to
                            // 0 to 11; type 5 with a draw of 4 gives 3.
                            int enemyType = Math.min(Math.max(0, selectedUnit.unitIndex + (2 - HighScoreMidlet.nextRandom(5))), 11);
                            targetUnit = new Unit(enemyType, false);
                        }
                        // The enemy starts 40 + nextRandom(15) away on each axis, with a random
                        // sign per axis.
                        int sideX = HighScoreMidlet.nextRandom(2) > 0 ? -1 : 1;
                        targetUnit.battlePos = new int[2];
                        targetUnit.battlePos[0] = (40 + HighScoreMidlet.nextRandom(15)) * sideX;
                        int sideY = HighScoreMidlet.nextRandom(2) > 0 ? -1 : 1;
                        targetUnit.battlePos[1] = (40 + HighScoreMidlet.nextRandom(15)) * sideY;
                        scrollOffset[0] = (selectedUnit.battlePos[0] + targetUnit.battlePos[0]) / 2;
                        // The view centres between both units, raised by half the status bar
                        // height.
                        scrollOffset[1] = selectedUnit.battlePos[1] + targetUnit.battlePos[1] - statusHeight >> 1;
                        selectedUnit.heading = HighScoreMidlet.nextRandom(360);
                        targetHeading = selectedUnit.heading;
                        targetUnit.heading = HighScoreMidlet.nextRandom(360);
                        // Halfway between minRange and maxRange, e.g. 4 and 10 give 7.
                        selectedUnit.orbitRadius = selectedUnit.minRange() + (selectedUnit.maxRange() - selectedUnit.minRange() >> 1);
                        bgImage = null;
                        effectTiles = new byte[195];
                        Image ground = loadSafeImage(162);
                        // Ground tile 1 everywhere except where nextRandom(12) is 0, which picks a
                        // random frame of the ground strip, whose frame count is its width over
                        // its height.
                        for (int i = 0; i < effectTiles.length; i++)
                        {
                            if (HighScoreMidlet.nextRandom(12) < 1)
                            {
                                effectTiles[i] = (byte) (HighScoreMidlet.nextRandom(ground.getWidth() / ground.getHeight()) + 1);
                            }
                            else
                            {
                                effectTiles[i] = 1;
                            }
                        }
                        tileMap = new SpriteSheet(13, 15, ground, ground.getHeight(), ground.getHeight(), effectTiles);
                        nextPhase = 17;
                    }
                    System.gc();
                    icons = new Image[] { gateImage, wallImage, towerImage, ruinImage, castleImage };
                    // Health and morale in tenths, strength, field of view and maximum range,
                    // player first; drawBattle shows one icon row per column.
                    statsTable = new int[][] {
                        { selectedUnit.health / 10, selectedUnit.morale / 10, selectedUnit.strength, Unit.fieldOfView[selectedUnit.unitIndex], selectedUnit.maxRange() },
                        { targetUnit.health / 10, targetUnit.morale / 10, targetUnit.strength, Unit.fieldOfView[targetUnit.unitIndex], targetUnit.maxRange() } };
                }
                else if (next == 17)
                {
                    // Battle choice menu. Event battles omit text 502, and after a retreat text
                    // 503 is left out.
                    if (tryFirstVisit(15, 17))
                    {
                        return;
                    }
                    if (tryFirstVisit(16, 17))
                    {
                        options = null;
                        return;
                    }
                    if (hasPendingEvent)
                    {
                        showMenu(new String[] { getText(501), getText(503) }, null, null);
                    }
                    else if (!retreated)
                    {
                        showMenu(new String[] { getText(501), getText(502), getText(503) }, null, null);
                    }
                    else
                    {
                        showMenu(new String[] { getText(501), getText(502) }, null, null);
                    }
                    nextPhase = 0;
                }
                else if (next == 18)
                {
                    // Aiming: the aim point lies orbitRadius * 3 ahead along the heading. The view
                    // recentres between the units, whole 16-pixel tiles are shifted in effectTiles
                    // and the rest stays in subPixelOffset. Example: 16 moved by -21 gives -5,
                    // which becomes 11 with one tile shifted the other way.
                    retreated = false;
                    nextPhase = 19;
                    targetHeading = selectedUnit.heading;
                    int reach = selectedUnit.orbitRadius * 3;
                    selectedUnit.target = Unit.rotateVector(new int[] { reach, 0 }, selectedUnit.heading);
                    selectedUnit.target[0] += selectedUnit.battlePos[0];
                    selectedUnit.target[1] += selectedUnit.battlePos[1];
                    int[] center = { (selectedUnit.battlePos[0] + targetUnit.battlePos[0]) / 2, (selectedUnit.battlePos[1] + targetUnit.battlePos[1] - statusHeight) / 2 };
                    int[] shift = { center[0] - scrollOffset[0], center[1] - scrollOffset[1] };
                    scrollOffset = center;
                    int cellSize = 16;
                    subPixelOffset[0] += shift[0];
                    subPixelOffset[1] += shift[1];
                    // whole tiles scrolled are moved in the ground grid, the remainder stays as pixel offset
                    int tilesX = subPixelOffset[0] / cellSize;
                    subPixelOffset[0] = subPixelOffset[0] % cellSize;
                    if (subPixelOffset[0] < 0)
                    {
                        subPixelOffset[0] += 16;
                        tilesX--;
                    }
                    if (tilesX > 0)
                    {
                        Unit.shiftImage(effectTiles, 2, tilesX, 13, 15);
                    }
                    else if (tilesX < 0)
                    {
                        Unit.shiftImage(effectTiles, 3, -tilesX, 13, 15);
                    }
                    int tilesY = subPixelOffset[1] / cellSize;
                    subPixelOffset[1] = subPixelOffset[1] % cellSize;
                    if (subPixelOffset[1] < 0)
                    {
                        subPixelOffset[1] += 16;
                        tilesY--;
                    }
                    if (tilesY > 0)
                    {
                        Unit.shiftImage(effectTiles, 0, tilesY, 13, 15);
                    }
                    else if (tilesY < 0)
                    {
                        Unit.shiftImage(effectTiles, 1, -tilesY, 13, 15);
                    }
                    Unit.computeThreats(combatFlags, selectedUnit, targetUnit);
                    if (tryFirstVisit(17, 18))
                    {
                        return;
                    }
                    if (tryFirstVisit(18, 18))
                    {
                        return;
                    }
                    if (tryFirstVisit(19, 18))
                    {
                        return;
                    }
                    if (tryFirstVisit(20, 18))
                    {
                        return;
                    }
                    if (tryFirstVisit(21, 18))
                    {
                        return;
                    }
                    if (tryFirstVisit(22, 18))
                    {
                        return;
                    }
                }
                else if (next == 20)
                {
                    // With combatFlags[5] the action is automatic: action 4, then action 3 if that
                    // did not decide the fight. Otherwise flags 4 with 0 or 3 give rows 466 to
                    // 470; else flags 1 or 2 give 466, 467, 468 and 470; 0 or 3 alone give 466 and
                    // 470; 4 alone gives 469 and 470; none passes straight to phase 19.
                    if (combatFlags[5])
                    {
                        combatChoice = 4;
                        selectedUnit.applyAction(4, targetUnit);
                        if (Unit.resolve(selectedUnit, targetUnit) != null)
                        {
                            gotoPhase(22);
                            return;
                        }
                        combatChoice = 3;
                        selectedUnit.applyAction(3, targetUnit);
                        gotoPhase(22);
                        return;
                    }
                    icons = null;
                    if (combatFlags[4] && (combatFlags[0] || combatFlags[3]))
                    {
                        showMenu(new String[] { getText(466), getText(467), getText(468), getText(469), getText(470) }, null, icons);
                    }
                    else if (!combatFlags[1] && !combatFlags[2])
                    {
                        if (!combatFlags[0] && !combatFlags[3])
                        {
                            if (!combatFlags[4])
                            {
                                gotoPhase(19);
                                return;
                            }
                            showMenu(new String[] { getText(469), getText(470) }, null, icons);
                        }
                        else
                        {
                            showMenu(new String[] { getText(466), getText(470) }, null, icons);
                        }
                    }
                    else
                    {
                        showMenu(new String[] { getText(466), getText(467), getText(468), getText(470) }, null, icons);
                    }
                }
                else if (next == 19)
                {
                    // Enemy step: engage is called with both units, the flags are recomputed from
                    // the enemy's side, and a distance over 1520 ends the battle, dropping event
                    // ties, showing text 252 back to the map and setting retreated.
                    nextPhase = 18;
                    targetHeading = targetUnit.heading;
                    selectedUnit.engage(selectedUnit, targetUnit, this);
                    Unit.computeThreats(combatFlags, targetUnit, selectedUnit);
                    if (Unit.getDistance(selectedUnit.battlePos, targetUnit.battlePos) > 1520)
                    {
                        hasPendingEvent = false;
                        hasPendingExtra = false;
                        showMessage(getText(252), 0);
                        retreated = true;
                        targetUnit = null;
                        return;
                    }
                }
                else if (next == 21)
                {
                    // After a win, hints 25 and 26 come first, and while hints are on and either
                    // is unseen nothing else happens. Without a captured enemy the map returns;
                    // otherwise phase becomes 0 before showDialog, so the capture dialog's
                    // nextPhase is 0 and processPhase(0) performs or refuses the takeover.
                    if (tryFirstVisit(25, 21))
                    {
                        return;
                    }
                    if (tryFirstVisit(26, 21))
                    {
                        return;
                    }
                    if (tutorialDone && (!hintSeen[25] || !hintSeen[26]))
                    {
                        return;
                    }
                    if (targetUnit == null)
                    {
                        gotoPhase(0);
                        return;
                    }
                    phase = 0;
                    Image image = loadSafeImage(84 + targetUnit.unitIndex);
                    if (image == null)
                    {
                        image = loadSafeImage(84);
                    }
                    showDialog(getText(253), image);
                    return;
                }
                else if (next == 22)
                {
                    // A combatChoice outside 0 to 3 skips to nextPhase unresolved. Otherwise
                    // Unit.resolve decides: a winner ends the battle through finishBattle, and no
                    // winner shows the stats again (phase 16), whose select goes on to nextPhase.
                    if (combatChoice != 0 && combatChoice != 1 && combatChoice != 2 && combatChoice != 3)
                    {
                        overlayImage = null;
                        gotoPhase(nextPhase);
                        return;
                    }
                    Unit winner = Unit.resolve(selectedUnit, targetUnit);
                    if (winner != null)
                    {
                        if (winner == selectedUnit)
                        {
                            finishBattle(true);
                            return;
                        }
                        finishBattle(false);
                        return;
                    }
                    gotoPhase(16);
                    return;
                }
                else if (next == 13)
                {
                    // The right-hand offer is refused with text 254 while an event is pending,
                    // during cooldownTicks, or when nextRandom(10) is 4 or less; a refusal starts
                    // a two-turn wait if none runs.
                    bgImage = loadSafeImage(171);
                    if (tryFirstVisit(23, 13))
                    {
                        return;
                    }
                    if (tryFirstVisit(24, 13))
                    {
                        return;
                    }
                    if (pendingEvent != null || cooldownTicks > 0 || HighScoreMidlet.nextRandom(10) <= 4)
                    {
                        if (cooldownTicks <= 0)
                        {
                            cooldownTicks = 2;
                        }
                        showMessage(getText(254), 2);
                        return;
                    }
                    showOffer(13);
                }
                else if (next != 12)
                {
                    // Game over: back to the menu state and a fresh game.
                    if (next == 23)
                    {
                        resetGame();
                        restartGame();
                    }
                }
                else
                {
                    // The left-hand offer needs levelIndex 3 or more, else text 259; it is also
                    // refused while an event is pending, during delayTicks, or when nextRandom(10)
                    // is below 4.
                    bgImage = loadSafeImage(172);
                    if (levelIndex < 3)
                    {
                        showPanel(getText(259), loadSafeImage(166), null, 2, false);
                    }
                    else
                    {
                        if (pendingEvent != null || delayTicks > 0 || HighScoreMidlet.nextRandom(10) < 4)
                        {
                            if (delayTicks <= 0)
                            {
                                delayTicks = 2;
                            }
                            showMessage(getText(263), 2);
                            return;
                        }
                        showOffer(12);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // Reached only when the branch did not return; restarts the frame clock so the work above
        // is not counted as a long frame.
        resetTimer();
        phase = next;
    }

    /**
     * Runs the whole initialisation chain first; menuCommand uses text 43 and returnCommand has an
     * empty label.
     */
    public GameCanvas(HighScoreMidlet midlet) throws IOException
    {
        initDisplay(midlet);
        returnCommand = new Command("", Command.OK, 0);
        menuCommand = new Command(getText(43), Command.BACK, 0);
        setCommandListener(this);
    }

    /**
     * After the change, returnCommand and menuCommand appear only in the game (2) and on the
     * splash (7); errors from adding or removing them are ignored.
     */
    public void switchState(int state)
    {
        setState(state);
        try
        {
            if (state != 2 && state != 7)
            {
                removeCommand(menuCommand);
                removeCommand(returnCommand);
            }
            else
            {
                addCommand(returnCommand);
                addCommand(menuCommand);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fixed choices of MIDP size constants: menu text medium (0), panel and dialog text small (8);
     * markerOffsetX 2 shifts the unit marker on the map.
     */
    private void setupFonts()
    {
        switch (1)
        {
            case 0:
                menuFontSize = 8;
                break;
            case 1:
                menuFontSize = 0;
                break;
            case 2:
                menuFontSize = 16;
                break;
            default:
                break;
        }
        switch (0)
        {
            case 0:
                textFontSize = 8;
                break;
            case 1:
                textFontSize = 0;
                break;
            case 2:
                textFontSize = 16;
                break;
            default:
                break;
        }
        switch (0)
        {
            case 0:
                dialogFontSize = 8;
                break;
            case 1:
                dialogFontSize = 0;
                break;
            case 2:
                dialogFontSize = 16;
                break;
            default:
                break;
        }
        markerOffsetX = 2;
    }

    /**
     * Message panel in phase 14 whose select returns to returnTo; with below set the image is
     * drawn centred above the text instead of beside it.
     */
    public void showPanel(String text, Image image, Image[] images, int returnTo, boolean below)
    {
        returnPhase = returnTo;
        iconBelowText = below;
        options = null;
        layoutText(text, image, images);
        gotoPhase(14);
    }

    /**
     * Same, after stopping clips and playing soundId once.
     */
    public void showPanel(String text, Image image, Image[] images, int returnTo, boolean below, int soundId)
    {
        stopSounds(0);
        playSound(0, soundId, 1, false);
        showPanel(text, image, images, returnTo, below);
    }

    /**
     * Per-frame game logic on the game thread, in this order: key auto-repeat, the turn clock,
     * travel and arrival, a requested phase change, then the one queued key.
     */
    public void onTick(long delta)
    {
        // held direction keys repeat, faster the longer they are held
        if (pendingKey != -1 && (phase == 0 || phase == 18 || phase == 14
                || (phase == 15 || phase == 12 || phase == 13 || phase == 6 || phase == 11) && (pendingKey == 262144 || pendingKey == 524288)
                || phase == 16 || phase == 4 && (pendingKey == 65536 || pendingKey == 131072)))
        {
            // Fires every repeatDelay ms; after each five repeats the delay drops by 30 to no less
            // than 15, so 120, 90, 60, 30 and then 15 ms.
            repeatTimer = (int) (repeatTimer + delta);
            if (repeatTimer >= repeatDelay)
            {
                handleDirection(pendingKey);
                repeatTimer = 0;
                repeatCount++;
                if (repeatCount > 4)
                {
                    repeatCount = 0;
                    repeatDelay = Math.max(15, repeatDelay - 30);
                }
            }
        }
        // The turn clock pauses in battle (tileMap set) and while a message panel or dialog is
        // open.
        if (tileMap == null && phase != 14 && phase != 15)
        {
            turnTimer = (int) (turnTimer + delta);
        }
        if (turnTimer >= 13000)
        {
            updateTurn();
            turnTimer = 0;
        }
        // On arrival the unit moves to the target cell, then nearby unseen territories, then
        // events, then a territory on that cell are checked in turn; with none the map returns. A
        // zero travelTime arrives on the next frame.
        if (phase == 1)
        {
            if (travelTime > 0 && moveProgress < travelTime)
            {
                moveProgress = (int) (moveProgress + delta);
                updateTravelBar();
            }
            if (moveProgress >= travelTime)
            {
                travelTime = 0;
                moveProgress = 0;
                selectedUnit.position[0] = mapCursor[0];
                selectedUnit.position[1] = mapCursor[1];
                if (checkEvents(0))
                {
                    return;
                }
                if (checkEvents(2))
                {
                    return;
                }
                if (!tryTerritoryAction())
                {
                    gotoPhase(0);
                }
            }
        }
        // Phase changes requested by key handling run here on the game thread, before the next
        // queued key.
        if (phaseRequested)
        {
            phaseRequested = false;
            gotoPhase(requestedPhase);
        }
        if (keyQueued)
        {
            // Select (16384) and back (32768) go to handleAction; everything else to
            // handleDirection.
            if (queuedKey != 16384 && queuedKey != 32768)
            {
                handleDirection(queuedKey);
            }
            else
            {
                handleAction(queuedKey);
            }
            keyQueued = false;
        }
    }

    /**
     * Maps travel progress to the arrow's x inside the panel. Example: panel 96, tiles 8, arrow
     * 10, halfway: (96 - 8 - 10) * 50 / 100 = 39, plus (128 - 96) / 2 = 16 and 5 gives 60.
     */
    private void updateTravelBar()
    {
        int width = arrowImage.getWidth();
        travelProgress = (panelWidth - tileSize - width) * (moveProgress * 100 / travelTime) / 100;
        travelProgress += (getWidth() - panelWidth) / 2 + width / 2;
    }

    /**
     * Consecutive image ids starting at first; missing images give null entries.
     */
    private Image[] loadImages(int first, int count)
    {
        Image[] images = new Image[count];
        for (int i = 0; i < images.length; i++)
        {
            images[i] = loadSafeImage(first + i);
        }
        return images;
    }

    /**
     * Loading sequence run once by the splash thread: fonts, start sound, status bars
     * (statusHeight from the top bar, tileSize from frame image 64), map sprites, the start cursor
     * cell (37, 34), then the data tables. It ends at progress 0, which hides the bar.
     */
    public void loadAll() throws IOException
    {
        setLoadProgress(1);
        setupFonts();
        playSound(0, 240, -1, false);
        setLoadProgress(4);
        topBarImage = loadSafeImage(65);
        bottomBarImage = loadSafeImage(66);
        // Falls back to the top bar when image 66 is missing.
        if (bottomBarImage == null)
        {
            bottomBarImage = topBarImage;
        }
        statusHeight = topBarImage.getHeight();
        setLoadProgress(6);
        frameTiles = loadSafeImage(64);
        tileSize = frameTiles.getHeight();
        mapImage = loadSafeImage(40);
        scrollArrows = loadSafeImage(204);
        sineTable = sineBytes;
        setLoadProgress(8);
        setLoadProgress(10);
        setLoadProgress(20);
        unitImage = loadSafeImage(33);
        arrowImage = unitImage;
        flagMarker = loadSafeImage(182);
        setLoadProgress(40);
        siteImage = loadSafeImage(49);
        ownedSiteImage = loadSafeImage(53);
        setLoadProgress(50);
        activeSiteImage = loadSafeImage(58);
        minimapImage = loadSafeImage(187);
        cursorSprites = new Image[] { loadSafeImage(120), loadSafeImage(119), loadSafeImage(50) };
        cursorSprite = cursorSprites[0];
        setLoadProgress(70);
        hudImage = loadSafeImage(146);
        mapCursor = new int[] { 37, 34 };
        mapOffset = new int[2];
        mapOffset[0] = 0;
        mapOffset[1] = statusHeight;
        loadGameTables();
        setLoadProgress(0);
    }

    /**
     * Net worth in thousands, e.g. 123456 gives 123.
     */
    public int getScore()
    {
        return (int) (getTotalGold() / 1000L);
    }

    /**
     * Every command goes through onCommand first; menuCommand then acts as bit 0x4000 (main menu
     * from the game, start from the splash) and returnCommand as 0x8000, which in the game queues
     * the back action and on the splash also starts.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        onCommand(command, displayable);
        if (command == menuCommand)
        {
            handleGameKeys(16384L);
        }
        else if (command == returnCommand)
        {
            handleGameKeys(32768L);
        }
    }

    /**
     * Applies select (16384) and back (32768) for the current phase. Most branches only request a
     * phase that onTick enters on the next frame; panels and dialogs open directly through
     * showPanel and showDialog.
     */
    public void handleAction(int key)
    {
        select:
        {
            if (key == 16384)
            {
                if (phase == 0)
                {
                    touchCount = 0;
                    if (selectedUnit != null)
                    {
                        // Selecting the unit's own cell enters the territory there; any other cell
                        // of value 1 or more starts travel.
                        if (mapCursor[0] == selectedUnit.position[0] && mapCursor[1] == selectedUnit.position[1])
                        {
                            tryTerritoryAction();
                            return;
                        }
                        if (mapGrid[mapCursor[0]][mapCursor[1]] >= 1)
                        {
                            stopAllSounds();
                            playSound(0, 241, -1, false);
                            // steps = distance * 10 / 284, travelDistance = steps * 1.8 in
                            // integers, then times (200 + 20 * longRange) and 13 / 10. Example:
                            // distance 568, longRange 5: 20 steps, 20 + 16 = 36, 36 * 300 = 10800,
                            // 14040 ms. A distance below 29 gives no steps.
                            int steps = Unit.getDistance(selectedUnit.position, mapCursor) * 10 / 284;
                            travelDistance = steps + steps * 8 / 10;
                            travelTime = travelDistance * (200 + 20 * Unit.longRange[selectedUnit.unitIndex]);
                            travelTime = travelTime * 13 / 10;
                            // Panel wide enough for the travel bar and one arrow high.
                            layoutFrame(75 + 2 * tileSize, arrowImage.getHeight());
                            requestPhase(1);
                        }
                    }
                    else
                    {
                        // Without a unit only seen territories can be entered.
                        byte cell = mapGrid[mapCursor[0]][mapCursor[1]];
                        if (cell > 1)
                        {
                            UnitType territory = territories[cell - 2];
                            if (!territory.seen)
                            {
                                return;
                            }
                            currentTerritory = territory;
                            // Set before checkEvents so that any event panel returns to the town
                            // menu rather than the map.
                            phase = 2;
                            if (!checkEvents(2))
                            {
                                currentTerritory = territory;
                                requestPhase(2);
                            }
                        }
                    }
                }
                else if (phase == 2)
                {
                    // Town rows lead to phases 3, 12, 5, 8, 13 and 0; row 5 exists only with a
                    // unit.
                    switch (cursorIndex)
                    {
                        case 0:
                            requestPhase(3);
                            break;
                        case 1:
                            requestPhase(12);
                            break;
                        case 2:
                            requestPhase(5);
                            break;
                        case 3:
                            requestPhase(8);
                            break;
                        case 4:
                            requestPhase(13);
                            break;
                        case 5:
                            requestPhase(0);
                            break;
                        default:
                            break;
                    }
                }
                else if (phase == 3 && options != null)
                {
                    // nextPhase 3 makes back from the trade screen return here; tradeMode records
                    // the chosen pair.
                    nextPhase = 3;
                    tradeMode = cursorIndex;
                    switch (cursorIndex)
                    {
                        case 0:
                            icons[0] = loadSafeImage(151);
                            icons[1] = loadSafeImage(152);
                            if (icons[1] == null)
                            {
                                icons[1] = arrowImage;
                            }
                            leftGarrison = selectedUnit.homeTerritory.market;
                            rightGarrison = selectedUnit.cargo;
                            if (pendingEvent != null && pendingEvent.kind == 2)
                            {
                                pendingEvent.applyTo(selectedUnit.homeTerritory);
                            }
                            requestPhase(4);
                            break;
                        case 1:
                            icons[0] = loadSafeImage(151);
                            icons[1] = loadSafeImage(153);
                            leftGarrison = selectedUnit.homeTerritory.market;
                            rightGarrison = selectedUnit.homeTerritory.warehouse;
                            if (pendingEvent != null && pendingEvent.kind == 2)
                            {
                                pendingEvent.applyTo(selectedUnit.homeTerritory);
                            }
                            requestPhase(4);
                            break;
                        case 2:
                            icons[0] = loadSafeImage(153);
                            icons[1] = loadSafeImage(152);
                            if (icons[1] == null)
                            {
                                icons[1] = arrowImage;
                            }
                            leftGarrison = selectedUnit.homeTerritory.warehouse;
                            rightGarrison = selectedUnit.cargo;
                            if (pendingEvent != null && pendingEvent.kind == 2)
                            {
                                pendingEvent.applyTo(null);
                            }
                            requestPhase(4);
                            break;
                        default:
                            break;
                    }
                }
                else if (phase == 4)
                {
                    // In building-backed modes select flips the row's selected flag, allowed only
                    // when a slot holds the building type with that index.
                    if (tradeMode != 0)
                    {
                        boolean built = false;
                        for (int i = 0; i < currentTerritory.slots.length; i++)
                        {
                            if (currentTerritory.slots[i] != -1 && currentTerritory.slots[i] == cursorIndex)
                            {
                                built = true;
                            }
                        }
                        if (built)
                        {
                            currentTerritory.selected[cursorIndex] = !currentTerritory.selected[cursorIndex];
                        }
                        needsRedraw = true;
                    }
                }
                else if (phase == 8)
                {
                    // An empty slot opens the build chooser with the slot in lastCursor; a built
                    // one opens its actions.
                    if (currentTerritory.slots[cursorIndex] == -1)
                    {
                        lastCursor = cursorIndex;
                        requestPhase(11);
                    }
                    else if (!confirmed)
                    {
                        requestPhase(9);
                    }
                }
                else if (phase == 9)
                {
                    if (cursorIndex == 0)
                    {
                        requestPhase(10);
                    }
                    else
                    {
                        lastCursor = savedCursor;
                        showDialog(getText(264), icons[currentTerritory.slots[savedCursor]]);
                    }
                }
                else if (phase == 10)
                {
                    requestPhase(9);
                }
                else if (phase == 11)
                {
                    if (!confirmed)
                    {
                        if (gold < costs[cursorIndex])
                        {
                            showPanel(getText(222), null, null, 11, false, 233);
                            return;
                        }
                        showDialog(getText(223), icons[cursorIndex]);
                    }
                }
                else if (phase == 6)
                {
                    if (selectedUnit != null)
                    {
                        showPanel(getText(292), null, null, 6, false, 233);
                        return;
                    }
                    if (gold < Unit.price[cursorIndex])
                    {
                        showPanel(getText(418), loadSafeImage(167), null, 6, false, 233);
                        return;
                    }
                    showDialog(getText(293), loadSafeImage(84 + cursorIndex));
                }
                else if (phase == 5)
                {
                    switch (cursorIndex)
                    {
                        case 0:
                            requestPhase(6);
                            break;
                        case 1:
                        {
                            Image image = loadSafeImage(84 + selectedUnit.unitIndex);
                            if (image == null)
                            {
                                image = loadSafeImage(84);
                            }
                            String text = replaceToken(replaceToken(getText(285), "$1", shipNames[selectedUnit.unitIndex]), "$2",
                                    "" + selectedUnit.computeNetValue());
                            iconBelowText = false;
                            phase = 7;
                            showDialog(text, image);
                            break;
                        }
                        case 2:
                            if (selectedUnit.healCost() > 0)
                            {
                                showDialog(getText(294) + " " + selectedUnit.healCost() + " " + getText(295), loadSafeImage(167));
                                break;
                            }
                            showPanel(getText(296), loadSafeImage(167), null, 5, false);
                            break;
                        default:
                            break;
                    }
                }
                else if (phase == 14)
                {
                    requestPhase(returnPhase);
                }
                else if (phase == 15)
                {
                    if (cursorIndex == 0)
                    {
                        confirmed = true;
                        requestPhase(nextPhase);
                        handleAction(1048576);
                    }
                    else
                    {
                        requestPhase(nextPhase);
                    }
                }
                else if (phase == 17)
                {
                    switch (cursorIndex)
                    {
                        case 0:
                            requestPhase(18);
                            break select;
                        case 1:
                            if (!hasPendingEvent)
                            {
                                retreated = false;
                                int escape = (selectedUnit.strength + 10) * 12 + selectedUnit.health + selectedUnit.health / 5 + (selectedUnit.maxRange() + 2) * 15 + 500;
                                int pursuit = targetUnit.strength * 12 + targetUnit.health - targetUnit.health / 5 + selectedUnit.maxRange() * 15 - 200;
                                if (HighScoreMidlet.nextRandom(escape) >= HighScoreMidlet.nextRandom(pursuit))
                                {
                                    selectedUnit.health -= selectedUnit.health / 8;
                                    selectedUnit.morale -= selectedUnit.morale / 8;
                                    targetUnit.morale = 0;
                                    targetUnit.health /= 4;
                                    finishBattle(true);
                                    break select;
                                }
                                selectedUnit.morale = 0;
                                finishBattle(false);
                                break select;
                            }
                            break;
                        case 2:
                            break;
                        default:
                            break select;
                    }
                    retreated = true;
                    if (selectedUnit.maxRange() <= targetUnit.maxRange() && (selectedUnit.maxRange() != targetUnit.maxRange() || HighScoreMidlet.nextRandom(10) <= 7))
                    {
                        if (hasPendingEvent)
                        {
                            showPanel(getText(298), loadSafeImage(173), null, 18, false);
                        }
                        else
                        {
                            showPanel(getText(298), loadSafeImage(173), null, 17, false);
                        }
                    }
                    else
                    {
                        requestPhase(0);
                    }
                }
                else if (phase == 16)
                {
                    requestPhase(nextPhase);
                }
                else if (phase == 18)
                {
                    targetHeading = selectedUnit.heading;
                    selectedUnit.battlePos[0] = selectedUnit.target[0];
                    selectedUnit.battlePos[1] = selectedUnit.target[1];
                    requestPhase(20);
                }
                else if (phase == 19)
                {
                    targetUnit.battlePos = targetUnit.target;
                    if (combatChoice != 5)
                    {
                        requestPhase(22);
                    }
                    else
                    {
                        requestPhase(18);
                    }
                }
                else if (phase == 20)
                {
                    if (cursorIndex == 0 && combatFlags[4] && options.length == 2)
                    {
                        combatChoice = 3;
                        selectedUnit.applyAction(3, targetUnit);
                    }
                    else if (cursorIndex == 0 && (combatFlags[0] || combatFlags[3]) || (cursorIndex == 1 || cursorIndex == 2) && (combatFlags[1] || combatFlags[2])
                            || cursorIndex == 3 && combatFlags[4])
                    {
                        combatChoice = cursorIndex;
                        selectedUnit.applyAction(cursorIndex, targetUnit);
                    }
                    requestPhase(22);
                }
                else if (phase == 13 || phase == 12)
                {
                    if (cursorIndex == 0)
                    {
                        pendingEvent = phase == 13 ? pendingRight : pendingLeft;
                        requestPhase(2);
                    }
                    else if (cursorIndex == 1)
                    {
                        requestPhase(2);
                    }
                }
            }
        }
        if (key == 32768)
        {
            if (phase == 8)
            {
                requestPhase(2);
            }
            else if (phase == 11)
            {
                requestPhase(8);
            }
            else if (phase == 6)
            {
                if (selectedUnit == null)
                {
                    requestPhase(2);
                }
                else
                {
                    requestPhase(5);
                }
            }
            else if (phase == 4)
            {
                requestPhase(nextPhase);
            }
            else if (phase == 3)
            {
                requestPhase(2);
            }
            else if (phase == 5)
            {
                requestPhase(2);
            }
            else if (phase == 9)
            {
                requestPhase(8);
            }
            else if (phase == 10)
            {
                requestPhase(9);
            }
        }
    }

    /**
     * One tagged line each for cost, every bonus pair, dailyOutput and the description, with icons 8,
     * 10 (for bonuses), 9 and 11. Example: type 6 with {3, 1} gives four lines.
     */
    public void showBuildingInfo(int type)
    {
        Image image;
        if (type == -1)
        {
            image = null;
        }
        else
        {
            image = loadSafeImage(68 + type);
            if (image == null)
            {
                image = loadSafeImage(102 + type);
            }
        }
        int lines = 3;
        String text = goodsNames[type] + lineBreak;
        text = text + lineBreak;
        text = text + lineBreakTag + ": " + costs[type] + lineBreak;
        int[] bonus = requirements[type];
        for (int i = 0; i < bonus.length; i += 2)
        {
            text = text + lineBreakTag + ": " + bonus[i + 1] + " " + goodsNames[bonus[i]] + lineBreak;
            lines++;
        }
        text = text + lineBreakTag + ": " + dailyOutput[type] + lineBreak;
        text = text + lineBreakTag + ": " + HighScoreMidlet.productionCost(type);
        iconBelowText = false;
        Image[] lineImages = new Image[lines];
        lineImages[0] = icons[8];
        lineImages[lines - 2] = icons[9];
        lineImages[lines - 1] = icons[11];
        for (int i = 1; i < lines - 2; i++)
        {
            lineImages[i] = icons[10];
        }
        layoutText(text, image, lineImages);
    }

    public void showShipInfo(int type)
    {
        Image image = null;
        if (type != -1)
        {
            image = loadSafeImage(84 + type);
        }
        if (image == null)
        {
            image = loadSafeImage(84);
        }
        String text = shipNames[type] + lineBreak + lineBreak;
        text = text + lineBreakTag + ": " + Unit.price[type] + lineBreak;
        text = text + lineBreakTag + ": " + Unit.shots[type] + lineBreak;
        text = text + lineBreakTag + ": " + Unit.baseDamage[type] + lineBreak;
        text = text + lineBreakTag + ": " + Unit.maxMorale[type] / 10 + lineBreak;
        text = text + lineBreakTag + ": " + Unit.fieldOfView[type] + "%" + lineBreak;
        text = text + lineBreakTag + ": " + Unit.shortRange[type] + "-" + Unit.longRange[type] + lineBreak;
        text = text + lineBreakTag + ": " + Unit.upkeep[type];
        Image[] lineImages = icons;
        iconBelowText = false;
        layoutText(text, image, lineImages);
    }

    public void queueKey(int key)
    {
        if (!keyQueued)
        {
            queuedKey = key;
            keyQueued = true;
        }
    }

    public void handleDirection(int key)
    {
        if (phase == 0)
        {
            if (key == 1 && pendingEvent != null && pendingEvent.kind < 3)
            {
                Image[] lineImages = { loadSafeImage(128), loadSafeImage(149), loadSafeImage(150) };
                String text = pendingEvent.title + lineBreak + lineBreak;
                text = text + lineBreakTag + ": " + pendingEvent.gold + lineBreak;
                text = text + lineBreakTag + ": " + pendingEvent.cost + lineBreak;
                if (pendingEvent.turnsLeft >= 1)
                {
                    text = text + lineBreakTag + ": " + pendingEvent.turnsLeft + lineBreak;
                }
                iconBelowText = false;
                int slot = -1;
                boolean found = false;
                // find the first unit type the event asks for
                for (; pendingEvent.kind == 2 && !found && slot < pendingEvent.goods.length - 1; slot++, found = pendingEvent.goods[slot] > 0)
                {
                }
                if (pendingEvent.kind == 2)
                {
                    text = replaceToken(text, "$1", "" + pendingEvent.goods[slot]);
                }
                showPanel(getText(299) + lineBreak + text, null, lineImages, 0, false);
            }
            if (key == 65536 && mapCursor[0] > 0)
            {
                mapCursor[0]--;
                scrollMap(0, mapCursor);
            }
            else if (key == 131072 && mapCursor[0] < 60)
            {
                mapCursor[0]++;
                scrollMap(1, mapCursor);
            }
            else if (key == 262144 && mapCursor[1] > 0)
            {
                mapCursor[1]--;
                scrollMap(2, mapCursor);
            }
            else if (key == 524288 && mapCursor[1] < 45)
            {
                mapCursor[1]++;
                scrollMap(3, mapCursor);
            }
            if (mapGrid[mapCursor[0]][mapCursor[1]] == 0)
            {
                cursorSprite = cursorSprites[0];
                hoverName = "";
            }
            else if (mapGrid[mapCursor[0]][mapCursor[1]] == 1)
            {
                cursorSprite = cursorSprites[1];
                hoverName = "";
            }
            else
            {
                UnitType territory = territories[mapGrid[mapCursor[0]][mapCursor[1]] - 2];
                if (territory.seen)
                {
                    cursorSprite = cursorSprites[2];
                    hoverName = territory.name;
                    pendingKey = -1;
                }
                else
                {
                    cursorSprite = cursorSprites[1];
                    hoverName = "";
                }
            }
            if (cursorSprite == null)
            {
                cursorSprite = cursorSprites[1];
            }
            if (selectedUnit != null && events.size() > 0)
            {
                for (int i = 0; i < events.size(); i++)
                {
                    Piece event = (Piece) events.elementAt(i);
                    if (event.kind >= 3)
                    {
                        int[] position = event.territory.position;
                        if (event.turnsLeft > 0 && position[0] == mapCursor[0] && position[1] == mapCursor[1] && Unit.getDistance(selectedUnit.position, position) / 10 < 7)
                        {
                            cursorSprite = null;
                        }
                    }
                }
            }
        }
        else if (phase != 2 && phase != 3 && phase != 5 && phase != 20 && phase != 8 && phase != 9 && phase != 17 && phase != 7)
        {
            if (phase != 13 && phase != 12 && phase != 15)
            {
                if (phase == 4)
                {
                    if (key == 65536)
                    {
                        int moved = rightGarrison.moveTo(cursorIndex, 1, leftGarrison);
                        if (pendingEvent != null && pendingEvent.kind == 2)
                        {
                            pendingEvent.adjust(cursorIndex, moved);
                        }
                    }
                    else if (key == 131072)
                    {
                        int moved = rightGarrison.moveFrom(cursorIndex, 1, leftGarrison);
                        if (pendingEvent != null && pendingEvent.kind == 2)
                        {
                            pendingEvent.adjust(cursorIndex, -moved);
                        }
                    }
                    else if (key == 262144)
                    {
                        if (cursorIndex > 0)
                        {
                            cursorIndex--;
                        }
                        else
                        {
                            cursorIndex = rightGarrison.ownedMaterials.length - 1;
                        }
                    }
                    else if (key == 524288)
                    {
                        if (cursorIndex < rightGarrison.ownedMaterials.length - 1)
                        {
                            cursorIndex++;
                        }
                        else
                        {
                            cursorIndex = 0;
                        }
                    }
                    needsRedraw = true;
                    currentTerritory.market.refresh();
                }
                else if (phase == 11)
                {
                    if (key == 65536)
                    {
                        if (cursorIndex > 0)
                        {
                            cursorIndex--;
                        }
                        else
                        {
                            cursorIndex = goodsNames.length - 1;
                        }
                        showBuildingInfo(cursorIndex);
                    }
                    else if (key == 131072)
                    {
                        if (cursorIndex < goodsNames.length - 1)
                        {
                            cursorIndex++;
                        }
                        else
                        {
                            cursorIndex = 0;
                        }
                        showBuildingInfo(cursorIndex);
                    }
                }
                else if (phase == 6)
                {
                    if (key == 65536)
                    {
                        if (cursorIndex > 0)
                        {
                            cursorIndex--;
                        }
                        else
                        {
                            cursorIndex = shipNames.length - 2;
                        }
                        showShipInfo(cursorIndex);
                    }
                    else if (key == 131072)
                    {
                        if (cursorIndex < shipNames.length - 2)
                        {
                            cursorIndex++;
                        }
                        else
                        {
                            cursorIndex = 0;
                        }
                        showShipInfo(cursorIndex);
                    }
                }
                else if (phase == 18)
                {
                    int previousHeading = selectedUnit.heading;
                    if (key == 65536)
                    {
                        selectedUnit.heading += 5;
                        if (selectedUnit.heading > 359)
                        {
                            selectedUnit.heading -= 360;
                        }
                    }
                    else if (key == 131072)
                    {
                        selectedUnit.heading -= 5;
                        if (selectedUnit.heading < 0)
                        {
                            selectedUnit.heading += 360;
                        }
                    }
                    else if (key == 262144)
                    {
                        selectedUnit.rangeUp();
                    }
                    else if (key == 524288)
                    {
                        selectedUnit.rangeDown();
                    }
                    // the heading may only turn within the unit's firing arc
                    int maxTurn = 90 * Unit.fieldOfView[selectedUnit.unitIndex] / 100 / 2;
                    int minTurn = -maxTurn;
                    int turn = selectedUnit.heading - targetHeading;
                    if (turn > 180)
                    {
                        turn -= 360;
                    }
                    if (turn < -180)
                    {
                        turn += 360;
                    }
                    if (turn > maxTurn || turn < minTurn)
                    {
                        selectedUnit.heading = previousHeading;
                    }
                    int reach = selectedUnit.orbitRadius * 3;
                    selectedUnit.target = Unit.rotateVector(new int[] { reach, 0 }, selectedUnit.heading);
                    selectedUnit.target[0] += selectedUnit.battlePos[0];
                    selectedUnit.target[1] += selectedUnit.battlePos[1];
                    Unit.computeThreats(combatFlags, selectedUnit, targetUnit);
                }
            }
            else if (key == 65536 && options != null)
            {
                if (cursorIndex > 0)
                {
                    cursorIndex--;
                }
                else
                {
                    cursorIndex = options.length - 1;
                }
            }
            else if (key == 131072 && options != null)
            {
                if (cursorIndex < options.length - 1)
                {
                    cursorIndex++;
                }
                else
                {
                    cursorIndex = 0;
                }
            }
        }
        else if (key != 65536 && key != 262144 || options == null)
        {
            if ((key == 131072 || key == 524288) && options != null)
            {
                if (cursorIndex < options.length - 1)
                {
                    cursorIndex++;
                }
                else
                {
                    cursorIndex = 0;
                }
            }
        }
        else if (cursorIndex > 0)
        {
            cursorIndex--;
        }
        else
        {
            cursorIndex = options.length - 1;
        }
        if (phase == 14 || phase == 11 || phase == 6 || phase == 12 || phase == 13 || phase == 15 || phase == 16)
        {
            if (key == 262144 && scrollOffsetY < 0)
            {
                scrollOffsetY += 3;
            }
            else if (key == 524288 && scrollOffsetY > scrollLimit)
            {
                scrollOffsetY -= 3;
            }
        }
    }

    public void handleGameKeys(long keys)
    {
        if (getScreenState() == 2 && (keys & 0x4000L) == 0L)
        {
            if (busy)
            {
                return;
            }
            if ((keys & 1L) != 0L)
            {
                queueKey(1);
            }
            else if ((keys & 2L) != 0L)
            {
                queueKey(2);
            }
            else if ((keys & 8L) != 0L)
            {
                queueKey(8);
            }
            else if ((keys & 0x80L) != 0L)
            {
                queueKey(128);
            }
            else if ((keys & 0x200L) != 0L)
            {
                queueKey(512);
            }
            else if ((keys & 0x10000L) != 0L)
            {
                queueKey(65536);
                pendingKey = 65536;
            }
            else if ((keys & 0x20000L) != 0L)
            {
                queueKey(131072);
                pendingKey = 131072;
            }
            else if ((keys & 0x40000L) != 0L)
            {
                queueKey(262144);
                pendingKey = 262144;
            }
            else if ((keys & 0x80000L) != 0L)
            {
                queueKey(524288);
                pendingKey = 524288;
            }
            else if ((keys & 0x8000L) != 0L)
            {
                queueKey(32768);
            }
            else if ((keys & 0x100000L) != 0L)
            {
                queueKey(16384);
            }
            return;
        }
        handleKeys(keys);
    }

    public void resetCounters(long keys)
    {
        pendingKey = -1;
        repeatTimer = 0;
        repeatCount = 0;
        repeatDelay = 120;
        onIdle(keys);
    }

    protected SpriteSheet buildFrame(int width, int height)
    {
        int frameWidth = Math.max(width, tileSize * 2);
        int frameHeight = Math.max(height, tileSize * 2);
        int cols = frameWidth / tileSize;
        int rows = frameHeight / tileSize;
        byte[][] cells = new byte[cols][rows];
        for (int col = 0; col < cols; col++)
        {
            for (int row = 0; row < rows; row++)
            {
                if (col == 0)
                {
                    cells[col][row] = 8;
                }
                else if (col == cols - 1)
                {
                    cells[col][row] = 6;
                }
                else if (row == 0)
                {
                    cells[col][row] = 5;
                }
                else if (row == rows - 1)
                {
                    cells[col][row] = 7;
                }
                else
                {
                    cells[col][row] = 9;
                }
            }
        }
        cells[0][0] = 1;
        cells[0][rows - 1] = 4;
        cells[cols - 1][0] = 2;
        cells[cols - 1][rows - 1] = 3;
        byte[] flat = new byte[cols * rows];
        for (int col = 0; col < cols; col++)
        {
            for (int row = 0; row < rows; row++)
            {
                flat[cols * row + col] = cells[col][row];
            }
        }
        return new SpriteSheet(cols, rows, frameTiles, tileSize, tileSize, flat);
    }

    public void layoutFrame(int width, int height)
    {
        int maxHeight;
        if (phase != 18 && phase != 20)
        {
            maxHeight = getHeight() - statusHeight * 2 - 3;
        }
        else
        {
            maxHeight = getHeight() - statusHeight - 3;
        }
        scrollOffsetY = 0;
        scrollLimit = 0;
        if (height > maxHeight)
        {
            scrollLimit = maxHeight - height - 12;
            height = maxHeight;
        }
        if ((nextPhase == 13 || nextPhase == 12 || nextPhase == 15) && options != null)
        {
            scrollLimit += tileSize;
        }
        panelFrame = buildFrame(width, height);
        panelWidth = panelFrame.getWidth();
        panelHeight = panelFrame.getHeight();
    }

    private void setMenuLayout(String[] choices, Image image, int width, int height)
    {
        cursorIndex = 0;
        options = choices;
        popupIcon = image;
        layoutFrame(width, height);
    }

    private void setTextMenuLayout(Vector lines, String[] choices, Image image, int width, int height)
    {
        cursorIndex = 0;
        listLines = lines;
        options = choices;
        popupIcon = image;
        layoutFrame(width, height);
    }

    public void layoutTextMenu(String text, String[] choices, Image image)
    {
        int imageWidth = 0;
        int imageHeight = 0;
        if (image != null)
        {
            if (iconBelowText)
            {
                imageWidth = 0;
                imageHeight = image.getHeight();
            }
            else
            {
                imageWidth = image.getWidth() + 2;
                imageHeight = image.getHeight();
            }
        }
        Font font = Font.getFont(64, 0, dialogFontSize);
        int lineHeight = font.getHeight();
        Vector lines = HighScoreMidlet.wrapText(text, font, imageWidth);
        int textWidth = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            int lineWidth = font.stringWidth((String) lines.elementAt(i));
            if (lineWidth > textWidth)
            {
                textWidth = lineWidth;
            }
        }
        for (int i = 0; i < choices.length; i++)
        {
            int lineWidth = font.stringWidth(choices[i]);
            if (lineWidth > textWidth)
            {
                textWidth = lineWidth;
            }
        }
        int contentHeight = Math.max(lineHeight * (lines.size() + choices.length + 1), imageHeight);
        if (iconBelowText && image != null)
        {
            contentHeight = lineHeight * (lines.size() + choices.length + 1) + imageHeight;
            textWidth = Math.max(textWidth, image.getWidth() + 2);
        }
        int frameHeight = contentHeight + (tileSize * 2 + tileSize / 2);
        setTextMenuLayout(lines, choices, image, textWidth + (tileSize + tileSize / 2 + pointerImage.getWidth() + 1) + imageWidth, frameHeight);
        scrollLimit += lineHeight + 2;
    }

    public void showDialog(String text, Image image)
    {
        savedCursor = lastCursor;
        lastCursor = cursorIndex;
        lineIcons = null;
        layoutTextMenu(text, new String[] { getText(288), getText(289) }, image);
        nextPhase = phase;
        gotoPhase(15);
    }

    public void showMenu(String[] choices, Image image, Image[] choiceIcons)
    {
        lineIcons = choiceIcons;
        cursorIndex = 0;
        int textWidth = 0;
        Font font = Font.getFont(64, 0, menuFontSize);
        int lineHeight = font.getHeight();
        for (int i = 0; i < choices.length; i++)
        {
            int lineWidth = font.stringWidth(choices[i]);
            if (lineWidth > textWidth)
            {
                textWidth = lineWidth;
            }
        }
        int iconWidth = 0;
        int iconHeight = 0;
        if (choiceIcons != null)
        {
            int first;
            for (first = 0; choiceIcons[first] == null; first++)
            {
            }
            iconWidth = choiceIcons[first].getWidth() + 3;
            iconHeight = choiceIcons[first].getHeight() + 2;
        }
        int width = tileSize * 2 + textWidth + iconWidth + (pointerImage.getWidth() + 2) + tileSize / 2;
        int height = tileSize * 2 + Math.max(lineHeight, iconHeight) * choices.length + tileSize / 2;
        if (image != null)
        {
            if (iconBelowText)
            {
                width = Math.max(image.getWidth(), width);
                height += height + image.getHeight() + 2;
            }
            else
            {
                width += image.getWidth() + 2;
                height = Math.max(image.getHeight(), height);
            }
        }
        setMenuLayout(choices, image, width, height);
    }

    private void setTextLayout(Vector lines, Image image, Image[] images, int width, int height)
    {
        listLines = lines;
        popupIcon = image;
        lineIcons = images;
        layoutFrame(width, height);
    }

    public void layoutText(String text, Image image, Image[] images)
    {
        int imageWidth = 0;
        int imageHeight = 0;
        if (image != null)
        {
            if (iconBelowText)
            {
                imageWidth = 0;
                imageHeight = image.getHeight();
            }
            else
            {
                imageWidth = image.getWidth() + 2;
                imageHeight = image.getHeight();
            }
        }
        Font font = Font.getFont(64, 0, textFontSize);
        Vector lines = HighScoreMidlet.wrapText(text, font, imageWidth);
        int textWidth = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.elementAt(i).toString().trim();
            int iconIndex = 0;
            int lineWidth;
            if (line.startsWith(lineBreakTag))
            {
                lineWidth = font.stringWidth(line.substring(lineBreakTag.length(), line.length())) + images[iconIndex].getWidth() + 2;
                iconIndex++;
            }
            else
            {
                lineWidth = font.stringWidth(line);
            }
            if (lineWidth > textWidth)
            {
                textWidth = lineWidth;
            }
        }
        int lineHeight = font.getHeight();
        if (images != null)
        {
            lineHeight = Math.max(lineHeight, images[0].getHeight());
        }
        int contentHeight = Math.max(lineHeight * lines.size(), imageHeight);
        if (iconBelowText && image != null)
        {
            contentHeight = lineHeight * lines.size() + imageHeight;
            textWidth = Math.max(textWidth, image.getWidth() + 2);
        }
        int frameHeight = contentHeight + (tileSize * 2 + tileSize / 2);
        setTextLayout(lines, image, images, textWidth + (tileSize * 2 + tileSize / 2) + imageWidth, frameHeight);
    }

    // map cells are 2.84 pixels apart on screen
    public void scrollMap(int direction, int[] cursor)
    {
        int width = getWidth();
        int height = getHeight();
        if (direction == 1 && cursor[0] * 284 / 100 + mapOffset[0] > width - 35)
        {
            mapOffset[0] = Math.max(-(cursor[0] * 284 / 100 - (width - 35)), width - mapImage.getWidth());
        }
        else if (direction == 0 && cursor[0] * 284 / 100 + mapOffset[0] < 35 && mapOffset[0] < 0)
        {
            mapOffset[0] = -(cursor[0] * 284 / 100 - 35);
        }
        else if (direction == 2 && cursor[1] * 284 / 100 + mapOffset[1] < statusHeight + 35)
        {
            mapOffset[1] = Math.min(statusHeight - (cursor[1] * 284 / 100 - 35), statusHeight);
        }
        else if (direction == 3)
        {
            if (cursor[1] * 284 / 100 + mapOffset[1] > height - statusHeight - 35)
            {
                mapOffset[1] = Math.max(-(cursor[1] * 284 / 100 - (height - 35 - statusHeight)), height - statusHeight - mapImage.getHeight());
            }
        }
        else if (direction == 4)
        {
            mapOffset[0] = 0;
            mapOffset[1] = statusHeight;
            if (cursor[0] * 284 / 100 > width - 35)
            {
                scrollMap(1, cursor);
            }
            if (cursor[1] * 284 / 100 > height - 35 - statusHeight)
            {
                scrollMap(3, cursor);
            }
        }
        if (mapOffset[0] > 0)
        {
            mapOffset[0] = 0;
        }
    }

    private void drawFrame(Graphics graphics, int top)
    {
        int left = (getWidth() - panelWidth) / 2;
        panelFrame.paintAt(graphics, left, top);
    }

    private void drawMenu(Graphics graphics)
    {
        int top;
        if (phase != 20)
        {
            top = (getHeight() - panelHeight) / 2;
        }
        else
        {
            top = (getHeight() + statusHeight - panelHeight) / 2;
        }
        drawFrame(graphics, top);
        if (!hidePanelContent)
        {
            int left = (getWidth() - panelWidth) / 2;
            Font font = Font.getFont(64, 0, menuFontSize);
            graphics.setFont(font);
            int lineHeight = font.getHeight();
            if (popupIcon != null)
            {
                graphics.drawImage(popupIcon, left, top, 20);
                if (iconBelowText)
                {
                    top += popupIcon.getHeight() + 2;
                }
                else
                {
                    left += popupIcon.getWidth() + 2;
                }
            }
            int iconWidth = 0;
            int iconHeight = 0;
            if (lineIcons != null)
            {
                int first = 0;
                top += lineHeight / 2;
                for (; lineIcons[first] == null; first++)
                {
                }
                iconWidth = lineIcons[first].getWidth() + 3;
                iconHeight = lineIcons[first].getHeight() + 1;
            }
            int pointerWidth = pointerImage.getWidth() + 2;
            int rowHeight = Math.max(lineHeight, iconHeight);
            int clipTop = 0;
            int clipBottom = getHeight();
            // at most nine rows are visible, longer menus scroll
            if (options.length > 9)
            {
                clipTop = top + 12;
                clipBottom = clipTop + 9 * rowHeight;
                graphics.setClip(0, clipBottom + 2, getWidth(), scrollArrows.getHeight() / 2 + 1);
                graphics.drawImage(scrollArrows, getWidth() / 2, clipBottom + 2 - scrollArrows.getHeight() / 2, 17);
            }
            graphics.setClip(0, clipTop, getWidth(), clipBottom - clipTop);
            int rowTop = top + tileSize;
            int x = left + tileSize;
            int y = rowTop - rowHeight * Math.max(0, cursorIndex - 9 + 1);
            for (int i = 0; i < options.length; i++)
            {
                if (lineIcons != null && lineIcons[i] != null)
                {
                    graphics.drawImage(lineIcons[i], x + 1, y - lineHeight / 2, 20);
                }
                if (i == cursorIndex)
                {
                    graphics.drawImage(pointerImage, x + iconWidth, y + lineHeight / 2 - 2 + 2, 3);
                    graphics.setColor(11141120);
                }
                else
                {
                    graphics.setColor(3342336);
                }
                graphics.drawString(options[i], x + iconWidth + pointerWidth, y, 20);
                y += rowHeight;
            }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawPanel(Graphics graphics)
    {
        int top = (getHeight() - panelHeight) / 2;
        if (nextPhase >= 8 && nextPhase <= 11)
        {
            drawBackground(graphics);
            drawBuildings(graphics);
        }
        drawFrame(graphics, top);
        if (!hidePanelContent)
        {
            Font font = Font.getFont(64, 0, textFontSize);
            int lineHeight = font.getHeight();
            int left = (getWidth() - panelWidth) / 2;
            int clipTop = 0;
            int clipBottom = getHeight();
            if (scrollLimit < 0)
            {
                int arrowHeight = scrollArrows.getHeight() / 2;
                clipTop = top + 12;
                clipBottom = top + panelHeight - 12;
                if ((phase == 13 || phase == 12 || phase == 15) && options != null)
                {
                    clipBottom -= lineHeight + 1;
                }
                if (scrollOffsetY < 0)
                {
                    graphics.setClip(0, clipTop - arrowHeight - 2, getWidth(), arrowHeight);
                    graphics.drawImage(scrollArrows, getWidth() / 2, clipTop - arrowHeight - 2, 17);
                }
                if (scrollLimit < 0 && scrollOffsetY > scrollLimit)
                {
                    graphics.setClip(0, clipBottom + 2, getWidth(), arrowHeight);
                    graphics.drawImage(scrollArrows, getWidth() / 2, clipBottom + 2 - arrowHeight, 17);
                }
                top += 12;
            }
            else
            {
                top += tileSize;
            }
            graphics.setClip(0, clipTop, getWidth(), clipBottom - clipTop);
            graphics.setFont(font);
            int y = top + scrollOffsetY;
            int x = left + tileSize;
            try
            {
                if (popupIcon != null)
                {
                    if (iconBelowText)
                    {
                        graphics.drawImage(popupIcon, getWidth() / 2, y, 17);
                        y += popupIcon.getHeight();
                    }
                    else
                    {
                        graphics.drawImage(popupIcon, x, y - scrollOffsetY, 20);
                        x += popupIcon.getWidth() + 2;
                    }
                }
                graphics.setColor(3342336);
                int iconWidth = 0;
                int iconHeight = 0;
                if (lineIcons != null)
                {
                    int first;
                    for (first = 0; lineIcons[first] == null; first++)
                    {
                    }
                    iconWidth = lineIcons[first].getWidth() + 2;
                    iconHeight = lineIcons[first].getHeight();
                }
                int iconIndex = 0;
                for (int i = 0; i < listLines.size(); i++)
                {
                    String line = listLines.elementAt(i).toString();
                    // lines starting with the icon tag get the next line icon in front
                    if (lineIcons != null && iconIndex < lineIcons.length && lineIcons[iconIndex] != null && line.startsWith(lineBreakTag))
                    {
                        String rest = line.substring(lineBreakTag.length(), line.length() - 1);
                        graphics.drawImage(lineIcons[iconIndex], x + 1, y + lineHeight / 2, 6);
                        iconIndex++;
                        graphics.drawString(rest, x + iconWidth, y, 20);
                    }
                    else
                    {
                        graphics.drawString(line, x, y, 20);
                    }
                    y += Math.max(lineHeight, iconHeight);
                }
                int buttonX = (getWidth() - panelWidth) / 2 + tileSize;
                int buttonY = (getHeight() - panelHeight) / 2 + panelHeight - tileSize / 2;
                if ((phase == 13 || phase == 12 || phase == 15) && options != null)
                {
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    graphics.setColor(3342336);
                    if (cursorIndex == 0)
                    {
                        graphics.setColor(11141120);
                        graphics.drawImage(pointerImage, buttonX, buttonY - lineHeight / 2 - 2, 3);
                    }
                    graphics.drawString(options[0], buttonX + pointerImage.getWidth() + 2, buttonY, 36);
                    graphics.setColor(3342336);
                    if (cursorIndex == 1)
                    {
                        graphics.setColor(11141120);
                        graphics.drawImage(pointerImage, getWidth() - buttonX - pointerImage.getWidth() - 2 - font.stringWidth(options[1]),
                                buttonY - lineHeight / 2 - 2, 3);
                    }
                    graphics.drawString(options[1], getWidth() - buttonX, buttonY, 40);
                }
            }
            catch (Exception e)
            {
            }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawHud(Graphics graphics)
    {
        graphics.drawImage(topBarImage, 0, 0, 20);
        graphics.drawImage(bottomBarImage, 0, getHeight(), 36);
        graphics.drawImage(hudImage, 0, 0, 20);
        graphics.setColor(238);
        graphics.fillRect(22, 138, progressWidth, 1);
        if (minimapImage != null)
        {
            graphics.drawImage(minimapImage, progressWidth + 22, 138 + minimapImage.getHeight() / 2 - 1, 3);
        }
        else
        {
            graphics.setColor(16777113);
            graphics.fillRect(progressWidth + 22, 138, 1, 1);
        }
        String prefix = "";
        String title;
        if (phase == 4)
        {
            title = goodsNames[cursorIndex] + ": " + rightGarrison.basePrice[cursorIndex];
        }
        else if (phase >= 2 && phase <= 13 || nextPhase >= 2 && nextPhase <= 13)
        {
            title = currentTerritory.name;
        }
        else
        {
            title = prefix + formatDate();
        }
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(16777164);
        graphics.drawString(title, getWidth() / 2 + 6, 2, 17);
        graphics.drawString("" + gold, 94, getHeight() - 11, 24);
        if (phase == 8 || phase == 11 || phase == 6 || phase == 4 || phase == 3 || phase == 5 || phase == 9 || phase == 10)
        {
            graphics.drawImage(backdropImage, 0, getHeight() - 1, 36);
        }
    }

    private void drawTrade(Graphics graphics)
    {
        if (!needsRedraw)
        {
            return;
        }
        graphics.setFont(Font.getFont(64, 0, 8));
        int[] leftCounts = leftGarrison.ownedMaterials;
        int[] rightCounts = rightGarrison.ownedMaterials;
        int column = 50;
        int middleWidth = gridImage.getWidth();
        int half = column + middleWidth / 2;
        int headerHeight = 14;
        int left = (getWidth() - 2 * column - middleWidth) / 2;
        int top = (getHeight() - 96 - headerHeight) / 2;
        graphics.setColor(14011061);
        graphics.fillRect(left + 1, top + 1, column * 2 + middleWidth - 2, headerHeight - 1);
        graphics.setColor(9470308);
        graphics.drawRect(left, top, column * 2 + middleWidth - 1, headerHeight);
        graphics.drawRect(left, top, half, headerHeight);
        graphics.drawImage(icons[0], left + 2, top + 2, 20);
        graphics.drawImage(icons[1], left + half + 1 + 2, top + 2, 20);
        graphics.setColor(0);
        if (leftGarrison.isLocal())
        {
            graphics.drawString((leftGarrison.capacity - leftGarrison.free) + "/" + leftGarrison.capacity,
                    left + half - 3, top + headerHeight, 40);
        }
        if (rightGarrison.isLocal())
        {
            graphics.drawString((rightGarrison.capacity - rightGarrison.free) + "/" + rightGarrison.capacity,
                    left + 2 * half - 2, top + headerHeight, 40);
        }
        int rowsTop = top + headerHeight;
        for (int row = 0; row < 8; row++)
        {
            int sourceY;
            if (row != 0 && row != 1 && row != 4 && row != 5)
            {
                sourceY = 12;
            }
            else
            {
                sourceY = 0;
            }
            graphics.setClip(left, rowsTop + row * 12, 25, 12);
            graphics.drawImage(tileImage, left - column, rowsTop + row * 12 - sourceY, 20);
            graphics.setClip(left + 25, rowsTop + row * 12, 25, 12);
            graphics.drawImage(tileImage, left + 25, rowsTop + row * 12 - sourceY, 20);
            graphics.setClip(left + column + middleWidth, rowsTop + row * 12, column, 12);
            graphics.drawImage(tileImage, left + 25 + middleWidth, rowsTop + row * 12 - sourceY, 20);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.drawImage(gridImage, left + column, rowsTop, 20);
        for (int i = 0; i < leftCounts.length; i++)
        {
            int countColor;
            if (i == cursorIndex)
            {
                graphics.setColor(14483456);
                graphics.drawRect(left, rowsTop + i * 12, column * 2 + middleWidth - 1, 11);
                graphics.drawRect(left - 1, rowsTop + i * 12 - 1, 2 * column + middleWidth + 1, 13);
                countColor = 0;
            }
            else
            {
                countColor = 3342336;
            }
            graphics.setColor(countColor);
            graphics.drawString("" + leftCounts[i], left + 25 - 2, rowsTop + 2 + i * 12, 24);
            int priceColor;
            if (i == cursorIndex)
            {
                if (tradeMode != 1 && tradeMode != 2 || currentTerritory.selected == null || !currentTerritory.selected[i])
                {
                    priceColor = 16777215;
                }
                else
                {
                    priceColor = 65280;
                }
            }
            else if (tradeMode != 1 && tradeMode != 2 || currentTerritory.selected == null || !currentTerritory.selected[i])
            {
                priceColor = 14540253;
            }
            else
            {
                priceColor = 56576;
            }
            graphics.setColor(priceColor);
            graphics.drawString("" + leftGarrison.price_minus_3_percent[i], left + column - 1, rowsTop + 2 + i * 12, 24);
        }
        int right = left + (2 * column + middleWidth);
        for (int i = 0; i < rightCounts.length; i++)
        {
            int countColor;
            if (i == cursorIndex)
            {
                countColor = 0;
            }
            else
            {
                countColor = 3342336;
            }
            graphics.setColor(countColor);
            graphics.drawString("" + rightCounts[i], right - 2, rowsTop + 2 + i * 12, 24);
            int priceColor;
            if (i == cursorIndex)
            {
                if (tradeMode != 1 && tradeMode != 2 || currentTerritory.selected == null || !currentTerritory.selected[i])
                {
                    priceColor = 16777215;
                }
                else
                {
                    priceColor = 65280;
                }
            }
            else if (tradeMode != 1 && tradeMode != 2 || currentTerritory.selected == null || !currentTerritory.selected[i])
            {
                priceColor = 14540253;
            }
            else
            {
                priceColor = 56576;
            }
            graphics.setColor(priceColor);
            graphics.drawString("" + leftGarrison.price_plus_3_percent[i], right - 25 - 3, rowsTop + 2 + i * 12, 24);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
        needsRedraw = false;
    }

    private void drawTravel(Graphics graphics)
    {
        if (travelProgress <= 0)
        {
            return;
        }
        drawFrame(graphics, (getHeight() - panelHeight) / 2);
        graphics.setColor(187);
        int left = (getWidth() - panelWidth) / 2 + tileSize / 2;
        graphics.fillRoundRect(left, (getHeight() - panelHeight) / 2 + tileSize / 2, travelProgress + arrowImage.getWidth() - left, panelHeight - tileSize, 4, 4);
        graphics.drawImage(arrowImage, travelProgress - 2, getHeight() / 2, 6);
    }

    private void drawMap(Graphics graphics)
    {
        if (mapImage != null)
        {
            graphics.drawImage(mapImage, mapOffset[0], mapOffset[1], 20);
        }
        for (int i = 0; i < territories.length; i++)
        {
            UnitType territory = territories[i];
            if (territory.seen)
            {
                int[] position = territory.position;
                if (ownedTerritories.contains(territory))
                {
                    if (territory.anyEnabled())
                    {
                        graphics.drawImage(activeSiteImage, position[0] * 284 / 100 - siteImage.getWidth() / 2 + mapOffset[0],
                                position[1] * 284 / 100 - siteImage.getHeight() / 2 + mapOffset[1], 20);
                    }
                    else
                    {
                        graphics.drawImage(ownedSiteImage, position[0] * 284 / 100 - siteImage.getWidth() / 2 + mapOffset[0],
                                position[1] * 284 / 100 - siteImage.getHeight() / 2 + mapOffset[1], 20);
                    }
                }
                else
                {
                    graphics.drawImage(siteImage, position[0] * 284 / 100 - siteImage.getWidth() / 2 + mapOffset[0],
                            position[1] * 284 / 100 - siteImage.getHeight() / 2 + mapOffset[1], 20);
                }
            }
        }
        if (selectedUnit != null)
        {
            if (events.size() > 0)
            {
                for (int i = 0; i < events.size(); i++)
                {
                    Piece event = (Piece) events.elementAt(i);
                    if (event.kind >= 3)
                    {
                        int[] position = event.territory.position;
                        if (event.turnsLeft > 0 && Unit.getDistance(selectedUnit.position, position) / 10 < 7)
                        {
                            Image image = null;
                            switch (event.kind)
                            {
                                case 3:
                                    image = loadSafeImage(183);
                                    break;
                                case 4:
                                    image = loadSafeImage(184);
                                    break;
                                case 5:
                                    image = loadSafeImage(186);
                                    break;
                                case 6:
                                    image = loadSafeImage(185);
                                    break;
                                default:
                                    break;
                            }
                            graphics.drawImage(image, position[0] * 284 / 100 + mapOffset[0], position[1] * 284 / 100 + mapOffset[1] + 5, 33);
                        }
                    }
                }
            }
            if (phase != 1)
            {
                int[] position = selectedUnit.position;
                graphics.drawImage(arrowImage, position[0] * 284 / 100 + mapOffset[0] + markerOffsetX, position[1] * 284 / 100 - 5 + mapOffset[1], 3);
            }
        }
        if (phase == 1 && moveProgress < travelTime)
        {
            drawTravel(graphics);
        }
        if (phase == 0 && cursorSprite != null)
        {
            graphics.drawImage(cursorSprite, mapCursor[0] * 284 / 100 + mapOffset[0], mapCursor[1] * 284 / 100 + mapOffset[1], 3);
            int halfWidth = labelFont.stringWidth(hoverName) >> 1;
            int height = labelFont.getHeight();
            int x = mapCursor[0] * 284 / 100 + mapOffset[0];
            int y = mapCursor[1] * 284 / 100 + mapOffset[1] - cursorSprite.getHeight();
            // keep the label inside the screen and below the status bar
            int shiftX = x - halfWidth < 0 ? halfWidth - x : x + halfWidth > getWidth() ? getWidth() - x - halfWidth : 0;
            int shiftY = y - height < statusHeight ? height + statusHeight - y : 0;
            int textX = x + shiftX;
            int textY = y + shiftY;
            graphics.setFont(labelFont);
            graphics.setColor(13158);
            graphics.drawString(hoverName, textX + 1, textY + 1, 17);
            graphics.drawString(hoverName, textX + 1, textY, 17);
            graphics.drawString(hoverName, textX, textY + 1, 17);
            graphics.setColor(16777164);
            graphics.drawString(hoverName, textX, textY, 17);
        }
    }

    private void drawBuildings(Graphics graphics)
    {
        if (phase == 8)
        {
            graphics.drawImage(icons[12], slotPositions[cursorIndex][0], slotPositions[cursorIndex][1], 3);
        }
        int[] slots = currentTerritory.slots;
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] != -1)
            {
                graphics.drawImage(icons[slots[i]], slotPositions[i][0], slotPositions[i][1] - 5, 3);
            }
        }
    }

    private void drawBattle(Graphics graphics)
    {
        tileMap.paint(graphics);
        graphics.setFont(defaultFont);
        int centerX = getWidth() >> 1;
        int top = getHeight() - panelHeight >> 1;
        drawFrame(graphics, top);
        int clipTop = top + 12;
        int clipBottom = top + panelHeight - 12;
        // the first pass only measures the content height
        if (scrollLimit == unmeasuredScroll)
        {
            graphics.setClip(0, 0, 0, 0);
        }
        else
        {
            if (scrollLimit < 0 && scrollOffsetY > scrollLimit)
            {
                graphics.setClip(0, clipBottom + 2, getWidth(), (scrollArrows.getHeight() >> 1) + 1);
                graphics.drawImage(scrollArrows, getWidth() >> 1, clipBottom + 2 - (scrollArrows.getHeight() >> 1), 17);
            }
            if (scrollOffsetY < 0)
            {
                graphics.setClip(0, clipTop - 2, getWidth(), scrollArrows.getHeight() >> 1);
                graphics.drawImage(scrollArrows, getWidth() >> 1, clipTop - 2, 17);
            }
            graphics.setClip(0, clipTop, getWidth(), clipBottom - clipTop);
        }
        int y = clipTop + 2 + scrollOffsetY;
        graphics.setFont(smallFont);
        int lineHeight = smallFont.getHeight();
        graphics.setColor(3390208);
        graphics.drawString(getText(463), centerX, y, 17);
        y += lineHeight;
        graphics.setColor(3342336);
        graphics.drawString("(" + shipNames[selectedUnit.unitIndex] + ")", centerX, y, 17);
        y += lineHeight + 2;
        graphics.drawString("-", centerX, y, 17);
        y += lineHeight + 2;
        String enemyName = hasPendingEvent ? pendingEvent.enemyName : hasPendingExtra ? pendingExtra.enemyName : getText(415);
        graphics.setColor(12268288);
        graphics.drawString(enemyName, centerX, y, 17);
        y += lineHeight;
        graphics.setColor(3342336);
        graphics.drawString("(" + shipNames[targetUnit.unitIndex] + ")", centerX, y, 17);
        y += lineHeight + 5;
        Font font = Font.getFont(64, 0, menuFontSize);
        int fontHeight = font.getHeight();
        graphics.setFont(font);
        for (int i = 0; i < statsTable[0].length; i++)
        {
            graphics.drawImage(icons[i], centerX, y, 17);
            graphics.setColor(3390208);
            graphics.drawString("" + statsTable[0][i], centerX >> 1, y, 17);
            graphics.setColor(12268288);
            graphics.drawString("" + statsTable[1][i], centerX + (centerX >> 1), y, 17);
            y += Math.max(icons[i].getHeight() + 1, fontHeight);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (scrollLimit == unmeasuredScroll)
        {
            scrollLimit = -(y - (getHeight() - panelHeight >> 1) - panelHeight + 12);
        }
    }

    private void drawAim(Graphics graphics, Unit unit)
    {
        int startAngle = unit.heading + 90 - 27;
        int oppositeAngle = startAngle - 180;
        int arcStart = targetHeading - (90 * Unit.fieldOfView[unit.unitIndex] / 100 >> 1);
        int aimX = unit.target[0] + (getWidth() >> 1) - scrollOffset[0];
        int aimY = unit.target[1] + (getHeight() >> 1) - scrollOffset[1];
        int unitX = unit.battlePos[0] + (getWidth() >> 1) - scrollOffset[0];
        int unitY = unit.battlePos[1] + (getHeight() >> 1) - scrollOffset[1];
        int radius = unit.maxRange() * 3;
        graphics.setColor(3355443);
        graphics.fillArc(unitX - radius, unitY - radius, radius * 2, radius * 2, arcStart, 90 * Unit.fieldOfView[unit.unitIndex] / 100);
        graphics.setColor(3355562);
        graphics.fillArc(aimX - 25, aimY - 25, 50, 50, startAngle, 55);
        graphics.fillArc(aimX - 25, aimY - 25, 50, 50, oppositeAngle, 55);
        graphics.setColor(6710988);
        graphics.fillArc(aimX - 17, aimY - 17, 34, 34, startAngle, 55);
        graphics.fillArc(aimX - 17, aimY - 17, 34, 34, oppositeAngle, 55);
        graphics.setColor(10066431);
        graphics.fillArc(aimX - 6, aimY - 6, 12, 12, 0, 360);
        graphics.setColor(10066329);
        graphics.drawLine(unitX, unitY, aimX, aimY);
        if (combatFlags[5])
        {
            graphics.setColor(16711680);
        }
        else
        {
            graphics.setColor(16777215);
        }
        graphics.fillArc(aimX - 3, aimY - 3, 6, 6, 0, 360);
        graphics.setColor(16711680);
        if (combatFlags[combatFlags.length - 1])
        {
            graphics.drawArc(aimX - 6, aimY - 6, 12, 12, 0, 360);
        }
        else
        {
            if (combatFlags[combatFlags.length - 2])
            {
                graphics.drawArc(aimX - 6, aimY - 6, 12, 12, 0, 360);
            }
            for (int i = 0; i < combatFlags.length - 2; i++)
            {
                if (combatFlags[i])
                {
                    switch (i)
                    {
                        case 0:
                            graphics.drawArc(aimX - 25, aimY - 25, 50, 50, startAngle, 55);
                            break;
                        case 1:
                            graphics.drawArc(aimX - 17, aimY - 17, 34, 34, startAngle, 55);
                            break;
                        case 2:
                            graphics.drawArc(aimX - 17, aimY - 17, 34, 34, oppositeAngle, 55);
                            break;
                        case 3:
                            graphics.drawArc(aimX - 25, aimY - 25, 50, 50, oppositeAngle, 55);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void drawCombatView(Graphics graphics)
    {
        tileMap.paintAt(graphics, -subPixelOffset[0], -subPixelOffset[1]);
        int ownX = selectedUnit.battlePos[0] + getWidth() / 2 - scrollOffset[0];
        int ownY = selectedUnit.battlePos[1] + getHeight() / 2 - scrollOffset[1];
        if (phase != 20)
        {
            if (phase == 19)
            {
                drawAim(graphics, targetUnit);
            }
            else
            {
                drawAim(graphics, selectedUnit);
            }
            int[][] ownShape = Unit.rotatePoints(shapeMatrix, selectedUnit.heading);
            graphics.setColor(3390208);
            for (int i = 0; i < ownShape.length - 1; i++)
            {
                graphics.drawLine(ownX + ownShape[i][0], ownY + ownShape[i][1], ownX + ownShape[i + 1][0], ownY + ownShape[i + 1][1]);
            }
            graphics.drawLine(ownX + ownShape[ownShape.length - 1][0], ownY + ownShape[ownShape.length - 1][1], ownX + ownShape[0][0], ownY + ownShape[0][1]);
            int enemyX = targetUnit.battlePos[0] + getWidth() / 2 - scrollOffset[0];
            int enemyY = targetUnit.battlePos[1] + getHeight() / 2 - scrollOffset[1];
            int[][] enemyShape = Unit.rotatePoints(shapeMatrix, targetUnit.heading);
            graphics.setColor(12268288);
            for (int i = 0; i < enemyShape.length - 1; i++)
            {
                graphics.drawLine(enemyX + enemyShape[i][0], enemyY + enemyShape[i][1], enemyX + enemyShape[i + 1][0], enemyY + enemyShape[i + 1][1]);
            }
            graphics.drawLine(enemyX + enemyShape[enemyShape.length - 1][0], enemyY + enemyShape[enemyShape.length - 1][1], enemyX + enemyShape[0][0], enemyY + enemyShape[0][1]);
        }
        graphics.drawImage(topBarImage, 0, 0, 20);
        graphics.drawImage(hudImage, 0, 0, 20);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(16777164);
        String title;
        if (phase == 18)
        {
            title = getText(317);
        }
        else if (phase == 20)
        {
            title = getText(318);
        }
        else if (phase == 19)
        {
            title = getText(319);
        }
        else
        {
            title = getText(219);
        }
        graphics.drawString(title, getWidth() / 2 + 6, 2, 17);
        if (phase == 20)
        {
            drawMenu(graphics);
        }
    }

    public void restartGame()
    {
        bgImageAlt = null;
        bgImage = null;
        backdropImage = null;
        unitIcons = null;
        cursorSprite = null;
        fortImage = null;
        barracksImage = null;
        stableImage = null;
        farmImage = null;
        bannerImage = null;
        towerImage = null;
        castleImage = null;
        wallImage = null;
        gateImage = null;
        ruinImage = null;
        icons = null;
        listLines = null;
        options = null;
        hoverName = "";
        System.gc();
        mapCursor = new int[] { 37, 34 };
        mapOffset = new int[2];
        mapOffset[0] = 0;
        mapOffset[1] = statusHeight;
        newGame();
    }

    protected void gotoPhase(int next)
    {
        if (next == 16)
        {
            layoutFrame(120, 135);
            panelFrame = buildFrame(120, 135);
            panelWidth = panelFrame.getWidth();
            panelHeight = panelFrame.getHeight();
            scrollOffsetY = 0;
            scrollLimit = unmeasuredScroll;
        }
        // free the images of the previous screen before loading the next ones
        if (next == 0)
        {
            bgImageAlt = null;
            bgImage = null;
            backdropImage = null;
            cursorSprite = null;
            fortImage = null;
            barracksImage = null;
            stableImage = null;
            farmImage = null;
            bannerImage = null;
            unitIcons = null;
            pointerImage = null;
            towerImage = null;
            castleImage = null;
            wallImage = null;
            gateImage = null;
            ruinImage = null;
            sideImage = null;
            topImage = null;
            panelImage = null;
            frameImage = null;
            shadowImage = null;
            icons = null;
            listLines = null;
            options = null;
            System.gc();
            if (mapImage == null)
            {
                mapImage = loadSafeImage(40);
                unitImage = loadSafeImage(33);
                arrowImage = unitImage;
                siteImage = loadSafeImage(49);
                ownedSiteImage = loadSafeImage(53);
                activeSiteImage = loadSafeImage(58);
                flagMarker = loadSafeImage(182);
                cursorSprites = new Image[] { loadSafeImage(120), loadSafeImage(119), loadSafeImage(50) };
            }
            cursorSprite = cursorSprites[1];
        }
        else if (next != 2 && next != 3)
        {
            if (next == 8)
            {
                if (unitIcons == null)
                {
                    unitIcons = loadImages(102, 8);
                }
                fortImage = loadSafeImage(128);
                barracksImage = loadSafeImage(127);
                stableImage = loadSafeImage(126);
                farmImage = loadSafeImage(139);
            }
            else if (next == 4)
            {
                listLines = null;
                options = null;
                System.gc();
                tileImage = loadSafeImage(55);
                gridImage = loadSafeImage(57);
            }
            else if (next == 16 && towerImage == null)
            {
                cursorSprites = null;
                cursorSprite = null;
                mapImage = null;
                bgImage = null;
                arrowImage = null;
                unitImage = null;
                siteImage = null;
                ownedSiteImage = null;
                activeSiteImage = null;
                flagMarker = null;
                System.gc();
                towerImage = loadSafeImage(130);
                castleImage = loadSafeImage(131);
                wallImage = loadSafeImage(132);
                gateImage = loadSafeImage(133);
                ruinImage = loadSafeImage(140);
                pointerImage = loadSafeImage(54);
            }
            else if (next == 6)
            {
                icons = new Image[] { loadSafeImage(128), loadSafeImage(129), loadSafeImage(130), loadSafeImage(132), loadSafeImage(140), loadSafeImage(131), loadSafeImage(142) };
            }
        }
        else
        {
            unitImage = null;
            mapImage = null;
            siteImage = null;
            ownedSiteImage = null;
            activeSiteImage = null;
            cursorSprites = null;
            cursorSprite = null;
            flagMarker = null;
            fortImage = null;
            barracksImage = null;
            stableImage = null;
            farmImage = null;
            bannerImage = null;
            tileImage = null;
            gridImage = null;
            tileImage = null;
            gridImage = null;
            icons = null;
            listLines = null;
            options = null;
            bgImage = null;
            System.gc();
            if (bgImageAlt == null)
            {
                bgImageAlt = loadSafeImage(52);
            }
            if (pointerImage == null)
            {
                pointerImage = loadSafeImage(54);
            }
            backdropImage = loadSafeImage(138);
        }
        if (next == 4)
        {
            hudImage = loadSafeImage(194);
        }
        else if (next >= 2 && next <= 13 && (phase == 0 || phase == 4 || phase == 1))
        {
            hudImage = loadSafeImage(195);
        }
        else if (next != 0 && (phase < 16 || phase > 22 || next >= 16 && next <= 22) && (phase != 4 || next != 2))
        {
            if ((phase < 16 || phase > 22) && next >= 16 && next <= 22)
            {
                hudImage = loadSafeImage(193);
            }
        }
        else
        {
            hudImage = loadSafeImage(192);
        }
        processPhase(next);
        busy = false;
    }

    private void drawBackground(Graphics graphics)
    {
        if (bgImage == null)
        {
            bgImage = bgImageAlt;
        }
        if (bgImage != null)
        {
            graphics.drawImage(bgImage, 0, statusHeight, 20);
        }
    }

    public void renderFrame(Graphics graphics)
    {
        try
        {
            if (getScreenState() != 2)
            {
                paintScreen(graphics);
                return;
            }
            if (phase != 0 && phase != 1)
            {
                if (phase >= 2 && phase <= 13 && (phase != 4 || needsRedraw))
                {
                    drawBackground(graphics);
                }
            }
            else
            {
                drawMap(graphics);
            }
            if (phase != 2 && phase != 3 && phase != 5 && phase != 9)
            {
                if (phase != 15 && phase != 7)
                {
                    if (phase == 4)
                    {
                        drawTrade(graphics);
                    }
                    else if (phase == 8)
                    {
                        drawBuildings(graphics);
                    }
                    else if (phase != 11 && phase != 6 && phase != 13 && phase != 12 && phase != 10)
                    {
                        if (phase == 14)
                        {
                            if (returnPhase != 0 && returnPhase != 17 && returnPhase != 21 && nextPhase != 17 && nextPhase != 18 && returnPhase != 18 || tileMap == null)
                            {
                                if (returnPhase != 0 && returnPhase != 1 && returnPhase != 16)
                                {
                                    drawBackground(graphics);
                                }
                                else
                                {
                                    drawMap(graphics);
                                }
                            }
                            else
                            {
                                tileMap.paintAt(graphics, -subPixelOffset[0], -subPixelOffset[1]);
                            }
                            drawPanel(graphics);
                        }
                        else if (phase == 16)
                        {
                            drawBattle(graphics);
                        }
                        else if (phase == 17)
                        {
                            tileMap.paintAt(graphics, -subPixelOffset[0], -subPixelOffset[1]);
                            drawMenu(graphics);
                        }
                        else if (phase == 18 || phase == 19 || phase == 20)
                        {
                            drawCombatView(graphics);
                        }
                    }
                    else
                    {
                        drawPanel(graphics);
                    }
                }
                else
                {
                    if (nextPhase == 0 && lastCursor == 0 && savedCursor == 0)
                    {
                        drawMap(graphics);
                    }
                    else if (tileMap != null)
                    {
                        tileMap.paintAt(graphics, -subPixelOffset[0], -subPixelOffset[1]);
                    }
                    drawPanel(graphics);
                }
            }
            else if (options != null)
            {
                drawMenu(graphics);
            }
            if (phase == 22)
            {
                tileMap.paintAt(graphics, -subPixelOffset[0], -subPixelOffset[1]);
                if (overlayImage != null)
                {
                    drawFrame(graphics, (getHeight() - panelHeight) / 2);
                    graphics.drawImage(overlayImage, getWidth() / 2, getHeight() / 2, 3);
                }
            }
            if ((phase < 16 || phase > 22) && (phase != 14 || tileMap == null))
            {
                drawHud(graphics);
            }
        }
        catch (Exception e)
        {
        }
    }
}
