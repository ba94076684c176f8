/*
 * Loads locale strings from a per-locale table file and a packed resource bundle into memory. Also
 * keeps key/value settings and one saved game in record stores, and routes LCDUI commands.
 * startApp runs initResources (strings, store names, bundle, settings) before creating the
 * GameCanvas, and showNoticeIfNeeded may show a blocking Form before the canvas draws. The static
 * GameCanvas instance set by createGame is shared state that saveGame, loadGame, createOffer and
 * the offer helpers read and write, so createGame must run first. Resource lookups share static
 * fields, so callers read resourceSize and resourceParam right after a lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main MIDlet for the game.
 */
public class MainMidlet extends MIDlet implements CommandListener {
    /**
     * Prefix of the locale file names built in loadLocalizedStrings, as in "/sr_en.ini".
     */
    private static final String SR = "sr";
    private static final String initFileExt = ".ini";
    /**
     * loadGame reads this record id, and saveGame overwrites record 1 once its store holds a
     * record.
     */
    private static final int initRecordNum = 1;
    /**
     * Name of the record store holding the single saved-game record; deleteSavedGame removes the
     * whole store.
     */
    private static final String saveStateRecordName = "PR2SG";

    public String playerName;
    /**
     * Assigned in initResources; the record in this store is handed to onLoadExtra, while
     * dataStoreName holds the serialized settings table.
     */
    private String stateStoreName;
    private String dataStoreName;
    /**
     * Set by every writeRecord call, so it reflects only the most recent write; showNoticeIfNeeded
     * reports it with string 26.
     */
    boolean saveFailed;
    /**
     * String keys to String values, written as one record by saveSettings and read back by
     * loadSettings.
     */
    private Hashtable settings = new Hashtable();
    /**
     * Indexed by the entry numbers stored in the locale files; stays empty until the first load,
     * which is how getString detects that strings are missing.
     */
    protected String[] resourceStrings = new String[0];
    public String[] localeStrings;
    /**
     * Set by createGame; the save, load and offer code all dereference it without a null check.
     */
    public static GameCanvas instance = null;
    public boolean optionFlag;
    protected boolean paused;
    public boolean firstRun;
    public boolean extraFlag;
    public boolean spareFlag;
    /**
     * While false, the next commandAction applies the canvas option states, then sets it back to
     * true.
     */
    private boolean listDone = true;
    boolean firstStart;
    protected Display display;
    protected Command exitCommand;
    public Command backCommand;
    public Command confirmCommand;
    public Command skipCommand;
    private List choiceList;

    GameCanvas gameCanvas;
    /**
     * Set by dispatchCommand to 1 for back, 2 for confirm with a valid name, and 3 for skip.
     */
    private int pendingAction;
    public String statusText = null;
    TextBox nameBox;

    /**
     * Upper-case hex id after an underscore, e.g. id 255 with ext "bin" gives "/_FF.bin".
     */
    public static final String buildPath(int id, String ext) {
        return "/_" + Integer.toHexString(id).toUpperCase() + "." + ext;
    }

    /**
     * Path of the bundle last passed to setResource; the streaming lookup reopens it when
     * resourceData is null.
     */
    static String currentResource;
    /**
     * Length of the resource found by the last openResourceStream call; readResource sizes its
     * buffer from it.
     */
    static int resourceSize;
    static byte[] resourceData;
    static long randomSeed;
    static {
        System.gc();
        randomSeed = System.currentTimeMillis();
    }

    public int queryLevel(int level) {
        return 0;
    }

    /**
     * The file starts with a locale count and then (UTF name, int offset) pairs. The first name
     * that is a prefix of currentLocale is used, or the last pair if none matches. Its offset is
     * absolute from the file start, so the bytes already read are subtracted before skipping. The
     * chosen table holds an entry count, the highest entry number, and then (number, UTF string)
     * pairs. Entries merge into resourceStrings, overwriting equal numbers. A missing file makes
     * the first read throw, which the caller catches.
     */
    public void loadLocaleFile(String path, String currentLocale) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

        int numLocales = in.readInt();
        int localeIndex = 0;
        int bytesRead = 4;
        String loc;
        int bytesToSkip = 0;
        do {
            loc = in.readUTF();
            bytesToSkip = in.readInt();
            // Counts 4 for the offset int plus 2 for the UTF length prefix plus the name's
            // characters. This equals the bytes read only while locale names are single-byte
            // characters. For example, one "en" entry after the count gives 4 + 4 + 2 + 2 = 12.
            bytesRead += 4 /* szTbl */ + loc.length() + 2 /* loc */;
        } while(++localeIndex < numLocales &&
                !currentLocale.startsWith(loc));

        in.skip(bytesToSkip - bytesRead);

        int numEntries = in.readInt();
        int maxEntry = in.readInt();
        // Grows the array to maxEntry + 1 and keeps the strings already loaded, so a later file
        // can add to an earlier one.
        if(maxEntry > (resourceStrings.length - 1)) {
            String[] newRS = new String[maxEntry + 1];
            System.arraycopy(resourceStrings, 0, newRS, 0, resourceStrings.length);
            resourceStrings = newRS;
        }

        for(int i = 0; i < numEntries; i++) {
            int entryNum = in.readInt();
            resourceStrings[entryNum] = in.readUTF();
        }
        in.close();
    }

    /**
     * Tries the full locale, then its two-letter language, then the default file, stopping at the
     * first load that does not throw. For "en-US" the order is "/sr_en-us.ini", "/sr_en.ini",
     * "/sr.ini". Each attempt still passes the full locale for matching inside the file. A null
     * locale becomes "" and tries "/sr_.ini" before the default.
     */
    void loadLocalizedStrings() {
        String locale = System.getProperty("microedition.locale");//here we retrieve the current locale
        if(locale == null) locale = "";
        locale = locale.toLowerCase();
        try {
            loadLocaleFile("/" + SR + "_" + locale + initFileExt, locale);
        }
        catch(Exception _ex) {
            // A locale of two characters or fewer skips the language-only attempt, since it would
            // name the same file again.
            if(locale.length() > 2) {
                try {
                    loadLocaleFile("/" + SR + "_" + locale.substring(0,2) + initFileExt, locale);
                    return;
                }
                catch(Exception _ex2) {}
            }
            try {
                loadLocaleFile("/" + SR + initFileExt, locale);
            }
            catch(Exception _ex2) {}
        }
    }

    public void handleCommand(Command command, Displayable displayable) {}
    /**
     * Loads lazily when nothing has been loaded. The index must be below the array length or this
     * throws. Entry numbers missing from every file return null.
     */
    public String getString(int index) {
        if(resourceStrings.length == 0) {
            loadLocalizedStrings();
        }
        return resourceStrings[index];
    }

    /**
     * Strings load first because loadSettings builds the name box from getString.
     */
    public void initResources() {
        loadLocalizedStrings();
        stateStoreName = "RSHS7";
        dataStoreName = "RSAD8";
        setResource("/res.raw");

        // Skipped once localeStrings has been set, so settings and the name box are not rebuilt.
        if(localeStrings == null) {
            loadSettings();
        }
    }

    public String filterName(String s) {
        return null;
    }

    /**
     * Hashtable does not accept null values, so null means removal. With save true the whole table
     * is rewritten at once.
     */
    public void setSetting(String key, String value, boolean save) {
        if(value == null) settings.remove(key);
        else settings.put(key, value);
        if(save) {
            saveSettings();
        }
    }

    public String getSetting(String key) {
        return (String)settings.get(key);
    }

    /**
     * Record store names are limited to 32 characters, so longer names are cut to their first 32.
     * Returns the first record in enumeration order, which is unordered without a comparator, so
     * it suits stores holding one record. Returns null when the store does not exist, is empty, or
     * any step throws; the catch closes a store left open.
     */
    public byte[] readRecord(String name) {
        if(name.length() > 32) name = name.substring(0, 32);
        RecordStore rs = null;
        try {
            byte[] data = null;
            rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if(re.hasNextElement()) {
                data = re.nextRecord();
                re.destroy();
                rs.closeRecordStore();
                return data;
            }
            re.destroy();
            rs.closeRecordStore();
        }
        catch(Exception _ex) {
            closeStore(rs);
        }
        return null;
    }

    public void onLoadExtra(DataInputStream in) {}

    /**
     * Returns null when readRecord found nothing, and loadSettings passes that straight to
     * onLoadExtra.
     */
    public DataInputStream openRecordStream(String name) {
        byte data[] = readRecord(name);
        if(data != null) {
            return new DataInputStream(new ByteArrayInputStream(data));
        } else {
            return null;
        }
    }

    /**
     * Reads an int count and then that many UTF key/value pairs, the layout saveSettings writes.
     * Pairs read before a failure are kept, and the error is ignored.
     */
    protected void loadSettings() {
        createNameForm();
        this.onLoadExtra(this.openRecordStream(this.stateStoreName));
        try {
            DataInputStream in = openRecordStream(this.dataStoreName);
            if(in != null) {
                int j = in.readInt();
                for(int i = 0; i < j; i++) {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    settings.put(key, value);
                }
            }
        } catch(Exception e) {}
    }

    /**
     * Keeps at most one record per store. The new record is added before the old one is deleted,
     * so if addRecord throws, the previous record survives and saveFailed becomes true.
     */
    public void writeRecord(String name, byte data[]) {
        if(name.length() > 32) name = name.substring(0, 32);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            int oldId = -1;
            if(rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                oldId = re.nextRecordId();
                re.destroy();
            }
            rs.addRecord(data, 0, data.length);
            if(oldId != -1) rs.deleteRecord(oldId);
            rs.closeRecordStore();
            this.saveFailed = false;
        } catch(Exception ej) {
            this.saveFailed = true;
            closeStore(rs);
        }
    }

    // closes a store left open by a failed read or write; a store already closed is ignored
    private static void closeStore(RecordStore rs) {
        try {
            if(rs != null) {
                rs.closeRecordStore();
            }
        } catch(RecordStoreException _ex) {}
    }

    /**
     * Writes the count and then alternating key and value strings. This relies on keys() and
     * elements() of the unchanged table walking entries in the same order, so each key stays
     * paired with its value.
     */
    public void saveSettings() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeInt(settings.size());
            if(!settings.isEmpty()) {
                Enumeration k = settings.keys();
                Enumeration v = settings.elements();
                while(k.hasMoreElements()) {
                    out.writeUTF((String)k.nextElement());
                    out.writeUTF((String)v.nextElement());
                }
            }
            writeRecord(dataStoreName, bo.toByteArray());
        } catch(Exception e) {}
    }

    /**
     * String 98 is parsed as an allowed number of days: null means never expired, and text that
     * does not parse means expired. Record "TS" holds two longs, the last-seen time and the
     * accumulated elapsed milliseconds. Each call adds the non-negative time since the last call
     * and rewrites the record, so every call counts. It reports expired when the clock is behind
     * the stored time or the total passes the limit. For 7 days the limit is 604800000 ms.
     */
    protected boolean isTrialExpired() {
        String strDays = getString(98);
        if(strDays == null) return false;
        int maxDays;
        try {
            maxDays = Integer.parseInt(strDays);
        }
        catch(Exception _ex) {
            return true;
        }
        String cg = "TS";
        long ct = System.currentTimeMillis();
        long ft = ct, dt = 0;
        DataInputStream in = openRecordStream(cg);
        try {
            if(in != null) {
                ft = in.readLong();
                dt = in.readLong();
            }
        } catch(Exception _ex) {
            ft = ct;
        }
        dt = dt + Math.max(0, ct - ft);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bo);
            out.writeLong(ct);
            out.writeLong(dt);
        }
        catch(Exception _e) {}
        writeRecord(cg, bo.toByteArray());
        return ft > ct || dt > (86400000L * maxDays);
    }

    /**
     * Returns true when the game may start. The expiry check runs first, and its writeRecord
     * refreshes saveFailed, so the save-failure notice reflects that write. Its message takes
     * precedence over the save-failure one.
     */
    protected boolean showNoticeIfNeeded() {
        this.display = Display.getDisplay(this);

        String strMsg = null;
        if(isTrialExpired()) strMsg = getString(99);
        else if(this.saveFailed) strMsg = getString(26);

        // Type 3 is Command.CANCEL in LCDUI; dispatchCommand treats this command as the exit
        // request.
        this.exitCommand = new Command(getString(9), 3, 10);
        if(strMsg != null) {
            // An already shown Form is left in place, so repeated calls do not stack notice
            // screens.
            if(!(this.display.getCurrent() instanceof Form)) {
                Form f = new Form(getString(14));
                f.append(strMsg);
                f.setCommandListener(this);
                f.addCommand(this.exitCommand);
                display.setCurrent(f);
            }
            return false;
        } else return true;
    }

    /**
     * The file starts with a 4-byte big-endian length, and that many bytes follow. Any Throwable,
     * including running out of memory for the buffer, yields null.
     */
    public static byte[] loadResource(Object obj, String filename) {
        byte bo[] = null;
        try {
            InputStream in = obj.getClass().getResourceAsStream(filename);
            DataInputStream din = new DataInputStream(in);
            int bytes = din.readInt();
            System.gc();
            bo = new byte[bytes];
            din.readFully(bo);
            din.close();
        }
        catch(Throwable _ex) {
            bo = null;
        }
        return bo;
    }

    /**
     * Passes the path string as the class-loading object, so the absolute path "/res.raw" resolves
     * from the JAR root. If loading fails, resourceData stays null and lookups stream from the
     * file instead.
     */
    public static void setResource(String filename) {
        clearResource();
        currentResource = filename;
        resourceData = loadResource(filename, currentResource);
    }

    public static void clearResource()  {
        resourceData = null;
        System.gc();
    }

    /**
     * resourceData holds the bundle without its length prefix. Byte 0 is the entry count, followed
     * by 10-byte entries (id, param byte, 4-byte offset, 4-byte size), then the data area; offsets
     * count from the end of the table. With 3 entries and the second matching, offset is 21 after
     * the loop. Skipping the one remaining entry lands at 31, the start of the data, and resOffset
     * is added to that. Returns null for an unknown id or any error.
     */
    public static synchronized byte[] readResource(int resId) {
        try {
            if(resourceData != null) {
                int offset = 0;
                int resCount = resourceData[offset++] & 0xff;
                int entries = 0;
                int resSize;
                int entryId;
                int dataSize;
                int resOffset;
                rrloop: do {
                    entryId = resourceData[offset++] & 0xff;
                    dataSize = resourceData[offset++] & 0xff;
                    resOffset = ((int)(resourceData[offset++] & 0xff) << 24) |
                                ((int)(resourceData[offset++] & 0xff) << 16) |
                                ((int)(resourceData[offset++] & 0xff) << 8) |
                                ((int)(resourceData[offset++] & 0xff));
                    resSize = ((int)(resourceData[offset++] & 0xff) << 24) |
                              ((int)(resourceData[offset++] & 0xff) << 16) |
                              ((int)(resourceData[offset++] & 0xff) << 8) |
                              ((int)(resourceData[offset++] & 0xff));
                    entries++;
                    // Stops after the last entry even without a match; the check below then
                    // returns null.
                    if(entries >= resCount) break rrloop;
                } while(resId != entryId);
                if(resId != entryId) return null;
                // The entry's second byte is published through resourceParam for the caller to
                // read after this call.
                resourceParam = dataSize;
                byte[] data = new byte[resSize];
                System.arraycopy(resourceData, offset + (resCount - entries) * 10 + resOffset, data, 0, resSize);
                return data;
            }
            // Streaming fallback: openResourceStream positions the stream and sets resourceSize,
            // and a null stream throws, which returns null.
            DataInputStream in = (DataInputStream)openResourceStream(resId);
            byte data[] = new byte[resourceSize];
            in.readFully(data);
            in.close();
            return data;
        }
        catch(Exception _ex) {
            return null;
        }
    }

    static int resourceParam;
    /**
     * Walks the same entry table as readResource and returns a stream placed at the start of the
     * matching resource. The stream is not closed here, and resourceSize and resourceParam are set
     * for the caller. When reading from the file, the 4-byte length prefix is skipped first.
     * Afterwards ioff is the number of entries read, so skipping the rest of the table plus
     * resOffset reaches the data.
     */
    public static InputStream openResourceStream(int resId) {
        try {
            DataInputStream in;
            if(resourceData != null) {
                in = new DataInputStream(new ByteArrayInputStream(resourceData));
            }
            else {
                in = new DataInputStream(currentResource.getClass().getResourceAsStream(currentResource));
                in.skip(4L);
            }
            int inc = in.read() & 0xff;
            int ioff = 0;
            int entryId;
            int dataSize;
            int resOffset;
            int resSize;
            do {
                entryId = in.readByte() & 0xff;
                dataSize = in.readByte() & 0xff;
                resOffset = in.readInt();
                resSize = in.readInt();
            } while(++ioff < inc && resId != entryId);
            if(resId != entryId) return null;
            in.skip((inc - ioff) * 10 + resOffset);
            resourceSize = resSize;
            resourceParam = dataSize;
            return in;
        }
        catch(Exception _ex) {
            return null;
        }
    }

    /**
     * Linear congruential step; masking with ~0L keeps all bits, so the seed wraps at 64 bits.
     * Bits 16 to 31 give a value in 0..65535, which is scaled into 0..maxValue-1. For maxValue 6
     * and bits 40000, 40000 * 6 / 65536 = 3. A maxValue of 0 always yields 0.
     */
    public static int nextRandom(int maxValue) {
        randomSeed = randomSeed * 1091289595L + 2542161L & ~0L;
        return (int)((randomSeed >> 16 & 0xffffL) * (long)maxValue / 65536L);
    }

    /**
     * The box holds up to 12 characters with constraint 0 (TextField.ANY). Confirm is type 4 (OK)
     * and skip is type 2 (BACK). Both commands reach dispatchCommand through commandAction.
     */
    protected void createNameForm() {
        nameBox = new TextBox(
        getString(18), playerName, 12, 0);
        confirmCommand = new Command(getString(21), 4, 0);
        nameBox.addCommand(confirmCommand);
        skipCommand = new Command(getString(22), 2, 0);
        nameBox.addCommand(skipCommand);
        nameBox.setCommandListener(this);
        initHook();
    }

    public void initHook() {
    }

    /**
     * Back and confirm validate the name and need at least 3 characters; a shorter name shows an
     * alert through the canvas. Skip records its action, and exit saves through destroyApp and
     * ends the MIDlet. Every other command goes to handleCommand.
     */
    public void dispatchCommand(Command command, Displayable displayable) {
        if(command == backCommand || command == confirmCommand) {
            playerName = filterName(nameBox.getString());
            if(playerName.length() < 3) {
                forwardDisplayable(new Alert(getString(1), getString(23), null, null));
            }
            else {
                pendingAction = command == confirmCommand ? 2 : 1;
            }
        } else
        if(command == skipCommand) {
            pendingAction = 3;
            return;
        } else
        if(command == exitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            }
            catch(Exception _ex) {}
            return;
        } else {
            handleCommand(command, displayable);
            return;
        }
    }

    /**
     * Publishes the canvas in the static field before returning, since the save, load and offer
     * code reach the game only through instance.
     */
    public GameCanvas createGame() throws IOException {
        GameCanvas c = new GameCanvas(this);
        instance = c;
        return c;
    }

    /**
     * A second call after pauseApp only resumes the existing canvas. On the first call, if the
     * canvas cannot be created, nothing is shown. If a notice is shown, options are not loaded and
     * the canvas is not drawn.
     */
    public void startApp() {
        if(gameCanvas != null) {
            paused = true;
            gameCanvas.showNotify();
            return;
        }
        initResources();
        firstStart = true;
        try {
            gameCanvas = createGame();
        }
        catch(Exception _ex) {
            return;
        }
        if(!showNoticeIfNeeded()) return;
        gameCanvas.loadOptions();
        if(this.firstStart) {
            showGameScreen();
        }
        else {
            gameCanvas.redrawCurrent();
        }
    }

    private void showGameScreen() {
        gameCanvas.redrawCurrent();
    }

    /**
     * Dispatches first, so the command's own effect happens before any pending option list is
     * applied and the canvas is redrawn.
     */
    public void commandAction(Command command, Displayable displayable) {
        dispatchCommand(command, displayable);
        if(!listDone) {
            listDone = true;
            choiceList.isSelected(0);
            choiceList = null;
            boolean changed[] = gameCanvas.getOptionStates();
            gameCanvas.applyOptions(changed);
            gameCanvas.redrawCurrent();
        }
    }

    /**
     * The canvas is told it is hidden before the platform is notified of the pause.
     */
    public void pauseApp() {
        if(gameCanvas != null) {
            paused = true;
            gameCanvas.hideNotify();
        }
        notifyPaused();
    }

    /**
     * Stops the game thread before saving options and calling onPause, so no update runs during
     * the save, then ends the MIDlet.
     */
    public void shutdown(boolean unconditional) {
        gameCanvas.stopThread();
        gameCanvas.saveOptions();
        gameCanvas.onPause();
        notifyDestroyed();
    }

    /**
     * Displayables sent before the canvas exists are dropped.
     */
    public void forwardDisplayable(Displayable d) {
        if(gameCanvas != null) {
            gameCanvas.showDisplay(d);
        }
    }

    /**
     * Saves only when instance.newGame is true, which loadGame sets; shutdown always follows.
     */
    public void destroyApp(boolean unconditional) {
        if(instance.newGame)
            saveGame();
        shutdown(unconditional);
    }

    /**
     * Reads bits from each byte starting at the top bit and fills a height by width grid row by
     * row, subtracting valOffset from each value. Each new bit enters at position bitsPerValue-1
     * and older bits shift right, so the first bit read becomes the least significant bit. With 4
     * bits and offset 1, byte 0x30 yields 12 - 1 = 11, then 0 - 1 = -1. The x and y positions are
     * bytes, so width and height must be at most 127. Cells without data stay 0, and bits past the
     * grid are ignored.
     */
    public static byte[][] unpackBits(byte data[], byte bitsPerValue, byte valOffset,
                                      int height, int width) {
        byte rect[][] = new byte[height][width];
        byte curByte = 0;
        byte bitsSeen = 0;
        byte b = 0;
        byte x = 0;
        byte y = 0;
        int off = 0;
        do {
            if(off >= data.length) break;
            b = data[off++];
            for(int i = 0; i < 8; i++) {
                curByte = (byte)(curByte >> 1 | (b & 0x80) >> (8 - bitsPerValue));
                bitsSeen++;
                if(bitsSeen == bitsPerValue) {
                    if(y < height) {
                        rect[y][x] = (byte)(curByte - valOffset);
                        bitsSeen = 0;
                        curByte = 0;
                        x++;
                        if(x == width) {
                            x = 0;
                            y++;
                        }
                    }
                }
                b <<= 1;
            }
        } while(true);
        return rect;
    }

    /**
     * bitField is a used-set over bitCount bits, 32 per int, which must hold at least that many
     * bits. Picks one free bit uniformly and marks it, so each slot is handed out once per cycle.
     * When none is free, all bits are cleared and any slot may come back. With 4 bits where 0 and
     * 2 are used, the free set is {1, 3}, and pick 1 returns 3.
     */
    private int allocateSlot(int bitField[], int bitCount) {
        int slot;
        int anyCount = 0;
        for(int i = 0; i < bitCount; i++) {
            if((bitField[i >> 5] & (1 << (i % 32))) == 0)
                anyCount++;
        }
        if(anyCount > 0) {
            int pick = nextRandom(anyCount);
            int pos = 0;
            do {
                if((bitField[pos >> 5] & (1 << (pos % 32))) == 0)
                    if(pick-- == 0) {
                        slot = pos;
                        break;
                    }
                pos++;
            } while(true);
        }
        else {
            for(int i = 0; i < bitField.length; i++)
                bitField[i] = 0;
            slot = nextRandom(bitCount);
        }
        bitField[slot >> 5] |= 1 << (slot % 32);
        return slot;
    }

    /**
     * Draws provinces through the 60-slot cursorPos bitmap and repeats while the draw equals the
     * selected province. Each rejected draw still consumes its slot, and provinces must hold at
     * least 60 entries.
     */
    private Formation pickDifferentItem() {
        Formation i = instance.provinces[allocateSlot(instance.cursorPos, 60)];
        if(instance.selectedProvince != null && instance.selectedProvince.equals(i))
            return pickDifferentItem();
        else
            return i;
    }

    /**
     * Replaces only the first occurrence and assumes a two-character marker that occurs in s. A
     * missing marker makes substring throw. For example, "Pay $1" with "$1" and "50" gives "Pay
     * 50".
     */
    public static String replaceMarker(String s, String marker, String val) {
        int pos = s.indexOf(marker);
        return s.substring(0, pos) + val + s.substring(pos + 2);
    }

    /**
     * Builds an Event from id and param. Any other combination returns an Event with empty title
     * and text and zero amounts, though id 1 still adds the speed jitter. The values are passed in
     * the same positions readOffer uses for the fields it reads back. Draw order from nextRandom
     * and from the cursorPos and counters bitmaps changes each time this is called.
     */
    protected Event createOffer(int id, int param) {
        int cost = 0,
            gain = 0,
            speed = 0;
        int toGive[] = null;
        String title = "", desc = "";
        Formation nextArea = new Formation(getString(471));
        int provinceProp = -1;
        String provinceKey = "";
        Event next = null;
        Image image = null;
        boolean required = false;
        String username = "";
        String password = "";
        int phone = 0;
        int subject = -1;
        int body = -1;
        Image preview = null;
        String attachment = "";
        Formation nextArea2 = new Formation(getString(471));
        int category = -1;
        Event reply = null;
        if(id == 0) {
            if(param == 2) {
                speed = 15;
                // The quantity is 80 to 120 in steps of 10, and the price is upkeep plus 12%. For
                // upkeep 50 and quantity 100, cost = 100 * 56 = 5600. The gain is 70% of cost
                // rounded down to a multiple of 10, here 3920.
                int ix = nextRandom(GameCanvas.itemNames.length);
                toGive = new int[GameCanvas.itemNames.length];
                toGive[ix] = 80 + nextRandom(5) * 10;
                cost = toGive[ix] * (GameCanvas.upkeepCosts[ix] + (GameCanvas.upkeepCosts[ix] * 12 / 100));
                gain = ((cost * 70 / 100) / 10) * 10;
                nextArea = pickDifferentItem();
                required = true;
                title = replaceMarker(replaceMarker(replaceMarker(getString(411),
                        "$1", toGive[ix] + ""), "$2", GameCanvas.itemNames[ix] + ""), "$3", nextArea.name + "");
                desc = replaceMarker(replaceMarker(
                        getString(412), "$2", GameCanvas.itemNames[ix] + ""), "$3", nextArea.name + "");
            } else
            if(param == 1) {
                // Cost is 2000 to 4000 in steps of 100, and gain is 40% rounded down to tens, so
                // 2300 gives 920.
                cost = 2000 + nextRandom(21) * 100;
                gain = ((cost * 40 / 100) / 10) * 10;
                speed = 15;
                toGive = null;
                // Picks one of the 22 strings from 428 to 449 through the counters bitmap, so each
                // is used once before any repeats.
                provinceKey = getString(428 + allocateSlot(instance.counters, 22));
                title = replaceMarker(replaceMarker(getString(413), "$1", provinceKey), "$2", (nextArea = pickDifferentItem()).name);
                required = true;
                desc = replaceMarker(getString(414), "$1", nextArea.name);
                // The offset 3 - nextRandom(6) is between -2 and +3, and the result is clamped to
                // 0..11; unitIndex 10 with a draw of 0 gives 13, clamped to 11. Without an army a
                // value is drawn and dropped, so the seed advances by one draw either way.
                if(instance.playerArmy != null)
                    provinceProp = Math.min(Math.max(0, instance.playerArmy.unitIndex + (3 - nextRandom(6))), 11);
                else nextRandom(11);
                int resultCost = cost;
                int resultSpeed = 0;
                // The follow-up event, saved through the next chain, needs a selected province for
                // its text. In readOffer's positions it carries -1 as turns, 0 as type, the
                // selected province as target, the same cost, no gain and no choices.
                Formation pArea = instance.selectedProvince;
                String nextTitle = replaceMarker(getString(416), "$1", resultCost + "");
                String nextDesc = replaceMarker(getString(450), "$1", pArea.name);
                next = new Event(nextTitle, nextDesc,
                        subject,
                        resultSpeed,
                        pArea, resultCost,
                        0,
                        null,
                        category,
                        attachment,
                        preview,
                        false,
                        reply);
            }
        } else
        if(id == 1) {
            if(param == 2) {
                speed = 20;
                int ix = nextRandom(GameCanvas.itemNames.length);
                toGive = new int[GameCanvas.itemNames.length];
                toGive[ix] = 80 + nextRandom(5) * 10;
                // Same shape as id 0 with a 7% markup and a 40% gain: quantity 100 at upkeep 50
                // gives cost 5300 and gain 2120.
                cost = toGive[ix] * (GameCanvas.upkeepCosts[ix] + (GameCanvas.upkeepCosts[ix] * 7 / 100));
                gain = ((cost * 40 / 100) / 10) * 10;
                nextArea = pickDifferentItem();
                required = true;
                title = replaceMarker(replaceMarker(replaceMarker(getString(451),
                        "$1", toGive[ix] + ""), "$2", GameCanvas.itemNames[ix] + ""), "$3", nextArea.name + "");
                desc = replaceMarker(replaceMarker(
                        getString(452), "$2", GameCanvas.itemNames[ix] + ""), "$3", nextArea.name + "");
            } else
            if(param == 1) {
                // Cost is 1000 to 2000 in steps of 100, and gain is 30% rounded down to tens, so
                // 1500 gives 450.
                cost = 1000 + nextRandom(11) * 100;
                gain = ((cost * 30 / 100) / 10) * 10;
                speed = 15;
                toGive = null;
                provinceKey = getString(428 + allocateSlot(instance.counters, 22));
                title = replaceMarker(replaceMarker(getString(455), "$1", provinceKey), "$2", (nextArea = pickDifferentItem()).name);
                desc = replaceMarker(getString(414), "$1", nextArea.name);
                // Defaults to 4 without an army. With one, a draw in 0..unitIndex+1 is capped at
                // 10, so unitIndex 12 can give at most 10.
                provinceProp = 4;
                if(instance.playerArmy != null)
                    provinceProp = Math.min(Math.max(0, nextRandom(instance.playerArmy.unitIndex + 2)), 10);
                else
                    nextRandom(5);
                int resultCost = cost;
                int resultSpeed = 0;
                Formation pArea = instance.selectedProvince;
                String nextTitle = replaceMarker(getString(416), "$1", resultCost + "");
                String nextDesc = replaceMarker(getString(450), "$1", pArea.name);
                required = true;
                next = new Event(nextTitle, nextDesc,
                        subject,
                        resultSpeed,
                        pArea, resultCost,
                        0,
                        null,
                        category,
                        attachment,
                        preview,
                        false,
                        reply);
            } else
            if(param == 0) {
                // Cost is 1000 to 1500 with a 30% gain, and no follow-up event is attached.
                cost = 1000 + nextRandom(6) * 100;
                gain = ((cost * 30 / 100) / 10) * 10;
                speed = 10;
                toGive = null;
                nextArea = pickDifferentItem();
                title = replaceMarker(getString(453), "$1", nextArea.name);
                desc = replaceMarker(getString(454), "$1", nextArea.name);
                required = true;
            }
            // Every id 1 offer gets a jitter of -3 to +3 turns, so param 0 ends between 7 and 13.
            speed += 3 - nextRandom(7);
        }
        return new Event(title, desc,
                speed,
                param,
                nextArea, cost, gain,
                toGive, provinceProp, provinceKey,
                image, required,
                next);
    }

    /**
     * Linear search by name. An unknown name gets a new Formation that is not in provinces, so
     * readOffer always has a target.
     */
    protected Formation findItem(String name) {
        for(int i = 0; i < instance.provinces.length; i++) {
            if(instance.provinces[i].name.equals(name))
                return instance.provinces[i];
        }
        return new Formation(name);
    }

    /**
     * Writes a presence flag and then the fields. Strings are an int length followed by UTF-16
     * chars from writeChars. A target named by string 471 also stores its two position ints,
     * because readOffer rebuilds it from them instead of looking it up. Choices, when present, are
     * written whole, and readOffer reads back GameCanvas.itemNames.length ints, which is the
     * length createOffer gives them. The next chain is written recursively and ends with a false
     * flag; the image is not stored.
     */
    private void writeOffer(DataOutputStream out, Event offer) {
        try {
            if(offer != null) {
                out.writeBoolean(true);
                out.writeInt(offer.title.length());
                out.writeChars(offer.title);
                out.writeInt(offer.body.length());
                out.writeChars(offer.body);
                out.writeInt(offer.turns);
                out.writeInt(offer.type);
                out.writeInt(offer.target.name.length());
                out.writeChars(offer.target.name);
                if(offer.target.name.equals(getString(471))) {
                    out.writeInt(offer.target.position[0]);
                    out.writeInt(offer.target.position[1]);
                }
                out.writeInt(offer.cost);
                out.writeInt(offer.gain);
                if(offer.choices != null) {
                    out.writeBoolean(true);
                    for(int i = 0; i < offer.choices.length; i++) {
                        out.writeInt(offer.choices[i]);
                    }
                } else {
                    out.writeBoolean(false);
                }
                out.writeInt(offer.index);
                out.writeInt(offer.key.length());
                out.writeChars(offer.key);
                out.writeBoolean(offer.required);
                writeOffer(out, offer.next);
            } else {
                out.writeBoolean(false);
            }
        }
        catch(Exception _e) {}
    }

    /**
     * Mirrors writeOffer field by field. Any read error returns null, and an error inside a nested
     * next only nulls that link while the outer event is still built.
     */
    private Event readOffer(DataInputStream in) {
        try {
            if(!in.readBoolean()) return null;
            String title = "", desc = "";
            int turns = 0;
            Formation target = null;
            int cost = 0, gain = 0;
            int[] choices = null;
            int index = -1;
            String key = "";
            int type = 0;
            Image image = null;
            int keyLen = in.readInt();
            for(int i = 0; i < keyLen; i++) title += in.readChar();
            keyLen = in.readInt();
            for(int i = 0; i < keyLen; i++) desc += in.readChar();
            turns = in.readInt();
            type = in.readInt();
            keyLen = in.readInt();
            String sname = "";
            for(int i = 0; i < keyLen; i++) sname += in.readChar();
            // Rebuilds the special target from its stored positions, since no province carries
            // that name.
            if(sname.equals(getString(471))) {
                int maxDate = in.readInt();
                int packedDate = in.readInt();
                target = new Formation(getString(471),
                                new int[] { maxDate, packedDate },
                                false, -1);
            } else {
                target = findItem(sname);
            }
            cost = in.readInt();
            gain = in.readInt();
            if(in.readBoolean()) {
                choices = new int[GameCanvas.itemNames.length];
                for(int i = 0; i < choices.length; i++) choices[i] = in.readInt();
            }
            index = in.readInt();
            keyLen = in.readInt();
            for(int i = 0; i < keyLen; i++) key += in.readChar();
            boolean required = in.readBoolean();
            Event next = readOffer(in);
            return new Event(title, desc,
                    turns, type, target,
                    cost, gain, choices, index,
                    key, image, required, next);
        }
        catch(Exception _ex) {
            return null;
        }
    }

    /**
     * Deletes the highest record id and then the whole store. A missing store throws, and the
     * error is ignored.
     */
    public void deleteSavedGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore(saveStateRecordName, false);
            if(rs != null) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(saveStateRecordName);
            }
        }
        catch(Exception _e) {}
    }

    /**
     * Layout: gold and expenses as longs, era, an army flag with its fields and a (value, limit,
     * bonus) triple per stance slot, then selectedTerrain, packedDate, turnCounter and the pending
     * offer chain. Then come per-province flags and data, tutorialMode, achievementFlags,
     * cursorPos[0..1], counters[0] and tempIndex[0]. Those three arrays are the allocateSlot
     * bitmaps, so the 60-slot and 22-slot draw cycles survive a reload. loadGame reads the same
     * order.
     */
    public void saveGame() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(saveStateRecordName, true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeLong(instance.gold);
            out.writeLong(instance.expenses);
            out.writeByte(instance.era);
            if(instance.playerArmy != null) {
                out.writeBoolean(true);
                // Written as bytes, so unitIndex and the bounds must lie in -128..127 to read back
                // unchanged.
                out.writeByte(instance.playerArmy.unitIndex);
                out.writeByte(instance.playerArmy.bounds[0]);
                out.writeByte(instance.playerArmy.bounds[1]);
                out.writeInt(instance.playerArmy.health);
                out.writeInt(instance.playerArmy.attackPower);
                for(int i = 0; i < instance.playerArmy.stance.values.length; i++) {
                    out.writeInt(instance.playerArmy.stance.values[i]);
                    out.writeInt(instance.playerArmy.stance.limits[i]);
                    out.writeInt(instance.playerArmy.stance.bonuses[i]);
                }
            } else out.writeBoolean(false);
            out.writeInt(instance.selectedTerrain);
            out.writeInt(instance.packedDate);
            out.writeInt(instance.turnCounter);
            writeOffer(out, instance.pendingEvent);
            for(int i = 0; i < instance.provinces.length; i++) {
                Formation area = instance.provinces[i];
                // Each province writes a flag, and active ones add their rank, troop values when
                // listed in activeProvinces, and upkeep, garrison and stats when listed in
                // ownedProvinces.
                if(area.active) {
                    out.writeBoolean(true);
                    out.writeByte(area.rank);
                    if(instance.activeProvinces.contains(area)) {
                        out.writeBoolean(true);
                        int index[] = area.troops.values;
                        for(int j = 0; j < index.length; j++)
                            out.writeInt(index[j]);
                    } else out.writeBoolean(false);
                    if(instance.ownedProvinces.contains(area)) {
                        out.writeBoolean(true);
                        out.writeInt(area.upkeep);
                        for(int j = 0; j < area.garrison.length; j++)
                            out.writeByte(area.garrison[j] != -1 ? area.garrison[j] : -1);
                        for(int j = 0; j < area.stats.values.length; j++)
                            out.writeInt(area.stats.values[j]);
                    } else out.writeBoolean(false);
                } else out.writeBoolean(false);
            }
            out.writeBoolean(instance.tutorialMode);
            out.writeInt(instance.achievementFlags);
            int i = 0;
            do {
                if(i >= 2) break;
                out.writeInt(instance.cursorPos[i++]);
            } while(true);
            i = 0;
            do {
                if(i >= 1) break;
                out.writeInt(instance.counters[i++]);
            } while(true);
            i = 0;
            do {
                if(i >= 1) break;
                out.writeInt(instance.tempIndex[i++]);
            } while(true);
            byte data[] = bo.toByteArray();
            // The first save adds the record, and later saves overwrite record 1, the id loadGame
            // reads.
            if(rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            bo.close();
            out.close();
            rs.closeRecordStore();
        }
        catch(Exception _ex) {
            closeStore(rs);
        }
    }

    /**
     * Sets newGame before reading, so destroyApp saves even when loading fails. setupProvinces
     * runs first so the loaded data starts from fresh provinces. Any error, including a missing
     * store, closes the store and starts a new game over whatever state was already applied.
     */
    public void loadGame() {
        instance.newGame = true;
        instance.setupProvinces();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(saveStateRecordName, false);
            if(rs != null) {
                if(rs.getNumRecords() > 0) {
                    byte data[] = rs.getRecord(initRecordNum);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    instance.gold = in.readLong();
                    instance.expenses = in.readLong();
                    instance.era = in.readByte();
                    if(in.readBoolean()) {
                        instance.playerArmy = new Unit(in.readByte(), true);
                        instance.playerArmy.bounds = new int[] { in.readByte(), in.readByte() };
                        instance.playerArmy.health = in.readInt();
                        instance.playerArmy.attackPower = in.readInt();
                        instance.scrollMap(4, instance.playerArmy.bounds);
                        for(int i = 0; i < instance.playerArmy.stance.values.length; i++) {
                            // Values go through setValue, while limits and bonuses are assigned
                            // directly.
                            instance.playerArmy.stance.setValue(i, in.readInt());
                            instance.playerArmy.stance.limits[i] = in.readInt();
                            instance.playerArmy.stance.bonuses[i] = in.readInt();
                        }
                    }
                    instance.selectedTerrain = in.readInt();
                    instance.packedDate = in.readInt();
                    instance.turnCounter = in.readInt();
                    instance.pendingEvent = readOffer(in);
                    // Reads exactly 60 province entries, so provinces must have the same length
                    // saveGame looped over.
                    for(int i = 0; i < 60; i++) {
                        if(in.readBoolean()) {
                            Formation area = instance.provinces[i];
                            area.active = true;
                            area.rank = in.readByte();
                            // Reset runs before activation and the per-province data so that
                            // nothing from setup remains.
                            area.reset();
                            if(in.readBoolean()) {
                                area.activate();
                                instance.activeProvinces.addElement(area);
                                for(int j = 0; j < area.troops.values.length; j++) {
                                    area.troops.setValue(j, in.readInt());
                                }
                            }
                            if(in.readBoolean()) {
                                area.upkeep = in.readInt();
                                instance.ownedProvinces.addElement(area);
                                for(int j = 0; j < area.garrison.length; j++) {
                                    byte b = in.readByte();
                                    area.garrison[j] = b;
                                }
                                // Stats is replaced with a fresh object before the saved values
                                // are applied.
                                area.stats = Stats.create(0);
                                for(int j = 0; j < area.stats.values.length; j++)
                                    area.stats.setValue(j, in.readInt());
                            }
                        }
                    }
                    instance.tutorialMode = in.readBoolean();
                    instance.achievementFlags = in.readInt();
                    int k = 0;
                    do {
                        if(k >= 2) break;
                        instance.cursorPos[k++] = in.readInt();
                    } while(true);
                    k = 0;
                    do {
                        if(k >= 1) break;
                        instance.counters[k++] = in.readInt();
                    } while(true);
                    k = 0;
                    do {
                        if(k >= 1) break;
                        instance.tempIndex[k++] = in.readInt();
                    } while(true);
                    // -1 means no province is selected. Otherwise the province index is
                    // selectedTerrain - 2, so 5 selects provinces[3], and the army is attached to
                    // it before entering state 2.
                    if(instance.selectedTerrain == -1) instance.enterState(0);
                    else {
                        instance.selectedProvince = instance.provinces[instance.selectedTerrain - 2];
                        if(instance.playerArmy != null) instance.playerArmy.formation = instance.selectedProvince;
                        instance.enterState(2);
                    }
                    in.close();
                }
                rs.closeRecordStore();
                // Puts the cursor 2 cells before the army (at least 2) and 2 cells past it on the
                // other axis: bounds (3, 7) give (2, 9), and (10, 4) give (8, 6).
                if(instance.playerArmy != null) {
                    instance.cursorCell[0] = Math.max(2, instance.playerArmy.bounds[0] - 2);
                    instance.cursorCell[1] = instance.playerArmy.bounds[1] + 2;
                }
                instance.scrollMap(4, instance.cursorCell);
                instance.updateProgress();
            } else {
                instance.onNewGame();
            }
        }
        catch(Exception _ex) {
            closeStore(rs);
            instance.onNewGame();
        }
    }

    /**
     * Splits at spaces and newlines into lines no wider than width; a sentinel space ensures the
     * last word is measured. An overflowing line is cut at the last break that fit, and scanning
     * restarts after it. A single word wider than width stays whole on its own line. For "aa bb
     * cc" where only five characters fit, the lines are "aa bb" and "cc". Characters '@' are left
     * in the text, but their width is excluded from measuring.
     */
    public static void wrapText(String source, Font font, Vector dest, int width) {
        char chars[] = new char[source.length() + 1];
        source.getChars(0, chars.length - 1, chars, 0);
        chars[chars.length - 1] = ' ';
        int word = 0, end = 0;
        dest.removeAllElements();
        int shortcutPos = source.indexOf('@');
        int shortcutCharWidth = font.charWidth('@');
        int i;
        for(i = 0; i < chars.length; i++)
            switch(chars[i]) {
                case ' ':
                case '\n':
                    int tw = font.charsWidth(chars, word, i - word);
                    // Subtracts the '@' width only when the marker lies inside the span being
                    // measured.
                    if(word < shortcutPos && i > shortcutPos)
                        tw -= shortcutCharWidth;
                    if(tw > width && word != end) {
                        dest.addElement(source.substring(word, end));
                        word = i = end + 1;
                    } else
                    if(chars[i] == '\n') {
                        dest.addElement(source.substring(word, i));
                        word = i + 1;
                    }
                    end = i;
                    // Once the line start has passed the marker, the next '@' from there becomes
                    // the one to discount.
                    if(word > shortcutPos)
                        shortcutPos = source.indexOf('@', word);
                    break;
            }
        // Adds the rest unless the text ended exactly after a break, which avoids an empty last
        // line after a trailing newline.
        if(word != --i) {
            dest.addElement(source.substring(word));
        }
    }

    /**
     * Requirements are (stat index, amount) pairs, and every pair must be met; an item with no
     * pairs is always affordable.
     */
    private static boolean canAfford(Stats stats, int item) {
        int requirements[] = GameCanvas.itemRequirements[item];
        for(int i = 0; i < requirements.length; i += 2) {
            int required = requirements[i + 1],
                    available = stats.values[requirements[i]];
            if(available < required) {
                return false;
            }
        }

        return true;
    }

    /**
     * Base cost minus a 20% markup minus the base cost of every required stat times its amount.
     * Base 100 with three of a stat costing 10 gives 100 - 20 - 30 = 50, and the result can be
     * negative.
     */
    public static int costOf(int item) {
        int requirements[] = GameCanvas.itemRequirements[item];
        int reqAmount = 0;
        for(int i = 0; i < requirements.length; i += 2)
            reqAmount += Stats.baseCosts[requirements[i]] * requirements[i + 1];

        return Stats.baseCosts[item] - ((Stats.baseCosts[item] * 120 / 100) -
                Stats.baseCosts[item]) - reqAmount;
    }

    /**
     * Checks first, so nothing is deducted when any requirement fails. In forgiving mode, gold
     * also drops by itemValues times costOf, which raises gold when costOf is negative. The stat
     * is then set to, not increased by, the item's value.
     */
    public static boolean tryPurchase(Stats stats, boolean forgiving, int listIndex) {
        if(!canAfford(stats, listIndex))
            return false;
        int requirements[] = GameCanvas.itemRequirements[listIndex];
        for(int i = 0; i < requirements.length; i += 2)
            stats.reduce(requirements[i], requirements[i + 1]);

        if(forgiving) {
            int reqAmount = GameCanvas.itemValues[listIndex];
            int price = costOf(listIndex);
            int pileCost = reqAmount * price;
            GameCanvas.gold -= pileCost;
        }
        stats.setValue(listIndex, GameCanvas.itemValues[listIndex]);
        return true;
    }

}
