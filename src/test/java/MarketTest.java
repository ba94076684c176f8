/*
 * Tests trading in port 8's market, read through leftGarrison: a RIGHT press buys one unit of the
 * row's good at price_plus_3_percent, and LEFT sells one at price_minus_3_percent. After each
 * trade the gold and the stock on both sides are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MarketTest {
    private static int[] amounts(Object inventory) {
        return (int[]) Phone.get(inventory, "ownedMaterials");
    }

    private static Phone inMarket() {
        Phone phone = Phone.newGame(false);
        phone.enterPort(8);
        phone.key(Phone.SELECT);
        phone.waitForPhase(4);
        return phone;
    }

    @Test
    public void buyingTakesTheMarketPriceAndSellingPaysIt() {
        Phone phone = inMarket();
        Object market = Phone.get(phone.game, "leftGarrison");
        Object hold = Phone.get(phone.ship(), "cargo");
        // Stock of good 0 before trading, which must be back after buying and selling one unit.
        int stock = amounts(market)[0];
        int buyPrice = ((int[]) Phone.get(market, "price_plus_3_percent"))[0];
        phone.key(Phone.RIGHT);
        assertEquals(20000L - buyPrice, Phone.gold());
        assertEquals(1, amounts(hold)[0]);
        assertEquals(stock - 1, amounts(market)[0]);

        // The sell price is read only after the buy, from the prices that trade left.
        int sellPrice = ((int[]) Phone.get(market, "price_minus_3_percent"))[0];
        phone.key(Phone.LEFT);
        assertEquals(20000L - buyPrice + sellPrice, Phone.gold());
        assertEquals(0, amounts(hold)[0]);
        assertEquals(stock, amounts(market)[0]);
    }

    @Test
    public void scarceStockRaisesThePriceAndTooLittleGoldBuysNothing() {
        Phone phone = inMarket();
        Object market = Phone.get(phone.game, "leftGarrison");
        int first = ((int[]) Phone.get(market, "price_plus_3_percent"))[0];
        // Thirty purchases drain the stock of good 0 enough to raise its buy price.
        for (int i = 0; i < 30; i++) {
            phone.key(Phone.RIGHT);
        }
        assertTrue(((int[]) Phone.get(market, "price_plus_3_percent"))[0] > first);

        phone.key(Phone.DOWN);
        int price = ((int[]) Phone.get(market, "price_plus_3_percent"))[1];
        // One gold short of the price, so RIGHT changes neither gold, stock nor hold.
        Phone.setGold(price - 1);
        int stock = amounts(market)[1];
        phone.key(Phone.RIGHT);
        assertEquals(price - 1L, Phone.gold());
        assertEquals(stock, amounts(market)[1]);
        assertEquals(0, amounts(Phone.get(phone.ship(), "cargo"))[1]);
    }

    @Test
    public void aPortWithBuildingsTradesThroughItsWarehouse() {
        Phone phone = Phone.newGame(false);
        phone.enterPort(8);
        // A warehouse needs a building here; one is set up directly (BuildingTest builds one).
        Object port = Phone.get(phone.game, "currentTerritory");
        ((int[]) Phone.get(port, "slots"))[0] = 0;
        Phone.set(port, "selected", new boolean[8]);
        Phone.set(port, "warehouse", Phone.callStatic("Inventory", "create", new Class[] {int.class}, 0));
        ((Vector<Object>) Phone.get(phone.game, "ownedTerritories")).addElement(port);
        Object warehouse = Phone.get(port, "warehouse");

        phone.key(Phone.SELECT);
        phone.waitForPhase(3);
        // With a warehouse here the trade list has three entries.
        assertEquals(3, ((String[]) Phone.get(phone.game, "options")).length);
        phone.key(Phone.DOWN);
        // The second entry trades between market and warehouse: two RIGHT presses put two units of
        // good 0 in the warehouse and charge both prices.
        phone.key(Phone.SELECT);
        phone.waitForPhase(4);
        Object market = Phone.get(phone.game, "leftGarrison");
        int price = ((int[]) Phone.get(market, "price_plus_3_percent"))[0];
        phone.key(Phone.RIGHT);
        // Each trade updates the prices, so the second unit is paid at the new price.
        price += ((int[]) Phone.get(market, "price_plus_3_percent"))[0];
        phone.key(Phone.RIGHT);
        assertEquals(2, amounts(warehouse)[0]);
        assertEquals(20000L - price, Phone.gold());

        phone.back();
        phone.waitForPhase(3);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        // The third entry moves goods between warehouse and ship: RIGHT moves one unit from the
        // warehouse to the hold without costing gold.
        phone.key(Phone.SELECT);
        phone.waitForPhase(4);
        long gold = Phone.gold();
        phone.key(Phone.RIGHT);
        assertEquals(1, amounts(warehouse)[0]);
        assertEquals(1, amounts(Phone.get(phone.ship(), "cargo"))[0]);
        assertEquals(gold, Phone.gold());
    }
}
