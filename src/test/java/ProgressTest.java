/*
 * Tests how the game's rank rises with total worth, what happens when the player runs out of gold
 * and ship, and that each hint shows only once. Each test starts its own game with Phone.newGame,
 * then drives it with key presses. Between the key presses it sets fields such as gold directly by
 * reflection, then waits for the phase number the next step needs. Rank is read from the static
 * GameCanvas.levelIndex, and panel texts are compared with string-table entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    /**
     * Read again on each call, so it shows the rank after the most recent oneDay.
     */
    private static int rank() {
        return (Integer) Phone.getStatic("GameCanvas", "levelIndex");
    }

    @Test
    public void theRankRisesWhenTotalWorthCrossesAThresholdOneLevelAtATime() {
        Phone phone = Phone.newGame(false);
        // Upkeep is added back because the day deducts it. Setting gold to 99999 - shipValue +
        // upkeep leaves gold plus ship value at 99999 after the day, one short of the first step.
        int upkeep = ((int[]) Phone.getStatic("Unit", "upkeep"))[0];
        int shipValue = (Integer) Phone.call(phone.ship(), "computeNetValue", new Class[0]);
        // Worth is set just below the first threshold (100 thousand) after the day's upkeep.
        Phone.setGold(99999 - shipValue + upkeep);
        phone.oneDay();
        assertEquals(0, rank());
        Phone.setGold(100000 - shipValue + upkeep);
        phone.oneDay();
        assertEquals(1, rank());
        // A word too wide for the panel is cut, so spaces are left out of the comparison.
        assertEquals((phone.text(226) + " '" + phone.text(301) + "'!").replace(" ", ""), phone.panelText().replace(" ", ""));
        // The panel is dismissed and phase 0 is awaited so the next day starts from normal play
        // rather than from the open panel.
        phone.key(Phone.SELECT);
        phone.waitForPhase(0);

        // The rank name checked is string 300 plus the rank in both announcements: 301 at rank 1
        // and 303 at rank 3.
        Phone.setGold(260000);
        phone.oneDay();
        assertEquals(3, rank());
        assertEquals((phone.text(226) + " '" + phone.text(303) + "'!").replace(" ", ""), phone.panelText().replace(" ", ""));
    }

    @Test
    public void withoutGoldShipOrBuildingsThePanelEndsTheGameAndANewOneStarts() {
        Phone phone = Phone.newGame(false);
        for (int i = 0; i < 10; i++) {
            phone.key(Phone.RIGHT);
        }
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.UP);
        }
        // The ship is lost and the gold spent.
        Phone.set(phone.game, "selectedUnit", null);
        Phone.setGold(100);
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        assertEquals(phone.text(220), phone.panelText());
        phone.key(Phone.SELECT);
        // The new game is built after the panel closes, so the test polls for a ship before
        // reading gold and position.
        Phone.waitFor(() -> phone.ship() != null, "a new game");
        // These are the starting values: 20000 gold and a ship at cell (40, 30).
        assertEquals(20000L, Phone.gold());
        assertArrayEquals(new int[] {40, 30}, (int[]) Phone.get(phone.ship(), "position"));
    }

    @Test
    public void hintsShowOnceEach() {
        Phone phone = Phone.newGame(true);
        assertEquals(phone.text(382), phone.panelText());
        int hints = 0;
        // Phase 14 stays open while hints remain; each SELECT advances one hint, and the loop
        // counts three.
        while (phone.phase() == 14) {
            phone.key(Phone.SELECT);
            hints++;
        }
        assertEquals(3, hints);
        assertTrue(((boolean[]) Phone.get(phone.game, "hintSeen"))[1]);
        // Cell (41, 30) is one step east of the start; phase 0 afterwards shows no hint reappeared
        // on the move.
        phone.sailTo(41, 30);
        assertEquals(0, phone.phase());

        phone.enterPort(8);
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        String marketHint = phone.panelText();
        assertEquals(phone.text(385), marketHint);
        while (phone.phase() == 14) {
            phone.key(Phone.SELECT);
        }
        // Leaving the market and choosing again reaches phase 4 without passing through phase 14,
        // so the market hint is not shown a second time.
        phone.back();
        phone.waitForPhase(2);
        phone.key(Phone.SELECT);
        phone.waitForPhase(4);
        assertNotNull(Phone.get(phone.game, "leftGarrison"));
    }
}
