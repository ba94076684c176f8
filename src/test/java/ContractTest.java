/*
 * Tests tasks offered in port 8: acceptOffer picks a menu entry, waits for the offer's phase,
 * accepts with SELECT and returns to the port menu in phase 2. Each test fixes rank and seed so
 * that an offer exists, then reads the task from pendingEvent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContractTest {
    private static void acceptOffer(Phone phone, int menuIndex, int phase) {
        phone.pick(menuIndex);
        phone.waitForPhase(phase);
        phone.key(Phone.SELECT);
        phone.waitForPhase(2);
    }

    @Test
    public void theOfficeServesRankThreeAndADeliveryAtItsTargetPortPays() {
        Phone phone = Phone.newGame(false);
        phone.enterPort(8);
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        // At the starting rank the office entry only shows text 259.
        assertEquals(phone.text(259), phone.panelText());
        phone.key(Phone.SELECT);
        phone.waitForPhase(2);

        // Rank 3 and an office with work today (a delivery) are set up instead of long play.
        Phone.setStatic("GameCanvas", "levelIndex", 3);
        // The seed makes random(10) at least 4 and random(2) equal to 1 on the game's next two
        // draws.
        Phone.seed(10, 2, (open, kind) -> open >= 4 && kind == 1);
        acceptOffer(phone, 1, 12);
        Object task = Phone.get(phone.game, "pendingEvent");
        assertEquals(2, Phone.get(task, "kind"));
        int[] owed = (int[]) Phone.get(task, "goods");
        int good = 0;
        // Finds the first good with a nonzero amount owed.
        while (owed[good] == 0) {
            good++;
        }
        // Fewer goods are owed than were offered, so that one hold can carry them.
        owed[good] = 3;

        phone.key(Phone.SELECT);
        phone.waitForPhase(4);
        for (int i = 0; i < good; i++) {
            phone.key(Phone.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.back();
        phone.waitForPhase(2);
        phone.pick(5);
        phone.waitForPhase(0);
        // The TASK key (48) on the chart shows the pending task in phase 14, with the 3 units and
        // the good's name, text 211 + good.
        phone.key(Phone.TASK);
        phone.waitForPhase(14);
        assertTrue(phone.panelText().startsWith(phone.text(299)));
        assertTrue(phone.panelText().contains(" 3 ") && phone.panelText().contains(phone.text(211 + good)));
        phone.key(Phone.SELECT);
        phone.waitForPhase(0);

        int reward = (Integer) Phone.get(task, "gold");
        int[] target = (int[]) Phone.get(Phone.get(task, "territory"), "position");
        long gold = Phone.gold();
        phone.sailTo(target[0], target[1]);
        boolean paid = false;
        while (phone.phase() == 14) {
            // The arrival can show several dialogs; paid records whether any of them was text 224.
            paid |= phone.panelText().equals(phone.text(224));
            phone.key(Phone.SELECT);
        }
        assertTrue(paid);
        assertNull(Phone.get(phone.game, "pendingEvent"));
        assertEquals(0, ((int[]) Phone.get(Phone.get(phone.ship(), "cargo"), "ownedMaterials"))[good]);
        // The 200 gold of slack allows for costs charged while sailing.
        assertTrue(Phone.gold() >= gold + reward - 200);
    }

    @Test
    public void withoutAShipAHuntOrADeliveryWaitsAndAPortStillOpens() {
        for (int kind = 1; kind <= 2; kind++) {
            // Copied into an effectively final local so the lambda can use it.
            int wanted = kind;
            Phone phone = Phone.newGame(false);
            phone.enterPort(8);
            Phone.seed(10, 3, (open, variant) -> open > 4 && variant == wanted);
            acceptOffer(phone, 4, 13);
            Object task = Phone.get(phone.game, "pendingEvent");
            assertEquals(kind, Phone.get(task, "kind"));
            phone.pick(5);
            phone.waitForPhase(0);
            // The ship is lost (BattleTest loses one in battle); the chart cursor is on the port.
            Phone.set(phone.game, "selectedUnit", null);
            phone.key(Phone.SELECT);
            phone.waitForPhase(2);
            assertSame(task, Phone.get(phone.game, "pendingEvent"));
        }
    }

    @Test
    public void aTavernTaskThatExpiresCostsItsPenalty() {
        Phone phone = Phone.newGame(false);
        phone.enterPort(8);
        Phone.seed(10, 3, (open, kind) -> open > 4);
        acceptOffer(phone, 4, 13);
        Object task = Phone.get(phone.game, "pendingEvent");
        // The accepted tavern task is held in both pendingEvent and pendingRight.
        assertSame(task, Phone.get(phone.game, "pendingRight"));
        int penalty = (Integer) Phone.get(task, "cost");
        int upkeep = ((int[]) Phone.getStatic("Unit", "upkeep"))[0];
        // The task's last day is reached directly, and the day's clock is set to its end.
        Phone.set(task, "turnsLeft", 1);
        Phone.set(phone.game, "turnTimer", 12900);
        phone.waitForPhase(14);
        assertEquals(phone.text(225), phone.panelText());
        assertNull(Phone.get(phone.game, "pendingEvent"));
        // The day that ended charges the ship's upkeep and the penalty, starting from 20000 gold.
        assertEquals(20000L - upkeep - penalty, Phone.gold());
    }
}
