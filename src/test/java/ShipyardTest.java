/*
 * Tests the shipyard reached from port 8: repair, selling the ship, and buying a new one.
 * inShipyard starts a new game with 20000 gold, enters the port and picks option 2. It returns
 * only once phase 5 is reached, so every test begins from the same menu. The expected gold values
 * are that 20000 start plus or minus the amounts traded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShipyardTest {
    private static Phone inShipyard() {
        Phone phone = Phone.newGame(false);
        phone.enterPort(8);
        phone.pick(2);
        phone.waitForPhase(5);
        return phone;
    }

    @Test
    public void repairCostsGoldOnlyWhenThereIsDamage() {
        Phone phone = inShipyard();
        // With the ship at full health, the repair option goes straight to string 296 and no
        // confirmation appears.
        phone.pick(2);
        phone.waitForPhase(14);
        assertEquals(phone.text(296), phone.panelText());
        phone.key(Phone.SELECT);
        phone.waitForPhase(5);

        // Damage from a battle is set directly.
        Object ship = phone.ship();
        int full = (Integer) Phone.get(ship, "health");
        Phone.set(ship, "health", full / 2);
        // The cost is read before repairing, while health is still halved.
        int cost = (Integer) Phone.call(ship, "healCost", new Class[0]);
        assertTrue(cost > 0);
        phone.pick(2);
        phone.waitForPhase(15);
        // Surrounding spaces keep the match to the whole number rather than digits inside a longer
        // one.
        assertTrue(phone.panelText().contains(" " + cost + " "));
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        assertEquals(phone.text(228), phone.panelText());
        assertEquals(full, Phone.get(ship, "health"));
        assertEquals(20000L - cost, Phone.gold());
    }

    @Test
    public void oneShipAtATimeSellingPaysItsValueAndBuyingChecksGold() {
        Phone phone = inShipyard();
        // Choosing to buy while a ship is already owned gives string 292 instead of a purchase.
        phone.pick(0);
        phone.waitForPhase(6);
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        assertEquals(phone.text(292), phone.panelText());
        phone.key(Phone.SELECT);
        phone.waitForPhase(6);
        phone.back();
        phone.waitForPhase(5);

        // The value is read before the sale because phone.ship() is null afterwards.
        int value = (Integer) Phone.call(phone.ship(), "computeNetValue", new Class[0]);
        phone.pick(1);
        phone.waitForPhase(15);
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        assertEquals(phone.text(284), phone.panelText());
        assertNull(phone.ship());
        assertEquals(20000L + value, Phone.gold());

        phone.key(Phone.SELECT);
        phone.waitForPhase(6);
        int price = ((int[]) Phone.getStatic("Unit", "price"))[1];
        // The list is at index 0 when it opens, so RIGHT reaches index 1, the unit whose price is
        // read above; unitIndex 1 later confirms the choice.
        phone.key(Phone.RIGHT);
        // One gold short of the price gives string 418 and no ship.
        Phone.setGold(price - 1);
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        assertEquals(phone.text(418), phone.panelText());
        phone.key(Phone.SELECT);
        phone.waitForPhase(6);
        // RIGHT is pressed again after the list reopens, so the second attempt picks the same
        // index 1.
        phone.key(Phone.RIGHT);
        Phone.setGold(price);
        phone.key(Phone.SELECT);
        phone.waitForPhase(15);
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        assertEquals(phone.text(227), phone.panelText());
        assertNotNull(phone.ship());
        assertEquals(1, Phone.get(phone.ship(), "unitIndex"));
        // Gold equal to the price leaves exactly zero.
        assertEquals(0L, Phone.gold());

        // The new ship sails from the port's cell; the port stays where it is.
        int[] port = ((int[]) Phone.get(Phone.get(phone.game, "currentTerritory"), "position")).clone();
        Phone.setGold(20000);
        phone.key(Phone.SELECT);
        phone.waitForPhase(5);
        phone.back();
        phone.waitForPhase(2);
        // Option 5 leaves the port for the map, phase 0.
        phone.pick(5);
        phone.waitForPhase(0);
        phone.sailTo(port[0] - 1, port[1]);
        assertArrayEquals(port, (int[]) Phone.get(((Object[]) Phone.get(phone.game, "territories"))[8], "position"));
    }
}
