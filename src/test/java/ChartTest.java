/*
 * Tests the chart: cursor movement and scrolling, the voyage and its travel time, discovery of
 * ports near a new position, the day clock and its upkeep, entering and leaving a port, and a map
 * event laid out on arrival and then collected. bounds returns the ship's position array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ChartTest {
    private static int[] bounds(Phone phone) {
        return (int[]) Phone.get(phone.ship(), "position");
    }

    @Test
    public void theCursorMovesAndScrollsAndTheShipSailsInTheTravelTime() {
        Phone phone = Phone.newGame(false);
        // Both arrays are read again after the key presses, so the checks rely on the game
        // updating them in place.
        int[] cursor = (int[]) Phone.get(phone.game, "mapCursor");
        int[] offset = (int[]) Phone.get(phone.game, "mapOffset");
        phone.key(Phone.DOWN);
        // DOWN raises y, so the cursor started at {37, 34}.
        assertArrayEquals(new int[] {37, 35}, cursor);
        int left = offset[0];
        for (int i = 0; i < 8; i++) {
            phone.key(Phone.RIGHT);
        }
        assertTrue(offset[0] < left);

        // From {37, 35}, eight RIGHT presses and one UP leave the cursor at {45, 34}, the cell the
        // ship ends on.
        phone.key(Phone.UP);
        phone.key(Phone.SELECT);
        assertEquals(1, phone.phase());
        int travelTime = (Integer) Phone.get(phone.game, "travelTime");
        assertTrue(travelTime > 0);
        assertArrayEquals(new int[] {40, 30}, bounds(phone));
        long start = System.currentTimeMillis();
        Phone.waitFor(() -> phone.phase() != 1, "the voyage");
        // The 300 ms of slack covers the time between the voyage starting and start being read.
        assertTrue(System.currentTimeMillis() - start >= travelTime - 300);
        assertArrayEquals(new int[] {45, 34}, bounds(phone));
    }

    @Test
    public void aPortWithinTwoCellsIsDiscovered() {
        Phone phone = Phone.newGame(false);
        Object[] ports = (Object[]) Phone.get(phone.game, "territories");
        byte[][] grid = (byte[][]) Phone.get(phone.game, "mapGrid");
        for (Object port : ports) {
            int[] p = (int[]) Phone.get(port, "position");
            // Only unseen ports within 11 cells of the start at {40, 30} are tried, and the first
            // cell with grid value 1 within two cells of such a port is sailed to.
            if (!(Boolean) Phone.get(port, "seen") && Math.abs(p[0] - 40) < 12 && Math.abs(p[1] - 30) < 12) {
                for (int x = p[0] - 2; x <= p[0] + 2; x++) {
                    for (int y = p[1] - 2; y <= p[1] + 2; y++) {
                        if (grid[x][y] == 1) {
                            phone.sailTo(x, y);
                            assertEquals(14, phone.phase());
                            // Only a 10-character prefix of text 236 is compared with the panel.
                            assertTrue(phone.panelText().startsWith(phone.text(236).substring(0, 10)));
                            int known = 0;
                            for (Object each : ports) {
                                known += (Boolean) Phone.get(each, "seen") ? 1 : 0;
                            }
                            assertEquals(5, known);
                            return;
                        }
                    }
                }
            }
        }
        throw new AssertionError("no unknown port near the start");
    }

    @Test
    public void thirteenSecondsOfPlayAreADayThatCostsTheShipsUpkeep() {
        Phone phone = Phone.newGame(false);
        int upkeep = ((int[]) Phone.getStatic("Unit", "upkeep"))[0];
        phone.oneDay();
        // One day after the start date of 7 Aug. 1578 that MenuTest checks.
        assertEquals("8. Aug. 1578", Phone.call(phone.game, "formatDate", new Class[0]));
        assertEquals(20000L - upkeep, Phone.gold());
    }

    @Test
    public void theShipsOwnPortCellOpensThePortMenuAndSetSailLeavesIt() {
        Phone phone = Phone.newGame(false);
        phone.enterPort(8);
        assertEquals(6, ((String[]) Phone.get(phone.game, "options")).length);
        // Entry 5 is the last of the six; it sets sail to phase 0, and SELECT on the chart then
        // reopens the menu of port 8, where the cursor still is.
        phone.pick(5);
        phone.waitForPhase(0);
        phone.key(Phone.SELECT);
        phone.waitForPhase(2);
        assertEquals(((Object[]) Phone.get(phone.game, "territories"))[8], Phone.get(phone.game, "currentTerritory"));
    }

    @Test
    public void aMapEventAfterIdleDaysIsAppliedOnArrival() {
        Phone phone = Phone.newGame(false);
        // Luck is fixed: more than ten idle days, only the flotsam row ready, and a seed whose
        // draws start an event (random(14) >= 10, then random(10) <= 6) and first draw the
        // ship's own cell for it.
        Phone.set(phone.game, "idleTurns", 11);
        int[][] cooldowns = (int[][]) Phone.get(phone.game, "cooldowns");
        cooldowns[1][0] = cooldowns[2][0] = cooldowns[3][0] = 5;
        Phone.seed(() -> Phone.random(14) >= 10 && Phone.random(10) <= 6 && Phone.random(1) == 0
                && Phone.random(3) == 1 && Phone.random(3) == 1);
        phone.sailTo(41, 30);
        Vector<?> events = (Vector<?>) Phone.get(phone.game, "events");
        // The fixed draws lay out exactly one event.
        assertEquals(1, events.size());
        Object flotsam = events.elementAt(0);
        int[] spot = (int[]) Phone.get(Phone.get(flotsam, "territory"), "position");
        int[] gain = (int[]) Phone.get(flotsam, "goods");
        while (phone.phase() == 14) {
            phone.key(Phone.SELECT);
        }
        // The event lies on a sea cell next to the ship.
        assertEquals(1, ((byte[][]) Phone.get(phone.game, "mapGrid"))[spot[0]][spot[1]]);
        assertTrue(!Arrays.equals(spot, bounds(phone)) && Math.abs(spot[0] - 41) <= 1 && Math.abs(spot[1] - 30) <= 1);
        phone.sailTo(spot[0], spot[1]);
        assertEquals(14, phone.phase());
        assertEquals(0, events.size());
        // The cargo then equals the event's goods exactly, so the hold must have been empty
        // before.
        assertArrayEquals(gain, (int[]) Phone.get(Phone.get(phone.ship(), "cargo"), "ownedMaterials"));
    }
}
