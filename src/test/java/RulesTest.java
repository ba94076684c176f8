/*
 * Tests pieces of the game's rules and data: calendar rollover, reading entries from the packed
 * resource index, drawing a grid of cells under a clip, and string-table fallback for an unknown
 * locale. Every test first boots to the main menu with Phone.toMainMenu(false), even where it then
 * calls only static methods. It then reaches private methods and fields through Phone's reflection
 * helpers. The resource checks compare what the game reads against the text files under
 * src/main/data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest {
    /**
     * Sets the game date, advances it by one day and returns the formatted result; months are
     * 1-based, as month 2 yielding "Feb." shows.
     */
    private static String nextDay(Phone phone, int year, int month, int day) {
        Phone.call(phone.game, "setDate", new Class[] {int.class, int.class, int.class}, year, month, day);
        Phone.call(phone.game, "advanceDate", new Class[0]);
        return (String) Phone.call(phone.game, "formatDate", new Class[0]);
    }

    @Test
    public void datesRollOverMonthsYearsAndLeapDays() {
        Phone phone = Phone.toMainMenu(false);
        // Leap years follow the Gregorian rule: 1580 and 1600 get a 29 February, while 1579 and
        // the century year 1700 go straight to 1 March.
        assertEquals("29. Feb. 1580", nextDay(phone, 1580, 2, 28));
        assertEquals("1. Mar. 1579", nextDay(phone, 1579, 2, 28));
        assertEquals("1. Mar. 1700", nextDay(phone, 1700, 2, 28));
        assertEquals("29. Feb. 1600", nextDay(phone, 1600, 2, 28));
        assertEquals("1. May. 1578", nextDay(phone, 1578, 4, 30));
        assertEquals("1. Jan. 1579", nextDay(phone, 1578, 12, 31));
    }

    @Test
    public void theResourceIndexFindsEachEntryAndSplitBitsUnpacksTheOutline() throws IOException {
        Phone phone = Phone.toMainMenu(false);
        // Entry 248 is read as raw bytes; splitBits then unpacks it into 11 rows, each compared
        // with a two-number line of outline.txt.
        byte[] packed = (byte[]) Phone.callStatic("HighScoreMidlet", "readResourceEntry", new Class[] {int.class}, 248);
        byte[][] outline = (byte[][]) Phone.callStatic("HighScoreMidlet", "splitBits",
                new Class[] {byte[].class, byte.class, byte.class, int.class, int.class}, packed, (byte) 4, (byte) 6, 11, 2);
        List<String> points = Files.readAllLines(Paths.get("src/main/data/outline.txt"));
        // Lines starting with "#" are dropped so that index i lines up with the i-th point.
        points.removeIf(line -> line.startsWith("#"));
        for (int i = 0; i < 11; i++) {
            String[] xy = points.get(i).trim().split("\\s+");
            assertArrayEquals(new byte[] {Byte.parseByte(xy[0]), Byte.parseByte(xy[1])}, outline[i]);
        }
        // An index with no entry yields null rather than throwing.
        assertNull(Phone.callStatic("HighScoreMidlet", "readResourceEntry", new Class[] {int.class}, 99));

        // The stream reader finds the same entries as the byte reader: the 60th port, last in
        // its entry, and the sine table's quarter turn.
        DataInputStream ports = new DataInputStream((InputStream) Phone.callStatic("HighScoreMidlet",
                "openResourceStream", new Class[] {int.class}, 181));
        ports.skipBytes(59 * 2);
        String[] last = Files.readAllLines(Paths.get("src/main/data/ports.txt")).get(59).split(" ");
        assertEquals(Integer.parseInt(last[0]), ports.readByte());
        assertEquals(Integer.parseInt(last[1]), ports.readByte());
        // Index 64 being a quarter turn implies 256 steps per full turn; 127 is the largest signed
        // byte value.
        assertEquals(127, ((byte[]) Phone.getStatic("GameCanvas", "sineTable"))[64]);
    }

    @Test
    public void aGridFillsAClipAwayFromTheScreensCorner() throws ReflectiveOperationException {
        Phone phone = Phone.toMainMenu(false);
        Image frame = Image.createImage(16, 16);
        Graphics paint = frame.getGraphics();
        paint.setColor(0x00ff00);
        paint.fillRect(0, 0, 16, 16);
        byte[] cells = new byte[16];
        Arrays.fill(cells, (byte) 1);
        // A 4 by 4 grid of 16-pixel cells, all set to 1, covers 64 by 64 pixels from its origin.
        Object grid = phone.gameClass("SpriteSheet").getConstructor(int.class, int.class, Image.class, int.class, int.class,
                byte[].class).newInstance(4, 4, frame, 16, 16, cells);
        Image screen = Image.createImage(64, 64);
        Graphics graphics = screen.getGraphics();
        // The clip is the bottom-right 32 by 32 quarter, so the screen's top-left corner lies
        // outside it.
        graphics.setClip(32, 32, 32, 32);
        Phone.call(grid, "paintAt", new Class[] {Graphics.class, int.class, int.class}, graphics, 0, 0);
        int[] pixel = new int[1];
        // Pixel (56, 56) falls in the last cell, inside the clip; the mask drops the alpha byte
        // before comparing colours.
        screen.getRGB(pixel, 0, 1, 56, 56, 1, 1);
        assertEquals(0x00ff00, pixel[0] & 0xffffff);
    }

    @Test
    public void anUnknownLocaleFallsBackToTheDefaultStringTable() {
        Phone phone = Phone.toMainMenu(false);
        String title = phone.text(201);
        System.setProperty("microedition.locale", "fr-CA_x");
        // Emptying the cached table makes the next lookup load again under the new locale.
        Phone.set(phone.midlet, "localizedStrings", new String[0]);
        assertEquals(title, phone.text(201));
        // The first goods name must equal string 211, so goods names come from the same string
        // table.
        assertEquals(phone.text(211), ((String[]) Phone.getStatic("GameCanvas", "goodsNames"))[0]);
    }
}
