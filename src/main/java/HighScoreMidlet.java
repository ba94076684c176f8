/*
 * Runs a game as a MIDlet. It loads localized strings and a packed resource blob, keeps a
 * five-entry high-score table and a string settings table in record stores, enforces a trial
 * period, builds random event objects and saves or loads the whole game state. On first launch,
 * startApp calls initialize (strings, record names, blob, stored data), then createGame, then
 * checkTrial, and finally either asks about sound or restarts the game state. Most game logic
 * reaches the canvas through the static instance field. The static resource fields are shared by
 * the loaders and lookups. Name entry blocks in promptName until handleCommand, fed by
 * commandAction, sets nameResult.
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
 * Every screen built here registers this object as its listener, so all commands pass through
 * commandAction and then handleCommand.
 */
public class HighScoreMidlet extends MIDlet implements CommandListener {

    public String statusText = null;
    public String playerName;
    /**
     * Number of filled slots, from 0 to 5; slots at or past it are ignored by findInsertIndex and
     * serializeEntries.
     */
    public int entryCount;
    /**
     * Parallel to entryScores. Both hold five slots that insertEntry keeps in descending score
     * order.
     */
    public String[] entryNames;
    public int[] entryScores;
    /**
     * Both record names are built in initialize by appending a fixed suffix to string 201, so
     * string 201 must load before any record is read or written.
     */
    private String stateRecordName;
    private String settingsRecordName;
    protected Display display;
    /**
     * Result of the most recent writeRecord call; checkTrial reports it when the trial has not
     * expired.
     */
    boolean saveFailed = false;
    protected Command exitCommand;
    /**
     * String keys mapped to string values, filled by loadAll and written as a whole by
     * saveSettings.
     */
    private Hashtable settings = new Hashtable();
    /**
     * Sparse table indexed by string id. A zero-length array means nothing is loaded yet, which
     * makes getString load on demand.
     */
    protected String[] localizedStrings;
    public boolean musicOn;
    public boolean vibrationOn;
    public boolean lightOn;
    public boolean sfxOn;
    /**
     * Path of the packed blob, kept so openResourceStream can reopen the file when resourceBytes
     * is null.
     */
    static String resourcePath;
    /**
     * resourceLength and resourceCode are side results of the latest lookup in openResourceStream
     * or readResourceEntry, so callers must read them right after that lookup.
     */
    static int resourceLength;
    static int resourceCode;
    /**
     * Blob contents without the four-byte length prefix, or null after clearResource or a failed
     * load.
     */
    static byte[] resourceBytes;
    public Command okCommand;
    public Command altOkCommand;
    public Command cancelCommand;
    TextBox nameBox;
    /**
     * Stays 0 while promptName waits. handleCommand sets it to 1 for altOkCommand, 2 for okCommand
     * and 3 for cancelCommand.
     */
    private int nameResult;
    GameCanvas game;
    /**
     * Checked at the end of startApp to choose between asking about sound and restarting the game
     * state directly.
     */
    boolean newGame;
    private List soundMenu;
    /**
     * False only while the sound list is showing, so commandAction treats just the first command
     * after askSound as the answer.
     */
    private boolean soundAnswered = true;
    /**
     * Set by createGame. The static helpers, buildAction, saveGame and loadGame all reach the
     * canvas through it.
     */
    public static GameCanvas instance = null;
    /**
     * Marks territories, pirate names and captive names already chosen by the random pickers.
     * saveGame stores all three arrays and loadGame restores them.
     */
    protected boolean[] territoryPicked = new boolean[60];
    protected boolean[] pirateNamesUsed = new boolean[22];
    protected boolean[] captiveNamesUsed = new boolean[9];

    static {
        System.gc();
    }

    public HighScoreMidlet() {
        // getString tests for exactly this zero length to decide whether to load strings.
        localizedStrings = new String[0];
    }

    /**
     * Allocates the five-slot table. readEntries and insertEntry write into these arrays, so this
     * must run (createNameBox calls it) before either.
     */
    public void reset() {
        playerName = "";
        entryNames = new String[5];
        entryScores = new int[5];
        entryCount = 0;
    }

    /**
     * Walks down the table while the new score is no higher than the stored one, so ties go below
     * existing equal scores. Example: with scores 900, 500, 500, a score of 500 gives 3 and 600
     * gives 1. The result is 5 only when the table is full and the score beats no entry.
     */
    int findInsertIndex(int score) {
        int index;
        for (index = 0; index < entryCount && score <= entryScores[index]; index++) {
        }
        return index;
    }

    /**
     * Returns 3 whether or not the score qualified. A score that would land in one of the five
     * slots starts the blocking name prompt through recordScore.
     */
    public int qualifyScore(int score) {
        int index = findInsertIndex(score);
        if (index < 5) {
            recordScore(score);
        }
        return 3;
    }

    /**
     * promptName blocks until the player answers. A cancel stores nothing; otherwise the name set
     * by handleCommand is inserted and the whole table is rewritten to its record.
     */
    public boolean recordScore(int score) {
        if (!promptName(null)) {
            return false;
        }
        insertEntry(score, playerName);
        saveEntries(serializeEntries());
        return true;
    }

    public void onOtherCommand(Command c, Displayable s) {
    }

    public String truncateName(String name) {
        // The limit of 12 matches the maximum size given to nameBox in createNameBox.
        if (name.length() > 12) {
            name = name.substring(0, 12);
        }
        return name;
    }

    /**
     * Example: a full table of 900, 800, 700, 600, 500 and a score of 750 gives position 2. The
     * shift moves 700 and 600 down one slot, 500 falls off, and the result is 900, 800, 750, 700,
     * 600.
     */
    public boolean insertEntry(int score, String name) {
        int pos = findInsertIndex(score);
        // Only a full table and a score that beats no entry get here.
        if (pos == 5) {
            return false;
        }
        if (entryCount < 5) {
            entryCount++;
        }
        // When the table was already full, entryCount stays at 5, so this shift pushes the lowest
        // entry out.
        for (int i = entryCount - 1; i > pos; i--) {
            entryNames[i] = entryNames[i - 1];
            entryScores[i] = entryScores[i - 1];
        }
        entryScores[pos] = score;
        entryNames[pos] = name;
        return true;
    }

    /**
     * Reads the layout written by serializeEntries: an int count, then count pairs of UTF name and
     * int score, then the UTF player name. A null stream leaves the table as it is.
     */
    public void readEntries(DataInputStream dis) {
        try {
            if (dis != null) {
                entryCount = dis.readInt();
                for (int i = 0; i < entryCount; i++) {
                    entryNames[i] = dis.readUTF();
                    entryScores[i] = dis.readInt();
                }
                playerName = dis.readUTF();
            }
        } catch (Exception e) {
            // Any read error resets the table, including a stored count above 5, which overruns
            // the five-slot arrays.
            reset();
        }
    }

    /**
     * Writes the layout that readEntries reads. A null player name is written as an empty string,
     * and null is returned if writing throws.
     */
    public byte[] serializeEntries() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                dos.writeUTF(entryNames[i]);
                dos.writeInt(entryScores[i]);
            }
            dos.writeUTF(playerName != null ? playerName : "");
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file begins with an int language count and (UTF tag, int offset) pairs. The scan stops
     * at the first tag that lang starts with, or at the last pair. At the chosen offset, counted
     * from the start of the file, come an int string count, an int highest index, and (int index,
     * UTF string) pairs.
     */
    public void loadStringFile(String filename, String lang) throws IOException {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
        // header: language count, then (language tag, table offset) pairs
        int c = dis.readInt();
        int i = 0;
        int tablestart = 4;
        String s;
        int offset;
        do {
            s = dis.readUTF();
            offset = dis.readInt();
            // Counts header bytes consumed: each pair takes two bytes of UTF length, the tag and a
            // four-byte offset. Example: one tag of two characters gives 4 + 8 = 12. Counting
            // characters as bytes holds only for single-byte tags.
            tablestart += 4 + s.length() + 2;
        } while (++i < c && !lang.startsWith(s));
        // Skips from the end of the header to the chosen table, so offset must point past the
        // header.
        dis.skip(offset - tablestart);
        int count = dis.readInt();
        int startOffset = dis.readInt();
        // The array grows to the table's highest index plus one and never shrinks, so a later load
        // merges into earlier strings.
        if (startOffset > localizedStrings.length - 1) {
            String[] ls = new String[startOffset + 1];
            System.arraycopy(localizedStrings, 0, ls, 0, localizedStrings.length);
            localizedStrings = ls;
        }
        for (int j = 0; j < count; j++) {
            int k = dis.readInt();
            localizedStrings[k] = dis.readUTF();
        }
        dis.close();
    }

    /**
     * Example for locale en_US: it tries /sr_en_US.ini, then /sr_en.ini, then /sr.ini, always
     * matching tags against the full locale. A missing resource makes getResourceAsStream return
     * null, and the read that follows throws, which moves on to the next file.
     */
    void loadLocalizedStrings() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            locale = "";
        }
        try {
            String filename = "/sr_" + locale + ".ini";
            loadStringFile(filename, locale);
            return;
        } catch (Exception ex) {
            int i = locale.indexOf("_");
            if (i != -1) {
                try {
                    String filename = "/sr_" + locale.substring(0, i) + ".ini";
                    loadStringFile(filename, locale);
                    return;
                } catch (Exception exx) {
                }
            }
            try {
                loadStringFile("/sr.ini", locale);
            } catch (Exception exx) {
            }
        }
    }

    /**
     * Strings load on first use. If every file fails, the array stays empty and this index access
     * throws. Ids that fall inside the array but no file filled return null.
     */
    public String getString(int index) {
        if (localizedStrings.length == 0) {
            loadLocalizedStrings();
        }
        return localizedStrings[index];
    }

    /**
     * Strings load first because both record names, and later every screen title, come from them.
     */
    public void initialize() {
        loadLocalizedStrings();
        stateRecordName = this.getString(201) + "RSHS7";
        settingsRecordName = this.getString(201) + "RSAD8";
        loadResource("/res.raw");
        // entryNames is allocated only by reset inside createNameBox, so loadAll runs once per
        // process even if initialize is called again.
        if (entryNames == null) {
            loadAll();
        }
    }

    /**
     * A null value removes the key, since a Hashtable cannot hold null values. With save set, the
     * whole table is rewritten to its record at once.
     */
    public void putSetting(String k, String v, boolean save) {
        if (v == null) {
            settings.remove(k);
        } else {
            settings.put(k, v);
        }
        if (save) {
            saveSettings();
        }
    }

    public String getSetting(String key) {
        return (String) settings.get(key);
    }

    /**
     * Record store names are limited to 32 characters. writeRecord cuts ids the same way, so both
     * methods resolve to the same store.
     */
    public byte[] readRecord(String id) {
        if (id.length() > 32) {
            id = id.substring(0, 32);
        }
        RecordStore rms = null;
        try {
            // Opening without creating makes a missing store throw, which ends in the null return.
            rms = RecordStore.openRecordStore(id, false);
            RecordEnumeration res = rms.enumerateRecords(null, null, false);
            if (res.hasNextElement()) {
                byte[] data = res.nextRecord();
                res.destroy();
                rms.closeRecordStore();
                return data;
            } else {
                res.destroy();
                rms.closeRecordStore();
            }
        } catch (Exception e) {
            closeStore(rms);
        }
        return null;
    }

    /**
     * Wraps the first record of the store, or returns null when there is none, which readEntries
     * and loadAll treat as no saved data.
     */
    public DataInputStream openRecordStream(String id) {
        byte[] bytes = readRecord(id);
        if (bytes != null) {
            return new DataInputStream(new ByteArrayInputStream(bytes));
        }
        return null;
    }

    /**
     * Loads the score table and the settings, both of which depend on the record names set in
     * initialize.
     */
    protected void loadAll() {
        // createNameBox also calls reset, which allocates the arrays readEntries fills.
        createNameBox();
        readEntries(openRecordStream(stateRecordName));
        try {
            DataInputStream dis = openRecordStream(settingsRecordName);
            if (dis != null) {
                // Settings layout is an int count, then count pairs of UTF key and UTF value, as
                // saveSettings writes it. A failure partway keeps the pairs already read.
                int c = dis.readInt();
                for (int i = 0; i < c; i++) {
                    settings.put(dis.readUTF(), dis.readUTF());
                }
            }
        } catch (Exception ex) {
        }
    }

    public void saveEntries(byte[] data) {
        writeRecord(stateRecordName, data);
    }

    /**
     * Keeps one record per store: it adds the new data, then deletes the record that held the
     * previous data.
     */
    public void writeRecord(String id, byte[] data) {
        if (id.length() > 32) {
            id = id.substring(0, 32);
        }
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(id, true);
            boolean cleanRecords = false;
            int idx = -1;
            if (rms.getNumRecords() > 0) {
                RecordEnumeration res = rms.enumerateRecords(null, null, false);
                idx = res.nextRecordId();
                res.destroy();
                cleanRecords = true;
            }
            // Adding before deleting means an add that throws leaves the earlier record in place
            // and sets saveFailed.
            rms.addRecord(data, 0, data.length);
            if (cleanRecords) {
                rms.deleteRecord(idx);
            }
            rms.closeRecordStore();
            saveFailed = false;
        } catch (Exception ex) {
            saveFailed = true;
            closeStore(rms);
        }
    }

    /** Closes a store left open by a failed read or write; a store already closed is ignored. */
    private static void closeStore(RecordStore rms) {
        try {
            if (rms != null) {
                rms.closeRecordStore();
            }
        } catch (RecordStoreException rex) {
        }
    }

    /**
     * Writes the count, then each key followed by its value. Write errors are swallowed, so only
     * writeRecord's saveFailed shows a failure.
     */
    public void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration keys = settings.keys();
                Enumeration vals = settings.elements();
                // Both enumerations advance together, so each value is written right after the key
                // taken in the same step.
                while (keys.hasMoreElements()) {
                    dos.writeUTF((String) keys.nextElement());
                    dos.writeUTF((String) vals.nextElement());
                }
            }
            writeRecord(settingsRecordName, baos.toByteArray());
        } catch (Exception ex) {
        }
    }

    // Accumulates play time across sessions and compares it with the trial length in days
    protected boolean isTrialExpired() {
        // A null string disables the trial, and a string that is not an integer counts as expired.
        String d = getString(98);
        if (d == null) {
            return false;
        }
        int trialDays = 0;
        try {
            trialDays = Integer.parseInt(d);
        } catch (NumberFormatException ex) {
            return true;
        }
        long now = System.currentTimeMillis();
        long start = now;
        long elapsed = 0;

        // The record holds two longs: the timestamp of the previous check and the total time
        // counted so far.
        DataInputStream dis = openRecordStream(getString(201) + "TS");
        try {
            if (dis != null) {
                start = dis.readLong();
                elapsed += dis.readLong();
            }
        } catch (Exception ex) {
            // An unreadable record restarts counting from now.
            start = now;
        }
        // Adds the time since the previous check, whether or not the app ran in between, so
        // elapsed counts wall-clock time since the first check. Math.max keeps a clock set
        // backwards from subtracting time.
        elapsed += Math.max(0, now - start);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(now);
            dos.writeLong(elapsed);
        } catch (Exception ex) {
        }
        writeRecord(getString(201) + "TS", baos.toByteArray());
        // Example: trialDays 3 allows 259,200,000 ms. A stored timestamp later than now, meaning
        // the clock went back, counts as expired straight away.
        return start > now || elapsed > (24L * 60L * 60L * 1000L) * trialDays;
    }

    /**
     * Returns false and shows a message form when the trial is over or the timestamp write in
     * isTrialExpired failed; otherwise it returns true.
     */
    protected boolean checkTrial() {
        // display is set here and later used by askSound, so this must run before it.
        this.display = Display.getDisplay(this);
        String s = null;
        if (isTrialExpired()) {
            s = getString(99);
        } else if (saveFailed) {
            s = getString(26);
        }

        // handleCommand compares commands by identity, so the exit command it checks is the one
        // created here.
        exitCommand = new Command(getString(9), Command.CANCEL, 10);
        if (s != null) {
            // A Form already on screen is left alone, so a repeat check does not stack a second
            // message.
            if (!(display.getCurrent() instanceof Form)) {
                Form f = new Form(getString(14));
                f.append(s);
                f.setCommandListener(this);
                f.addCommand(exitCommand);
                display.setCurrent(f);
            }
            return false;
        }
        return true;
    }

    /**
     * Copies the resource one byte at a time until end of stream. Any failure, including a missing
     * resource, gives null.
     */
    public static byte[] readResourceBytes(String resource) {
        try {
            DataInputStream is = new DataInputStream( resource.getClass().getResourceAsStream( resource ) );
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            int ch;
            while ( (ch = is.read() ) != -1 ) bs.write( ch );
            is.close();

            return bs.toByteArray();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * The resource starts with an int length, followed by exactly that many bytes. Only the
     * payload is returned, and any failure gives null.
     */
    public static byte[] readPackedResource(Object instance, String resource) {
        try {
            DataInputStream is = new DataInputStream( instance.getClass().getResourceAsStream( resource ) );
            int len = is.readInt();
            // Collection is requested before allocating a buffer that may be large.
            System.gc();
            byte[] bbuf = new byte[len];
            is.readFully(bbuf);
            is.close();
            return bbuf;
        } catch (Throwable e) {
        }
        return null;
    }

    public int getResourceCode() {
        return resourceCode;
    }

    /**
     * Drops the old buffer before reading, so the old and new copies are never both held.
     */
    public static void loadResource(String resource) {
        clearResource();
        resourcePath = resource;
        // The path string serves as the object whose class loads the resource.
        resourceBytes = readPackedResource(resource, resource);
    }

    public static void clearResource() {
        resourceBytes = null;
        System.gc();
    }

    /**
     * The blob starts with a count byte n and n ten-byte entries: a byte id, a byte code, an int
     * offset and an int length. The data follows, with each offset counted from the end of the
     * table. The returned stream is positioned at the entry's data, or null is returned when no
     * entry matches.
     */
    public static InputStream openResourceStream(int id) {
        try {
            DataInputStream is;
            if (resourceBytes != null) {
                is = new DataInputStream( new ByteArrayInputStream(resourceBytes) );
            } else {
                is = new DataInputStream( resourcePath.getClass().getResourceAsStream(resourcePath) );
                // Streaming from the file must pass over the length prefix that readPackedResource
                // strips from the in-memory copy.
                is.skip(4);
            }
            // index table: count, then 10-byte entries (id, code, offset, length)
            int n = is.read() & 0xff;
            int i = 0;
            int eid , ect, eos, elen;
            do {
                eid = is.readByte() & 0xff;
                ect = is.readByte() & 0xff;
                eos = is.readInt();
                elen = is.readInt();
                i++;
            } while (i < n && id != eid);
            if (id != eid) {
                return null;
            }
            // Skips the rest of the table and then the entry's offset. Example: with n = 3 and a
            // match on the second entry, i is 2, so it skips 10 bytes plus the offset.
            is.skip((n - i) * 10 + eos);
            resourceLength = elen;
            resourceCode = ect;
            return is;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Synchronized because the lookup writes the shared static result fields. The in-memory branch
     * sets resourceCode but leaves resourceLength unchanged.
     */
    public static synchronized byte[] readResourceEntry(int id) {
        try {
            if (resourceBytes != null) {
                int n = resourceBytes[0] & 0xff;
                int i = 0;
                int eid , ect, eos, elen;
                int idx = 1;
                do {
                    eid = resourceBytes[idx + 0] & 0xff;
                    ect = resourceBytes[idx + 1] & 0xff;
                    // Offset and length are rebuilt as big-endian ints, the byte order
                    // DataInputStream reads in the streaming branch.
                    eos = (resourceBytes[idx + 2] & 0xff) << 24 | (resourceBytes[idx + 3] & 0xff) << 16 | (resourceBytes[idx + 4] & 0xff) << 8 | (resourceBytes[idx + 5] & 0xff);
                    elen = (resourceBytes[idx + 6] & 0xff) << 24 | (resourceBytes[idx + 7] & 0xff) << 16 | (resourceBytes[idx + 8] & 0xff) << 8 | (resourceBytes[idx + 9] & 0xff);
                    i++;
                    idx += 10;
                } while (i < n && id != eid);
                if (id != eid) {
                    return null;
                }
                resourceCode = ect;
                byte[] entry = new byte[elen];
                // idx starts after the count byte and moves 10 per entry read. Example: with n = 2
                // and a match on the first entry, idx is 11, and adding 10 plus the offset lands
                // on that offset past the table's end at 21.
                idx += (n - i) * 10 + eos;
                System.arraycopy(resourceBytes, idx, entry, 0, elen);
                return entry;
            } else {
                // Without an in-memory copy, the length comes from the static field that
                // openResourceStream has just set.
                DataInputStream is = (DataInputStream)openResourceStream(id);
                byte[] entry = new byte[resourceLength];
                is.readFully(entry);
                is.close();
                return entry;
            }
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Seeded from the clock when the class loads, so sequences differ between runs.
     */
    static long randomSeed = System.currentTimeMillis();

    // Linear congruential generator; returns a value in [0, max)
    public static int nextRandom(int max) {
        // Masking with all ones leaves the long unchanged.
        randomSeed = (randomSeed * 1091289595L + 2542161L) & ~0L;
        // Bits 16 to 31 give a value from 0 to 65535, which is scaled into [0, max). Example:
        // 32768 with max 6 gives 32768 × 6 / 65536 = 3.
        return (int) (((randomSeed >> 16) & 0xffff) * max / 0x10000);
    }

    /**
     * Builds the 12-character name box with the cancel command and this listener.
     */
    protected void createNameBox() {
        nameBox = new TextBox(getString(18), playerName, 12, 0);
        cancelCommand = new Command(getString(22), Command.BACK, 0);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        // reset runs after the box is built, so the box starts with the name from before reset,
        // and the name then becomes empty until readEntries restores it.
        this.reset();
    }

    /**
     * Shows the name box, after the alert when one is given, then blocks the calling thread until
     * handleCommand sets nameResult. It returns true for either accept command and false for
     * cancel or an interrupted sleep.
     */
    public boolean promptName(Alert screen) {
        nameResult = 0;
        nameBox.setString(playerName != null ? playerName : "");
        Display dis = Display.getDisplay(this);
        if (screen != null) {
            dis.setCurrent(screen, nameBox);
        } else {
            this.showScreen(nameBox);
        }
        // Polls every 250 ms. Only a command handled on another thread can end the wait.
        try {
            while (nameResult == 0) Thread.sleep(250);
        } catch (Exception ex) {
            return false;
        }

        // Results 1 and 2 both come from accept commands.
        return nameResult < 3;
    }

    /**
     * Name accept commands, cancel and exit are handled here; any other command goes to
     * onOtherCommand.
     */
    public void handleCommand(Command c, Displayable s) {
        if (c == altOkCommand || c == okCommand) {
            playerName = truncateName(nameBox.getString());
            // Names under 3 characters after truncation show an alert and leave nameResult at 0,
            // so promptName keeps waiting.
            if (playerName.length() < 3) {
                this.showScreen(new Alert(getString(1), getString(23), null, null));
            } else {
                if (c == okCommand) {
                    nameResult = 2;
                } else {
                    nameResult = 1;
                }
            }
        } else if (c == cancelCommand) {
            nameResult = 3;
        } else if (c == exitCommand) {
            try {
                this.destroyApp(true);
                this.notifyDestroyed();
            } catch (Exception ex) {
            }

        } else {
            this.onOtherCommand(c, s);
        }
    }

    /**
     * On resume, the existing canvas is only notified. The first launch runs setup in order, and
     * each failing step stops the launch with whatever screen it left.
     */
    public void startApp() {
        if (game != null) {
            game.showNotify();
            return;
        }
        this.initialize();
        newGame = true;
        try {
            // If building the canvas throws, nothing is shown and game stays null.
            game = createGame();
        } catch (Exception ex) {
            return;
        }
        if (!checkTrial()) {
            return;
        }

        // Options load before askSound reads the sound flags.
        game.loadOptions();
        if (newGame) {
            askSound();
        } else {
            game.restartState();
        }
    }

    /**
     * Uses display set by checkTrial, which startApp has already called.
     */
    private void askSound() {
        // The sound question appears only while sound effects or music are on; otherwise play
        // starts at once.
        if (sfxOn || musicOn) {
            // An implicit list reports a selection as a command, which commandAction takes as the
            // answer.
            soundMenu = new List(getString(3), List.IMPLICIT, new String[]{getString(7), getString(8)}, null);
            soundMenu.setCommandListener(this);
            soundAnswered = false;
            display.setCurrent(soundMenu);
        } else {
            game.restartState();
        }
    }

    /**
     * handleCommand runs first, so exit and name commands still work while the sound question is
     * pending.
     */
    public void commandAction(Command c, Displayable d) {
        handleCommand(c, d);
        // soundAnswered is false only while the sound question is shown, so the first command after
        // it decides whether the sound stays on.
        if (!soundAnswered) {
            soundAnswered = true;
            // Index 0 is the sound-on item; any other choice keeps the saved flags apart from flag
            // 0, the sound effects, which goes off.
            boolean soundOn = soundMenu.isSelected(0);
            soundMenu = null;
            if (!soundOn) {
                // The changed array is passed back through applyOptions, so the change takes
                // effect whether or not getOptions returned a copy.
                boolean[] flagSnapshot = game.getOptions();
                flagSnapshot[0] = false;
                game.applyOptions(flagSnapshot);
            }

            // Play state restarts for either answer.
            game.restartState();
        }
    }

    /**
     * game is null when pausing happens before createGame has succeeded.
     */
    public void pauseApp() {
        if (game != null) {
            game.stopThreads();
        }
        this.notifyPaused();
    }

    /**
     * Threads stop before the options are saved, and the MIDlet is reported destroyed last. game
     * must be non-null here.
     */
    public void exitGame(boolean unconditional) {
        game.stopThreads();
        game.saveOptions();
        this.notifyDestroyed();
    }

    /**
     * Screens change through the canvas, so before createGame succeeds this call has no effect.
     */
    public void showScreen(Displayable s) {
        if (game != null) {
            game.setDisplay(s);
        }
    }

    /**
     * The game is saved only while a game is in progress; exitGame then stops threads and saves
     * options.
     */
    public void destroyApp(boolean unconditional) {
        if (instance.isInGame()) {
            saveGame();
        }
        exitGame(unconditional);
    }

    /**
     * Unpacks fields of the given bit width, taken from each byte's highest bit down, into rows ×
     * cols values filled row by row, and subtracts mask from each. Example: bits 4, mask 1 and
     * byte 0x30 give 12 − 1 = 11, then 0 − 1 = −1.
     */
    public static byte[][] splitBits(byte[] input, byte bits, byte mask, int rows, int cols) {
        byte[][] binary = new byte[rows][cols];

        byte data = 0, decoded = 0, bitFill = 0, mx = 0, my = 0;
        byte j = 0;
        int next = 0;
        while (next < input.length) {
            data = input[next];
            byte bit;
            int i = 0;
            while (i < 8) {

                decoded >>= 1;
                // Moves the byte's top bit to position bits − 1. The right shift on the line above
                // then moves earlier bits down, so the first bit read in a field ends up least
                // significant.
                bit = (byte) ((data & 0x80) >> (8 - bits));
                decoded = (byte) (decoded | bit);
                bitFill++;


                // A field can span two input bytes, because bitFill carries over between them.
                if (bitFill == bits) {
                    bitFill = 0;
                    // Bits left after the grid is full are read and dropped.
                    if (my < rows) {
                        j = decoded;
                        decoded = 0;
                        binary[my][mx] = (byte) (j - mask);
                        mx++;
                        if (mx == cols) {
                            mx = 0;
                            my++;
                        }
                    }
                }

                data <<= 1;
                i++;
            }
            next++;
        }
        return binary;
    }

    /**
     * Picks uniformly among the territories not yet picked. When all 60 are picked, the flags
     * clear and any territory can come up.
     */
    private UnitType pickRandomTerritory() {
        Vector free = new Vector();
        for (int i = 0; i < 60; i++) {
            if (!territoryPicked[i]) {
                free.addElement(new Integer(i));
            }
        }
        int index;
        if (free.size() > 0) {
            index = ((Integer) free.elementAt(nextRandom(free.size()))).intValue();
        } else {
            territoryPicked = new boolean[60];
            index = nextRandom(60);
        }
        territoryPicked[index] = true;
        UnitType card = instance.territories[index];
        // A pick equal to the current territory stays marked and the method tries again, so the
        // retry excludes it until all flags clear.
        if (instance.currentTerritory != null && instance.currentTerritory.equals(card)) {
            return pickRandomTerritory();
        }
        return card;
    }

    /**
     * Same scheme as pickRandomTerritory, applied to the given flag array, which is changed in
     * place.
     */
    private String pickRandomName(boolean[] used, int offset) {
        Vector free = new Vector();
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                free.addElement(new Integer(i));
            }
        }
        int index;
        if (free.size() > 0) {
            index = ((Integer) free.elementAt(nextRandom(free.size()))).intValue();
        } else {
            for (int i = 0; i < used.length; i++) {
                used[i] = false;
            }
            index = nextRandom(used.length);
        }
        used[index] = true;
        // Example: captive names, at offset 0 with 9 flags, use string ids 419 to 427; pirate
        // names, at offset 9 with 22 flags, use 428 to 449.
        return getString(419 + offset + index);
    }

    /**
     * Replaces only the first occurrence and always drops exactly two characters after it, so the
     * token must be two characters long and must be present; otherwise substring throws.
     */
    public static String replaceToken(String dialog, String token, String description) {
        int index = dialog.indexOf(token);
        return dialog.substring(0, index) + description + dialog.substring(index + 2);
    }

    /**
     * Picks an event's amounts, target, texts and any follow-up Piece by region and state, all
     * from nextRandom. The last line passes them to Piece in the same order readAction uses.
     * Combinations not handled here produce an empty header and no target position.
     */
    protected Piece buildAction(int region, int state) {
        int cost = 0;
        int reward = 0;
        int time = 0;
        int[] gain = null;
        String header = "";
        String description = "";
        UnitType invadeTarget = new UnitType(getString(500));
        int targetIndex = -1;
        String tag = "";
        Piece inner = null;
        Image frame = null;
        boolean qualify = false;
        int uid = -1;
        Image innerFrame = null;
        String outcome = "";
        new UnitType(getString(500));
        int innerIndex = -1;
        Piece ia = null;
        if (region == 0) {
            if (state == 2) {
                time = 15;
                int unit = nextRandom(GameCanvas.goodsNames.length);
                gain = new int[GameCanvas.goodsNames.length];
                // The quantity is 80 to 120 in steps of 10.
                gain[unit] = (8 + nextRandom(5)) * 10;
                // Adds a 12% markup to the unit price before multiplying, with integer division
                // throughout. Example: price 50 gives 56 per unit, so 100 units cost 5600.
                cost = gain[unit] * (GameCanvas.basePrices[unit] + GameCanvas.basePrices[unit] * 12 / 100);
                // Reward is 70% of cost rounded down to tens. Example: 5675 gives 3972 and then
                // 3970.
                reward = cost * 70 / 100 / 10 * 10;
                invadeTarget = pickRandomTerritory();
                qualify = true;
                inner = null;
                String msg = getString(411);
                String msg2 = getString(412);
                header = replaceToken(replaceToken(replaceToken(msg, "$1", "" + gain[unit]), "$2", "" + GameCanvas.goodsNames[unit]), "$3", "" + invadeTarget.name);
                description = replaceToken(replaceToken(msg2, "$2", "" + GameCanvas.goodsNames[unit]), "$3", "" + invadeTarget.name);
            } else if (state == 1) {
                // Cost is 2000 to 4000 in steps of 100; reward is 40% rounded down to tens, so
                // 2500 gives 1000.
                cost = 2000 + nextRandom(21) * 100;
                reward = cost * 40 / 100 / 10 * 10;
                time = 15;
                gain = null;
                tag = pickRandomName(pirateNamesUsed, 9);
                String msg = getString(413);
                String msg2 = getString(414);
                invadeTarget = pickRandomTerritory();
                header = replaceToken(replaceToken(msg, "$1", tag), "$2", invadeTarget.name);
                qualify = true;
                description = replaceToken(msg2, "$1", invadeTarget.name);
                if (instance.selectedUnit != null) {
                    // The offset 3 − r for r from 0 to 5 is −2 to +3, and the result is clamped to
                    // 0..11. Example: unitIndex 10 with r 0 gives 13, clamped to 11.
                    targetIndex = Math.min(Math.max(0, instance.selectedUnit.unitIndex + (3 - nextRandom(6))), 11);
                } else {
                    // Draws and discards one value, so the generator advances once here as in the
                    // other branch.
                    nextRandom(11);
                }
                int orderCost = cost;
                int orderState = 0;
                UnitType previous = instance.currentTerritory;
                String order = replaceToken(getString(416), "$1", "" + orderCost);
                String report = replaceToken(getString(450), "$1", previous.name);
                // previous.name requires a current territory to be set.
                inner = new Piece(order, report, uid, orderState, previous, orderCost, 0, null, innerIndex, outcome, innerFrame, false, ia);
            }
        } else if (region == 1) {
            if (state == 2) {
                time = 20;
                int unit = nextRandom(GameCanvas.goodsNames.length);
                gain = new int[GameCanvas.goodsNames.length];
                gain[unit] = (8 + nextRandom(5)) * 10;
                // The markup is 7% here, and the reward below is 40% of cost.
                cost = gain[unit] * (GameCanvas.basePrices[unit] + GameCanvas.basePrices[unit] * 7 / 100);
                reward = cost * 40 / 100 / 10 * 10;
                invadeTarget = pickRandomTerritory();
                qualify = true;
                inner = null;
                String msg = getString(451);
                String msg2 = getString(452);
                header = replaceToken(replaceToken(replaceToken(msg, "$1", "" + gain[unit]), "$2", "" + GameCanvas.goodsNames[unit]), "$3", "" + invadeTarget.name);
                description = replaceToken(replaceToken(msg2, "$2", "" + GameCanvas.goodsNames[unit]), "$3", "" + invadeTarget.name);
            } else if (state == 1) {
                // Cost is 1000 to 2000 in steps of 100, with a 30% reward.
                cost = 1000 + nextRandom(11) * 100;
                reward = cost * 30 / 100 / 10 * 10;
                time = 15;
                gain = null;
                tag = pickRandomName(pirateNamesUsed, 9);
                String msg = getString(455);
                String msg2 = getString(414);
                invadeTarget = pickRandomTerritory();
                header = replaceToken(replaceToken(msg, "$1", tag), "$2", invadeTarget.name);
                description = replaceToken(msg2, "$1", invadeTarget.name);
                targetIndex = 4;
                if (instance.selectedUnit != null) {
                    // Example: unitIndex 3 draws from 0 to 4. Without a selected unit, the target
                    // stays at 4.
                    targetIndex = Math.min(Math.max(0, nextRandom(instance.selectedUnit.unitIndex + 2)), 10);
                } else {
                    // Consumes one draw to keep the number of draws the same as the other branch.
                    nextRandom(5);
                }
                int orderCost = cost;
                int orderState = 0;
                UnitType previous = instance.currentTerritory;
                String order = replaceToken(getString(416), "$1", "" + orderCost);
                String report = replaceToken(getString(450), "$1", previous.name);
                qualify = true;
                inner = new Piece(order, report, uid, orderState, previous, orderCost, 0, null, innerIndex, outcome, innerFrame, false, ia);
            } else if (state == 0) {
                // Cost is 1000 to 1500, and the base time of 10 becomes 7 to 13 after the
                // adjustment below.
                cost = 1000 + nextRandom(6) * 100;
                reward = cost * 30 / 100 / 10 * 10;
                time = 10;
                gain = null;
                invadeTarget = pickRandomTerritory();
                String msg = getString(453);
                String msg2 = getString(454);
                header = replaceToken(msg, "$1", invadeTarget.name);
                description = replaceToken(msg2, "$1", invadeTarget.name);
                qualify = true;
            }
            // Shifts time by −3 to +3 for every state of this region, including states that set no
            // base time.
            time += 3 - nextRandom(7);
        } else if (region == 2) {
            // spot starts at (0, 0), so the loop below tests that cell first. It then redraws
            // cells in the 3 × 3 block around the selected unit until mapGrid holds 1 there and
            // the cell differs from goal.
            int[] spot = new int[2];
            int[] goal;
            try {
                // A path point p becomes (p % mapGrid.length, p / mapGrid.length). Example: with
                // length 20, p = 45 gives (5, 2). Any failure, such as running past the path's
                // end, falls back to the unit's own position.
                goal = new int[]{instance.pathPoints[instance.touchCount] % instance.mapGrid.length, instance.pathPoints[instance.touchCount] / instance.mapGrid.length};
            } catch (Exception ex) {
                goal = instance.selectedUnit.position;
            }
            // pick a random cell next to the army
            for (; instance.mapGrid[spot[0]][spot[1]] != 1 || spot[0] == goal[0] && spot[1] == goal[1]; spot = new int[]{instance.selectedUnit.position[0]
                    - 1 + nextRandom(3), instance.selectedUnit.position[1] - 1 + nextRandom(3)}) {
            }
            // Named with string 500, which writeAction and readAction use to tell that the
            // position must be saved.
            invadeTarget = new UnitType(getString(500), spot, false, -1);
            time = 2;
            switch (state) {
                case 3: {
                    cost = 0;
                    gain = new int[GameCanvas.goodsNames.length];
                    int unit = nextRandom(gain.length);
                    // Adds 10 to 20 units of one random good at no cost.
                    int amount = 10 + nextRandom(11);
                    gain[unit] += amount;
                    header = replaceToken(replaceToken(getString(456), "$1", "" + amount), "$2", GameCanvas.goodsNames[unit]);
                    frame = instance.loadSafeImage(173);
                    break;
                }
                // Costs 2000 to 4000 and chains a follow-up Piece that repeats that cost against a
                // random territory.
                case 4: {
                    gain = null;
                    cost = 2000 + nextRandom(21) * 100;
                    UnitType target = pickRandomTerritory();
                    header = replaceToken(replaceToken(getString(457), "$1", "" + target.name), "$2", "" + cost);
                    instance.loadSafeImage(168);
                    String order = replaceToken(getString(458), "$1", "" + cost);
                    int orderCost = cost;
                    int orderUid = -1;
                    int orderState = 0;
                    frame = instance.loadSafeImage(168);
                    inner = new Piece(order, "", orderUid, orderState, target, orderCost, 0, null, innerIndex, outcome, innerFrame, false, null);
                    break;
                }
                case 5:
                    cost = 2000 + nextRandom(21) * 100;
                    gain = null;
                    header = replaceToken(getString(459), "$1", "" + cost);
                    frame = instance.loadSafeImage(173);
                    break;
                // Builds a chain of three Pieces: this event, a follow-up of state 1 that keeps
                // the same pirate name, and a final reward of 3000 to 4200 at the follow-up
                // territory.
                case 6: {
                    cost = 0;
                    gain = null;
                    tag = pickRandomName(pirateNamesUsed, 9);
                    String secondName = pickRandomName(captiveNamesUsed, 0);
                    String msg = getString(460);
                    UnitType target = pickRandomTerritory();
                    header = replaceToken(replaceToken(replaceToken(msg, "$1", tag), "$2", target.name), "$3", secondName);
                    frame = instance.loadSafeImage(173);
                    String followMsg = getString(461);
                    UnitType followTarget = pickRandomTerritory();
                    String followHeader = replaceToken(followMsg, "$1", followTarget.name);
                    int followCost = 0;
                    int followUid = -1;
                    int followState = 1;
                    Image followFrame = instance.loadSafeImage(174);
                    String followTag = tag;
                    int followIndex = 0;
                    String rewardMsg = getString(462);
                    int rewardCost = 3000 + nextRandom(13) * 100;
                    String rewardHeader = replaceToken(rewardMsg, "$1", "" + rewardCost);
                    int rewardUid = -1;
                    int rewardState = 0;
                    Image rewardFrame = instance.loadSafeImage(166);
                    Piece rewardPiece = new Piece(rewardHeader, "", rewardUid, rewardState, followTarget, rewardCost, 0, null, -1, "", rewardFrame, false, null);
                    inner = new Piece(followHeader, "", followUid, followState, target, followCost, 0, null, followIndex, followTag, followFrame, false, rewardPiece);
                    break;
                }
                default:
                    break;
            }
        }
        return new Piece(header, description, time, state, invadeTarget, cost, reward, gain, targetIndex, tag, frame, qualify, inner);
    }

    /**
     * Saved Pieces keep only a territory name. This maps the name back to the live map object; an
     * unknown name gets a new UnitType that no map list contains.
     */
    protected UnitType findTerritory(String kind) {
        for (int i = 0; i < instance.territories.length; i++) {
            if (instance.territories[i].name.equals(kind)) {
                return instance.territories[i];
            }
        }

        return new UnitType(kind);
    }

    /**
     * Writes a present flag, then the fields, then the next Piece the same way, so a chain ends
     * with a single false. Strings are written as an int length followed by two-byte characters.
     */
    private void writeAction(DataOutputStream dos, Piece r) {
        try {
            if (r != null) {
                dos.writeBoolean(true);
                dos.writeInt(r.label.length());
                dos.writeChars(r.label);
                dos.writeInt(r.title.length());
                dos.writeChars(r.title);
                dos.writeInt(r.turnsLeft);
                dos.writeInt(r.kind);

                dos.writeInt(r.territory.name.length());
                dos.writeChars(r.territory.name);
                // Only territories named with string 500 carry a position, since findTerritory
                // cannot recover one from a name.
                if (r.territory.name.equals(getString(500))) {
                    dos.writeInt(r.territory.position[0]);
                    dos.writeInt(r.territory.position[1]);
                }
                dos.writeInt(r.cost);

                dos.writeInt(r.gold);
                // goods is written without its length, so readAction must size it from
                // goodsNames.length.
                if (r.goods != null) {
                    dos.writeBoolean(true);
                    for (int i = 0; i < r.goods.length; i++) {
                        dos.writeInt(r.goods[i]);
                    }
                } else {
                    dos.writeBoolean(false);
                }
                dos.writeInt(r.unitType);
                dos.writeInt(r.enemyName.length());
                dos.writeChars(r.enemyName);

                dos.writeBoolean(r.isTask);

                // Recursion follows next, so a chain of n Pieces nests n calls deep.
                writeAction(dos, r.next);
            } else {

                dos.writeBoolean(false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Mirrors writeAction field by field. The image is not saved, so loaded Pieces have a null
     * frame.
     */
    private Piece readAction(DataInputStream dos) {
        try {
            boolean exists = dos.readBoolean();
            if (!exists) {
                return null;
            }
            String label = "";
            String title = "";
            int cost = 0;
            int gold = 0;
            int[] goods = null;
            UnitType territory = null;

            int titleLen = dos.readInt();

            for (int i = 0; i < titleLen; i++) {
                label += dos.readChar();
            }

            int descLen = dos.readInt();
            for (int i = 0; i < descLen; i++) {
                title += dos.readChar();
            }

            int turnsLeft = dos.readInt();
            int kind = dos.readInt();

            int nameLen = dos.readInt();

            String name = "";
            for (int i = 0; i < nameLen; i++) {
                name += dos.readChar();
            }
            // Rebuilds a standalone target from the saved position rather than looking the name
            // up.
            if (name.equals(getString(500))) {
                territory = new UnitType(getString(500), new int[]{
                    dos.readInt(), dos.readInt(),}, false, -1);
            } else {
                territory = findTerritory(name);
            }

            cost = dos.readInt();
            gold = dos.readInt();
            if (dos.readBoolean()) {
                goods = new int[GameCanvas.goodsNames.length];
                for (int i = 0; i < goods.length; i++) {
                    goods[i] = dos.readInt();
                }
            }

            int unitType = dos.readInt();

            int tagLen = dos.readInt();
            String tag = "";
            for (int i = 0; i < tagLen; i++) {
                tag += dos.readChar();
            }
            boolean isTask = dos.readBoolean();
            Piece next = readAction(dos);

            // Reads the fields in the same order as the parameters buildAction passes.
            return new Piece(label, title, turnsLeft, kind, territory, cost, gold, goods, unitType, tag, null, isTask, next);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Keeps the whole game in one record. The first save adds it, and later saves overwrite record
     * id 1, the first id a new store assigns. loadGame reads every field in this same order.
     */
    public void saveGame() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("PR2SG", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeLong(GameCanvas.gold);
            dos.writeLong(instance.extraGold);
            dos.writeByte(GameCanvas.levelIndex);
            // Unit index and coordinates are written as bytes, so they must fit in −128..127.
            if (instance.selectedUnit != null) {
                dos.writeBoolean(true);
                dos.writeByte(instance.selectedUnit.unitIndex);
                dos.writeByte(instance.selectedUnit.position[0]);
                dos.writeByte(instance.selectedUnit.position[1]);
                dos.writeInt(instance.selectedUnit.health);
                dos.writeInt(instance.selectedUnit.morale);
                for (int i = 0; i < instance.selectedUnit.cargo.ownedMaterials.length; i++) {
                    dos.writeInt(instance.selectedUnit.cargo.ownedMaterials[i]);
                    dos.writeInt(instance.selectedUnit.cargo.basePrice[i]);
                    dos.writeInt(instance.selectedUnit.cargo.priceRemainder[i]);
                }
            } else {
                dos.writeBoolean(false);
            }
            dos.writeInt(instance.currentDate);
            dos.writeInt(instance.idleCounter);
            writeAction(dos, instance.pendingEvent);
            dos.writeInt(instance.events.size());
            for (int i = 0; i < instance.events.size(); i++) {
                writeAction(dos, (Piece) instance.events.elementAt(i));
            }

            // Only seen territories carry data. Active ones add market amounts; owned ones add
            // selection flags, slots and warehouse amounts, each section behind its own boolean.
            for (int i = 0; i < instance.territories.length; i++) {
                UnitType r = instance.territories[i];

                if (r.seen) {
                    dos.writeBoolean(true);
                    dos.writeByte(r.type);

                    if (instance.activeTerritories.contains(r)) {
                        dos.writeBoolean(true);
                        int[] statetAmounts = r.market.ownedMaterials;
                        for (int y = 0; y < statetAmounts.length; y++) {
                            dos.writeInt(statetAmounts[y]);
                        }
                    } else {
                        dos.writeBoolean(false);
                    }
                    if (instance.ownedTerritories.contains(r)) {
                        dos.writeBoolean(true);
                        if (r.anyEnabled()) {
                            dos.writeBoolean(true);
                            for (int y = 0; y < r.selected.length; y++) {
                                dos.writeBoolean(r.selected[y]);
                            }
                        } else {
                            dos.writeBoolean(false);
                        }

                        for (int y = 0; y < r.slots.length; y++) {
                            dos.writeByte(r.slots[y] != -1 ? r.slots[y] : -1);
                        }

                        for (int y = 0; y < r.warehouse.ownedMaterials.length; y++) {
                            dos.writeInt(r.warehouse.ownedMaterials[y]);
                        }
                    } else {
                        dos.writeBoolean(false);
                    }

                } else {
                    dos.writeBoolean(false);
                }
            }

            dos.writeBoolean(instance.tutorialDone);
            for (int i = 0; i < instance.hintSeen.length; i++) {
                dos.writeBoolean(instance.hintSeen[i]);
            }
            for (int i = 0; i < territoryPicked.length; i++) {
                dos.writeBoolean(territoryPicked[i]);
            }
            for (int i = 0; i < pirateNamesUsed.length; i++) {
                dos.writeBoolean(pirateNamesUsed[i]);
            }
            for (int i = 0; i < captiveNamesUsed.length; i++) {
                dos.writeBoolean(captiveNamesUsed[i]);
            }

            byte[] data = baos.toByteArray();

            // A store holding no records gets its first record here.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

            baos.close();
            dos.close();
            rs.closeRecordStore();
        } catch (Exception ex) {
            closeStore(rs);
        }
    }

    /**
     * The event list and territories reset first. A missing store or any read error then leads to
     * newGame; an empty store keeps the fresh state and only updates progress.
     */
    public void loadGame() {
        instance.events = new Vector();
        instance.initTerritories();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("PR2SG", false);
            if (rs != null) {
                if (rs.getNumRecords() > 0) {

                    byte[] rec = rs.getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
                    GameCanvas.gold = dis.readLong();
                    instance.extraGold = dis.readLong();
                    GameCanvas.levelIndex = dis.readByte();
                    if (dis.readBoolean()) {
                        // The unit is rebuilt from its index before position, health and cargo are
                        // set on it.
                        instance.selectedUnit = new Unit(dis.readByte(), true);
                        instance.selectedUnit.position = new int[]{
                            dis.readByte(), dis.readByte()
                        };
                        instance.selectedUnit.health = dis.readInt();
                        instance.selectedUnit.morale = dis.readInt();
                        instance.scrollMap(4, instance.selectedUnit.position);
                        for (int i = 0; i < instance.selectedUnit.cargo.ownedMaterials.length; i++) {
                            instance.selectedUnit.cargo.fill(i, dis.readInt());
                            instance.selectedUnit.cargo.basePrice[i] = dis.readInt();
                            instance.selectedUnit.cargo.priceRemainder[i] = dis.readInt();
                        }
                    }
                    instance.currentDate = dis.readInt();
                    instance.idleCounter = dis.readInt();
                    instance.pendingEvent = readAction(dis);
                    int queueSize = dis.readInt();
                    for (int i = 0; i < queueSize; i++) {
                        instance.events.addElement(readAction(dis));
                    }

                    // Reads exactly 60 territory blocks, the count the picker flags also use.
                    for (int i = 0; i < 60; i++) {
                        if (dis.readBoolean()) {
                            UnitType r = instance.territories[i];
                            r.seen = true;
                            r.type = dis.readByte();
                            // Stock must exist before market amounts are filled, and restock runs
                            // only for active territories.
                            r.createStock();
                            if (dis.readBoolean()) {
                                r.restock();
                                instance.activeTerritories.addElement(r);
                                for (int y = 0; y < r.market.ownedMaterials.length; y++) {
                                    r.market.fill(y, dis.readInt());
                                }
                            }
                            if (dis.readBoolean()) {
                                // The flag array is sized from the market, and a false flag keeps
                                // it all false.
                                r.selected = new boolean[r.market.ownedMaterials.length];
                                if (dis.readBoolean()) {
                                    for (int y = 0; y < r.selected.length; y++) {
                                        r.selected[y] = dis.readBoolean();
                                    }
                                }
                                instance.ownedTerritories.addElement(r);

                                for (int y = 0; y < r.slots.length; y++) {
                                    byte slot = dis.readByte();
                                    r.slots[y] = slot;
                                }

                                // A fresh warehouse receives the saved amounts through fill.
                                r.warehouse = Inventory.create(0);
                                for (int y = 0; y < r.warehouse.ownedMaterials.length; y++) {
                                    r.warehouse.fill(y, dis.readInt());
                                }
                            }
                        }
                    }
                    instance.tutorialDone = dis.readBoolean();
                    for (int i = 0; i < instance.hintSeen.length; i++) {
                        instance.hintSeen[i] = dis.readBoolean();
                    }
                    for (int i = 0; i < territoryPicked.length; i++) {
                        territoryPicked[i] = dis.readBoolean();
                    }
                    for (int i = 0; i < pirateNamesUsed.length; i++) {
                        pirateNamesUsed[i] = dis.readBoolean();
                    }
                    for (int i = 0; i < captiveNamesUsed.length; i++) {
                        captiveNamesUsed[i] = dis.readBoolean();
                    }

                    // Runs after all state is restored.
                    instance.gotoPhase(0);

                    dis.close();
                }

                rs.closeRecordStore();
                instance.updateProgress();
            } else {
                instance.newGame();
            }
        } catch (Exception ex) {
            // Closing may itself fail; closeStore ignores that, and a fresh game starts instead of
            // the partly loaded one.
            closeStore(rs);
            instance.newGame();
        }
    }

    /**
     * Splits at each divider, and every piece after the first keeps its leading divider. Example:
     * "a b c" on " " gives "a", " b", " c", which is why wrapText trims each piece.
     */
    private static String[] splitString(String loc, String divider) {
        Vector v = new Vector();
        int ind = 0, oldInd = 0;
        while (ind >= 0) {
            // The search starts past the current index, so a divider at position 0 is never a
            // split point.
            ind = loc.indexOf(divider, ind + divider.length());
            if (ind >= 0) {
                v.addElement(new Integer(ind));
            }
        }
        String[] ss = new String[v.size() + 1];
        int c = 0;
        int lastOffset = 0;
        for (int i = 0; i < v.size(); i++) {
            oldInd = lastOffset;
            lastOffset = ((Integer) v.elementAt(i)).intValue();
            ss[c] = loc.substring(oldInd, lastOffset);
            c++;
        }
        // The last piece runs from the final split to the end, so a text with no divider gives one
        // piece.
        ss[c] = loc.substring(lastOffset);
        return ss;
    }

    /**
     * Packs words into lines no wider than the canvas width minus three tiles, after reserving
     * advance pixels. Each line keeps a trailing space, and the final line is added even when
     * empty.
     */
    public static Vector wrapText(String text, Font font, int advance) {
        Vector v = new Vector();
        String temp = "";
        int adv = instance.getWidth() - GameCanvas.tileSize * 3;
        String[] parts = splitString(text, " ");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
            int k = 0;
            String word = parts[i];
            // a word wider than the line is cut and the rest handled in the next pass
            if (font.stringWidth(parts[i]) > adv - advance) {
                String sub;
                // Grows the prefix until adding one more character would reach the limit. That
                // prefix is placed now, and the rest of the word is handled on the next pass.
                do {
                    k++;
                    sub = parts[i].substring(0, k);
                } while (font.stringWidth(parts[i].substring(0, k + 1)) < adv - advance);
                word = sub;
                parts[i] = parts[i].substring(k, parts[i].length());
                i--;
            }
            // Words that start with lineBreakTag count as zero width.
            int tempAdvance = (word.startsWith(instance.lineBreakTag) ? 0 : font.stringWidth(word));

            // A line-break word ends the current line and is not itself added.
            if (word.equals(instance.lineBreak.trim())) {
                v.addElement(new String(temp));
                temp = "";
            }
            else if ((temp.startsWith(instance.lineBreakTag) ? (font.stringWidth(temp + word) - font.stringWidth(instance.lineBreakTag)) : font.stringWidth(temp + word)) + advance < adv) {
                // Appended when the line plus the word still fits. A line starting with
                // lineBreakTag does not count the tag's width.
                temp += (word + " ");
            }

            else if (tempAdvance + advance >= adv) {
                // A word too wide for any line becomes a line of its own, after flushing the
                // current line.
                if (temp.length() > 0) {
                    v.addElement(new String(temp));
                }
                v.addElement(new String(word));
                temp = "";
            }
            else {
                if (temp.length() > 0) {
                    v.addElement(new String(temp));
                }
                temp = word + " ";
            }
        }
        // Adds whatever is left, even an empty string.
        v.addElement(new String(temp));

        return v;
    }

    // requirements are (item, amount) pairs
    private static boolean meetsRequirements(Inventory inventory, int item) {
        int[] req = GameCanvas.requirements[item];
        for (int i = 0; i < req.length; i += 2) {
            // Stops at the first shortfall. An item with no requirements always passes.
            if (inventory.ownedMaterials[req[i]] < req[i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Base cost minus about 20% of it, computed with integer division, minus the cost of the
     * inputs. Example: base 100 with two inputs costing 20 each gives 100 − 20 − 40 = 40. Inputs
     * costing more than about 80% of base make the result negative.
     */
    public static int productionCost(int item) {
        int[] req = GameCanvas.requirements[item];
        int total = 0;
        for (int i = 0; i < req.length; i += 2) {
            total += Inventory.baseCost[req[i]] * req[i + 1];
        }
        return Inventory.baseCost[item] - (Inventory.baseCost[item] * 120 / 100 - Inventory.baseCost[item]) - total;
    }

    /**
     * Checks every input before draining any, so a failed check leaves the inventory untouched. On
     * success, one set of inputs is drained and dailyOutput units are added. With charge set, gold
     * is reduced by dailyOutput × productionCost; example: 5 × 40 = 200.
     */
    public static boolean produce(Inventory inventory, boolean charge, int item) {
        if (!meetsRequirements(inventory, item)) {
            return false;
        }
        int[] req = GameCanvas.requirements[item];
        for (int i = 0; i < req.length; i += 2) {
            inventory.drain(req[i], req[i + 1]);
        }
        if (charge) {
            int total = GameCanvas.dailyOutput[item] * productionCost(item);
            GameCanvas.gold -= total;
        }
        inventory.fill(item, GameCanvas.dailyOutput[item]);
        return true;
    }

    /**
     * The static instance is set before returning, so every use of instance works once this has
     * run.
     */
    public GameCanvas createGame() throws IOException {
        instance = new GameCanvas(this);
        return instance;
    }
}
