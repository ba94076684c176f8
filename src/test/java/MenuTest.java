/*
 * Tests the MIDlet's screens outside canvas play: the main menu's new game, help, about and
 * options entries, exit and a restart on the same record stores, the menu opened during play, and
 * a full save and restore. formText reads the text of a Form's first item, which must be a
 * StringItem.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MenuTest {
    private static String formText(Object form) {
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    @Test
    public void newGameStartsWithIntroDateGoldAndShip() {
        Phone phone = Phone.toMainMenu(false);
        // Text 31 is the main menu's new game entry; the new game opens in phase 15 with panel
        // text 381, 20000 gold and the ship at {40, 30}.
        phone.choose(phone.text(31));
        phone.waitForPhase(15);
        assertEquals(phone.text(381), phone.panelText());
        assertEquals("7. Aug. 1578", Phone.call(phone.game, "formatDate", new Class[0]));
        assertEquals(20000L, Phone.gold());
        assertArrayEquals(new int[] {40, 30}, (int[]) Phone.get(phone.ship(), "position"));
    }

    @Test
    public void helpAboutOptionsAndExitKeepTheOptionAcrossARestart() {
        Phone phone = Phone.toMainMenu(false);
        phone.choose(phone.text(2));
        Phone.waitFor(() -> phone.current() == Phone.get(phone.game, "helpForm"), "help");
        assertEquals(phone.text(200), formText(phone.current()));
        // okCommand leaves the help form, so the main menu is on screen for the next choice.
        phone.command((Command) Phone.get(phone.game, "okCommand"), phone.current());
        phone.choose(phone.text(10));
        Phone.waitFor(() -> phone.current() == Phone.get(phone.game, "aboutForm"), "about");
        // The about text starts with text 42 followed by the version 1.0.0.
        assertTrue(formText(phone.current()).startsWith(phone.text(42) + "1.0.0"));
        phone.command((Command) Phone.get(phone.game, "okCommand"), phone.current());

        phone.choose(phone.text(19));
        // Toggling option 0 turns it on here; toMainMenu(false) had answered the sound question
        // with its second entry.
        phone.choose(phone.text(4));
        assertTrue(((boolean[]) Phone.get(phone.game, "optionValues"))[0]);
        phone.command((Command) Phone.get(phone.game, "okCommand"), phone.current());
        phone.choose(phone.text(9));
        // The pause gives the exit time to finish before the suite is launched again on the same
        // stores.
        Phone.pause(500);

        // Sound effects are on again, so the next start asks its sound question.
        Phone again = Phone.launch();
        Phone.waitFor(() -> again.current() instanceof List && ((List) again.current()).getTitle().equals(again.text(3)), "the sound question");
        assertTrue(((boolean[]) Phone.get(again.game, "optionValues"))[0]);
    }

    @Test
    public void theMenuDuringPlayReturnsToTheGameAndItsNewGameEntryStartsAfresh() {
        Phone phone = Phone.newGame(false);
        // Two RIGHT presses move the cursor from {37, 34} to {39, 34}, which must survive the
        // menu.
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        Phone.setGold(12345);
        phone.menu();
        assertEquals(phone.text(0), ((List) phone.current()).getString(0));
        phone.choose(phone.text(0));
        // Entry text 0 resumes play: the wait needs the canvas on screen with screenState 2, and
        // gold and cursor must be unchanged.
        Phone.waitFor(() -> phone.current() == phone.game && (Integer) Phone.get(phone.game, "screenState") == 2, "the game");
        assertEquals(12345L, Phone.gold());
        assertArrayEquals(new int[] {39, 34}, (int[]) Phone.get(phone.game, "mapCursor"));

        phone.menu();
        phone.choose(phone.text(40));
        Phone.waitFor(() -> phone.current() == Phone.get(phone.game, "newGameForm"), "the new game question");
        assertEquals(phone.text(41), formText(phone.current()));
        // backToMenu on the new game question starts the new game: phase 15, the starting 20000
        // gold and text 381 follow.
        phone.command((Command) Phone.get(phone.game, "backToMenu"), phone.current());
        phone.waitForPhase(15);
        assertEquals(20000L, Phone.gold());
        assertEquals(phone.text(381), phone.panelText());
    }

    @Test
    public void exitSavesAndTheNextStartContinuesWhereItStopped() {
        Phone phone = Phone.newGame(false);
        phone.enterPort(8);
        // Three units of good 0 are bought in the market before the rest of the state is set up
        // directly.
        phone.key(Phone.SELECT);
        phone.waitForPhase(4);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.back();
        Object port = Phone.get(phone.game, "currentTerritory");
        ((int[]) Phone.get(port, "slots"))[2] = 4;
        ((Vector<Object>) Phone.get(phone.game, "ownedTerritories")).addElement(port);
        Phone.set(port, "selected", new boolean[] {false, false, false, false, true, false, false, false});
        Phone.set(port, "warehouse", Phone.callStatic("Inventory", "create", new Class[] {int.class}, 0));
        Phone.setStatic("GameCanvas", "levelIndex", 2);
        // buildAction(1, 0) gives the pending task and buildAction(2, 3) the map event.
        Object task = Phone.call(phone.midlet, "buildAction", new Class[] {int.class, int.class}, 1, 0);
        Phone.set(phone.game, "pendingEvent", task);
        ((Vector<Object>) Phone.get(phone.game, "events")).addElement(
                Phone.call(phone.midlet, "buildAction", new Class[] {int.class, int.class}, 2, 3));
        long gold = Phone.gold();
        int date = (Integer) Phone.get(phone.game, "currentDate");
        int[] cargo = ((int[]) Phone.get(Phone.get(phone.ship(), "cargo"), "ownedMaterials")).clone();
        int[] stock = ((int[]) Phone.get(Phone.get(port, "market"), "ownedMaterials")).clone();
        int portType = (Integer) Phone.get(port, "type");
        phone.menu();
        phone.choose(phone.text(9));
        Phone.pause(500);

        // restart launches on the stores that exit wrote; the first main menu entry is then text
        // 13, which continues the saved game.
        Phone again = Phone.restart();
        assertEquals(again.text(13), ((List) again.current()).getString(0));
        again.choose(again.text(13));
        again.waitForPhase(0);
        // The canvas is a new instance, so every value below must come from the save.
        assertNotSame(phone.game, again.game);
        assertEquals(gold, Phone.gold());
        assertEquals(date, Phone.get(again.game, "currentDate"));
        assertEquals(2, Phone.getStatic("GameCanvas", "levelIndex"));
        // The ship is still on port 8's cell, where enterPort left it.
        assertArrayEquals(new int[] {47, 30}, (int[]) Phone.get(again.ship(), "position"));
        assertArrayEquals(cargo, (int[]) Phone.get(Phone.get(again.ship(), "cargo"), "ownedMaterials"));
        Object samePort = ((Object[]) Phone.get(again.game, "territories"))[8];
        assertTrue((Boolean) Phone.get(samePort, "seen"));
        assertEquals(portType, Phone.get(samePort, "type"));
        assertArrayEquals(stock, (int[]) Phone.get(Phone.get(samePort, "market"), "ownedMaterials"));
        assertEquals(4, ((int[]) Phone.get(samePort, "slots"))[2]);
        assertTrue(((boolean[]) Phone.get(samePort, "selected"))[4]);
        assertTrue(((Vector<?>) Phone.get(again.game, "ownedTerritories")).contains(samePort));
        Object sameTask = Phone.get(again.game, "pendingEvent");
        // The restored task is a new object, so its fields are compared one by one.
        assertEquals(Phone.get(task, "label"), Phone.get(sameTask, "label"));
        assertEquals(Phone.get(task, "turnsLeft"), Phone.get(sameTask, "turnsLeft"));
        assertEquals(Phone.get(task, "cost"), Phone.get(sameTask, "cost"));
        assertEquals(Phone.get(Phone.get(task, "territory"), "name"), Phone.get(Phone.get(sameTask, "territory"), "name"));
        Vector<?> events = (Vector<?>) Phone.get(again.game, "events");
        assertEquals(1, events.size());
        assertArrayEquals((int[]) Phone.get(((Vector<?>) Phone.get(phone.game, "events")).elementAt(0), "goods"),
                (int[]) Phone.get(events.elementAt(0), "goods"));
        assertFalse(((Vector<?>) Phone.get(again.game, "activeTerritories")).isEmpty());
    }
}
