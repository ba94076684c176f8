/*
 * Plays the sea battle end to end: battle() fixes the idle days and the random seed so that
 * sailing one cell east of the start at {40, 30} starts an encounter. Each test then steps through
 * the battle's phases with key presses and reads the outcome back through Phone's reflection
 * helpers. aimAtEnemy and enemyAbeam take a battle from phase 16 through 17 to 18 and place the
 * enemy 15 units from the aim point, at right angles to the ship's heading. Every test starts a
 * fresh suite on empty record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import org.junit.Test;

public class BattleTest {
    /** Pirates attack on arrival: the idle days and the seed are set so that they do. */
    private static Phone battle() {
        Phone phone = Phone.newGame(false);
        Phone.set(phone.game, "idleTurns", 11);
        // Phone.seed tries seeds 1, 2, and so on until a random(14) draw of at least 10 is
        // followed by a random(10) draw above 6, then sets that seed again, so the game's next two
        // draws on arrival repeat those passing ones.
        Phone.seed(14, 10, (event, kind) -> event >= 10 && kind > 6);
        phone.sailTo(41, 30);
        assertEquals(phone.text(417), phone.panelText());
        phone.key(Phone.SELECT);
        phone.waitForPhase(16);
        return phone;
    }

    private static Object enemy(Phone phone) {
        return Phone.get(phone.game, "targetUnit");
    }

    /** From the summary to aiming, with the enemy put abeam of the aim point. */
    private static void aimAtEnemy(Phone phone) {
        phone.key(Phone.SELECT);
        phone.waitForPhase(17);
        phone.pick(0);
        phone.waitForPhase(18);
        enemyAbeam(phone);
    }

    private static void enemyAbeam(Phone phone) {
        Object ship = phone.ship();
        int[] aim = (int[]) Phone.get(ship, "target");
        // The offset (15, 0) is turned by the heading plus 90 degrees with the game's own
        // rotateVector, so the enemy lands beside the aim point and not on the ship's line.
        int[] abeam = (int[]) Phone.callStatic("Unit", "rotateVector", new Class[] {int[].class, int.class},
                new int[] {15, 0}, (Integer) Phone.get(ship, "heading") + 90);
        Phone.set(enemy(phone), "battlePos", new int[] {aim[0] + abeam[0], aim[1] + abeam[1]});
        // The UP and DOWN presses make the aiming phase handle input with the enemy in its new
        // place; the aim point was read before them.
        phone.key(Phone.UP);
        phone.key(Phone.DOWN);
    }

    @Test
    public void aimingTurnsAndRangesThenTheShipMovesAndFires() {
        Phone phone = battle();
        phone.key(Phone.SELECT);
        phone.waitForPhase(17);
        // Phase 17 starts with three options; after a failed flight the fleeing test sees two.
        assertEquals(3, ((String[]) Phone.get(phone.game, "options")).length);
        phone.pick(0);
        phone.waitForPhase(18);
        Object ship = phone.ship();
        int heading = (Integer) Phone.get(ship, "heading");
        int range = (Integer) Phone.get(ship, "orbitRadius");
        phone.key(Phone.LEFT);
        // LEFT adds 5 degrees modulo 360, so a heading of 357 becomes 2.
        assertEquals((heading + 5) % 360, Phone.get(ship, "heading"));
        phone.key(Phone.RIGHT);
        phone.key(Phone.UP);
        assertTrue((Integer) Phone.get(ship, "orbitRadius") >= range);
        enemyAbeam(phone);
        int[] aim = ((int[]) Phone.get(ship, "target")).clone();
        int hull = (Integer) Phone.get(enemy(phone), "health");
        phone.key(Phone.SELECT);
        phone.waitForPhase(20);
        assertArrayEquals(aim, (int[]) Phone.get(ship, "battlePos"));
        assertEquals(phone.text(466), ((String[]) Phone.get(phone.game, "options"))[0]);
        phone.key(Phone.SELECT);
        Phone.waitFor(() -> phone.phase() == 16 && !(Boolean) Phone.get(phone.game, "busy"), "the next round");
        assertTrue((Integer) Phone.get(enemy(phone), "health") < hull);
    }

    @Test
    public void withNoTargetInReachTheEnemyMoves() {
        Phone phone = battle();
        phone.key(Phone.SELECT);
        phone.waitForPhase(17);
        phone.pick(0);
        phone.waitForPhase(18);
        // With the enemy moved to (100, 0) there is no target in reach, so the round goes to phase
        // 19 instead of 20, and the enemy's course is read before SELECT moves it.
        Phone.set(enemy(phone), "battlePos", new int[] {100, 0});
        phone.key(Phone.UP);
        phone.key(Phone.SELECT);
        phone.waitForPhase(19);
        int[] course = (int[]) Phone.get(enemy(phone), "target");
        phone.key(Phone.SELECT);
        assertArrayEquals(course, (int[]) Phone.get(enemy(phone), "battlePos"));
        assertNotEquals(100, ((int[]) Phone.get(enemy(phone), "battlePos"))[0]);
    }

    @Test
    public void aWinTakesTheCargoAndOnOkTheShip() {
        Phone phone = battle();
        Object enemy = enemy(phone);
        int[] loot = ((int[]) Phone.get(Phone.get(enemy, "cargo"), "ownedMaterials")).clone();
        // The cargo it starts with takes room in its hold.
        int free = (Integer) Phone.get(Phone.get(enemy, "cargo"), "free");
        assertTrue(free >= 0);
        // Example: a hold of capacity 10 carrying 3 and 2 units of two goods has 5 free.
        assertEquals(Phone.get(Phone.get(enemy, "cargo"), "capacity"), IntStream.of(loot).sum() + free);
        int type = (Integer) Phone.get(enemy, "unitIndex");
        // The enemy's crew is all but beaten; a chain shot finishes it.
        Phone.set(enemy, "morale", 1);
        aimAtEnemy(phone);
        phone.key(Phone.SELECT);
        phone.waitForPhase(20);
        phone.pick(1);
        phone.waitForPhase(15);
        assertEquals(phone.text(253), phone.panelText());
        long gold = Phone.gold();
        phone.key(Phone.SELECT);
        phone.waitForPhase(0);
        assertEquals(type, Phone.get(phone.ship(), "unitIndex"));
        int[] cargo = (int[]) Phone.get(Phone.get(phone.ship(), "cargo"), "ownedMaterials");
        for (int i = 0; i < loot.length; i++) {
            // min(loot, cargo + 1000) equals cargo only when cargo equals loot: loot 4 and cargo 4
            // give min(4, 1004) = 4.
            assertEquals(Math.min(loot[i], cargo[i] + 1000), cargo[i]);
        }
        assertEquals(gold, Phone.gold());
        assertNull(enemy(phone));
    }

    @Test
    public void aLossLosesTheShip() {
        Phone phone = battle();
        aimAtEnemy(phone);
        // The own crew is beaten.
        Phone.set(phone.ship(), "morale", 0);
        phone.key(Phone.SELECT);
        phone.waitForPhase(20);
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        assertEquals(phone.text(221), phone.panelText());
        assertNull(phone.ship());
        phone.key(Phone.SELECT);
        phone.waitForPhase(0);
    }

    @Test
    public void fleeingFailsAgainstALongerRangeAndSucceedsAgainstAShorterOne() {
        Phone phone = battle();
        phone.key(Phone.SELECT);
        phone.waitForPhase(17);
        // A damaged hull shortens the own range below the enemy's.
        Phone.set(phone.ship(), "health", 1);
        // Entry 2 of phase 17 is the flight; here it fails with text 298 and leaves only two
        // options when phase 17 returns.
        phone.pick(2);
        phone.waitForPhase(14);
        assertEquals(phone.text(298), phone.panelText());
        phone.key(Phone.SELECT);
        phone.waitForPhase(17);
        assertEquals(2, ((String[]) Phone.get(phone.game, "options")).length);

        Phone again = battle();
        again.key(Phone.SELECT);
        again.waitForPhase(17);
        // With the enemy at health 1 the flight succeeds: play returns to phase 0 and tileMap is
        // cleared.
        Phone.set(enemy(again), "health", 1);
        again.pick(2);
        again.waitForPhase(0);
        assertNull(Phone.get(again.game, "tileMap"));
    }
}
