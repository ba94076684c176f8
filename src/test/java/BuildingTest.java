/*
 * Tests building in port 8: inBuildings opens the buildings screen in phase 8, and build goes to
 * the type list in phase 11, steps right once per type index and selects. The first test covers
 * the gold check, the 14800 charge kept in extraGold, the port joining ownedTerritories and
 * demolition undoing all of it. The second test runs days of production and sale through the
 * warehouse.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BuildingTest {
    private static Phone inBuildings() {
        Phone phone = Phone.newGame(false);
        phone.enterPort(8);
        phone.pick(3);
        phone.waitForPhase(8);
        return phone;
    }

    /** On the buildings screen: builds type on the slot under the cursor, after the gold check. */
    private static void build(Phone phone, int type) {
        phone.key(Phone.SELECT);
        phone.waitForPhase(11);
        for (int i = 0; i < type; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.SELECT);
    }

    @Test
    public void buildingChecksGoldShowsInfoAndDemolishes() {
        Phone phone = inBuildings();
        Object port = Phone.get(phone.game, "currentTerritory");
        // One below the 14800 that a successful build charges, so the build is refused with text
        // 222 in phase 14.
        Phone.setGold(14799);
        build(phone, 0);
        assertEquals(14, phone.phase());
        assertEquals(phone.text(222), phone.panelText());
        phone.key(Phone.SELECT);
        phone.waitForPhase(11);
        Phone.setGold(20000);
        // The build is tried again from phase 11 with enough gold; it confirms in phase 15 and
        // returns to phase 8.
        phone.key(Phone.SELECT);
        phone.waitForPhase(15);
        phone.key(Phone.SELECT);
        phone.waitForPhase(8);
        assertEquals(0, ((int[]) Phone.get(port, "slots"))[0]);
        assertEquals(20000L - 14800, Phone.gold());
        assertEquals(14800L, Phone.get(phone.game, "extraGold"));
        assertTrue(((Vector<?>) Phone.get(phone.game, "ownedTerritories")).contains(port));

        phone.key(Phone.SELECT);
        phone.waitForPhase(9);
        phone.key(Phone.SELECT);
        phone.waitForPhase(10);
        assertTrue(phone.panelText().startsWith(phone.text(211)));
        phone.back();
        phone.waitForPhase(9);
        // DOWN then SELECT in phase 9 picks its second entry, which demolishes after a
        // confirmation in phase 15 and reports text 229.
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        phone.waitForPhase(15);
        phone.key(Phone.SELECT);
        phone.waitForPhase(14);
        assertEquals(phone.text(229), phone.panelText());
        assertEquals(-1, ((int[]) Phone.get(port, "slots"))[0]);
        assertEquals(0L, Phone.get(phone.game, "extraGold"));
        assertNull(Phone.get(port, "warehouse"));
        assertTrue(((Vector<?>) Phone.get(phone.game, "ownedTerritories")).isEmpty());
    }

    @Test
    public void aDayProducesFromInputsInTheWarehouseAndSellsWhenTheFlagIsOn() {
        Phone phone = inBuildings();
        // A rum distillery costs more than the starting gold.
        Phone.setGold(40000);
        build(phone, 5);
        phone.waitForPhase(15);
        phone.key(Phone.SELECT);
        phone.waitForPhase(8);
        Object warehouse = Phone.get(Phone.get(phone.game, "currentTerritory"), "warehouse");
        // This array is kept and read after each day, so the checks rely on the warehouse updating
        // it in place.
        int[] stock = (int[]) Phone.get(warehouse, "ownedMaterials");

        phone.back();
        phone.waitForPhase(2);
        phone.key(Phone.SELECT);
        phone.waitForPhase(3);
        // The second entry of the port's trade list in phase 3 trades with the warehouse; DOWN
        // moves to good 1, and two RIGHT presses put 2 units of it there.
        phone.key(Phone.DOWN);
        phone.key(Phone.SELECT);
        phone.waitForPhase(4);
        phone.key(Phone.DOWN);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        assertEquals(2, stock[1]);

        int upkeep = ((int[]) Phone.getStatic("Unit", "upkeep"))[0];
        int cost = (Integer) Phone.callStatic("HighScoreMidlet", "productionCost", new Class[] {int.class}, 5);
        long gold = Phone.gold();
        phone.oneDay();
        assertEquals(1, stock[1]);
        assertEquals(1, stock[5]);
        assertEquals(gold - upkeep - cost, Phone.gold());

        // From row 1, four DOWN presses reach row 5, and SELECT turns on that good's selected
        // flag.
        phone.pick(4);
        assertTrue(((boolean[]) Phone.get(Phone.get(phone.game, "currentTerritory"), "selected"))[5]);
        gold = Phone.gold();
        phone.oneDay();
        assertEquals(0, stock[1]);
        assertEquals(1, stock[5]);
        int base = ((int[]) Phone.getStatic("Inventory", "baseCost"))[5];
        // The sale is (base - (base*120/100 - base)) * 105/100 with integer division: base 100
        // gives 120, a margin of 20, then 80, then 84 gold.
        assertEquals(gold - upkeep - cost + (base - (base * 120 / 100 - base)) * 105 / 100, Phone.gold());
    }
}
