import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite jar as the host does, in MicroEmulator's headless runner with its own class
 * loader, and plays it through the canvas's keys and the game's commands.
 * The game's classes are reached only by reflection on the running instances.
 */
public class Phone {
    public static final int SELECT = 53, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, TASK = 48;

    public final MIDlet midlet;
    public final Displayable game;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.game = (Displayable) get(midlet, "game");
    }

    /** Starts the suite on empty record stores (files under the test JVM's user.home). */
    public static Phone start() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return launch();
    }

    /** The suite started last; the static helpers reach the game's classes through it. */
    private static Phone last;

    /** Starts the suite again on the record stores the last run left. */
    public static Phone launch() {
        if (last != null) {
            // The game loop of an earlier start in this JVM stops.
            call(last.game, "stopThreads", new Class[0]);
        }
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--rms", "file", System.getProperty("suite.jar")});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && get(MIDletBridge.getCurrentMIDlet(), "game") != null, "the MIDlet to start");
        last = new Phone(MIDletBridge.getCurrentMIDlet());
        return last;
    }

    /** Starts the suite, answers the sound question and opens the main menu. */
    public static Phone toMainMenu(boolean sound) {
        Phone phone = start();
        phone.answerSoundQuestion(sound);
        return phone.pastSplash();
    }

    /** Starts the suite again, with sound off from the last run, and opens the main menu. */
    public static Phone restart() {
        return launch().pastSplash();
    }

    private Phone pastSplash() {
        Phone phone = this;
        phone.waitFor(() -> (Boolean) get(phone.game, "loaded"), "loading");
        phone.key(SELECT);
        phone.waitFor(() -> phone.current() == get(phone.game, "mainMenu"), "the main menu");
        return phone;
    }

    /** From the main menu: a new game, the intro answered, hints on or off. */
    public static Phone newGame(boolean hints) {
        Phone phone = toMainMenu(false);
        phone.choose("New game");
        phone.waitForPhase(15);
        if (!hints) {
            phone.key(RIGHT);
        }
        phone.key(SELECT);
        phone.waitForPhase(hints ? 14 : 0);
        return phone;
    }

    public void answerSoundQuestion(boolean sound) {
        waitFor(() -> current() instanceof List, "the sound question");
        List question = (List) current();
        question.setSelectedIndex(sound ? 0 : 1, true);
        select(question);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Picks the entry with this text in the List on screen. */
    public void choose(String label) {
        waitFor(() -> current() instanceof List && indexOf((List) current(), label) >= 0, "a list with " + label);
        List list = (List) current();
        list.setSelectedIndex(indexOf(list, label), true);
        select(list);
    }

    private static int indexOf(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    public void select(Displayable screen) {
        command(List.SELECT_COMMAND, screen);
    }

    /** Fires a command the way the platform does: on the screen's own listener. */
    public void command(Command command, Displayable screen) {
        Object listener = get(screen, "listener");
        call(listener, "commandAction", new Class[] {Command.class, Displayable.class}, command, screen);
    }

    /** Presses and releases a key on the canvas, then lets the game thread take it. */
    public void key(int code) {
        waitFor(() -> !(Boolean) get(game, "busy") && !(Boolean) get(game, "keyQueued"), "the game to take keys");
        call(game, "keyPressed", new Class[] {int.class}, code);
        call(game, "keyReleased", new Class[] {int.class}, code);
        pause(150);
        waitFor(() -> !(Boolean) get(game, "busy") && !(Boolean) get(game, "keyQueued"), "the key to be handled");
    }

    /** Picks entry index of a menu on the canvas: down that many times, then select. */
    public void pick(int index) {
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** The game's "Menu" soft key. */
    public void menu() {
        command((Command) get(game, "menuCommand"), game);
        waitFor(() -> current() == get(game, "mainMenu"), "the menu");
    }

    /** The game's back soft key. */
    public void back() {
        command((Command) get(game, "returnCommand"), game);
        pause(150);
        waitFor(() -> !(Boolean) get(game, "busy"), "the back key");
        pause(100);
    }

    /** The text of the panel or dialog on the canvas, as wrapped into lines. */
    public String panelText() {
        StringBuilder text = new StringBuilder();
        for (Object line : (java.util.Vector<?>) get(game, "listLines")) {
            text.append(line.toString().trim()).append(' ');
        }
        return text.toString().trim();
    }

    /** Labels of the commands on a screen. */
    public static java.util.List<String> commandLabels(Displayable screen) {
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (Object command : (java.util.Vector<?>) call(screen, "getCommands", new Class[0])) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    /** Ends the day: the turn clock is set to just below a day instead of waiting 13 seconds. */
    public void oneDay() {
        String date = (String) call(game, "formatDate", new Class[0]);
        set(game, "turnTimer", 12900);
        waitFor(() -> !date.equals(call(game, "formatDate", new Class[0])), "the next day");
        pause(200);
    }

    public static int random(int max) {
        return (Integer) callStatic("HighScoreMidlet", "nextRandom", new Class[] {int.class}, max);
    }

    /** Fixes luck: sets the game's seed to the first one whose next two draws pass the check. */
    public static void seed(int firstMax, int secondMax, java.util.function.BiPredicate<Integer, Integer> wanted) {
        seed(() -> wanted.test(random(firstMax), random(secondMax)));
    }

    /** Fixes luck: sets the game's seed to the first one whose draws, as the check makes them, pass it. */
    public static void seed(java.util.function.BooleanSupplier wanted) {
        long seed = 0;
        do {
            setStatic("HighScoreMidlet", "randomSeed", ++seed);
        } while (!wanted.getAsBoolean());
        setStatic("HighScoreMidlet", "randomSeed", seed);
    }

    public String text(int id) {
        return (String) call(midlet, "getString", new Class[] {int.class}, id);
    }

    /** Moves the chart cursor with the direction keys and sets sail there. */
    public void sailTo(int x, int y) {
        int[] cursor = (int[]) get(game, "mapCursor");
        while (cursor[0] != x || cursor[1] != y) {
            key(cursor[0] < x ? RIGHT : cursor[0] > x ? LEFT : cursor[1] < y ? DOWN : UP);
        }
        key(SELECT);
        waitFor(() -> phase() != 1, "the voyage");
        pause(200);
    }

    /** Sails into port number index (0 to 59) from the chart and opens its menu. */
    public void enterPort(int index) {
        int[] position = (int[]) get(((Object[]) get(game, "territories"))[index], "position");
        sailTo(position[0], position[1]);
        while (phase() == 14) {
            key(SELECT);
        }
        waitForPhase(2);
    }

    public int phase() {
        return (Integer) get(game, "phase");
    }

    public void waitForPhase(int phase) {
        waitFor(() -> phase() == phase && !(Boolean) get(game, "busy"), "phase " + phase);
        pause(100);
    }

    public Object stat(String name) {
        return get(game, name);
    }

    public static long gold() {
        return (Long) getStatic("GameCanvas", "gold");
    }

    public static void setGold(long gold) {
        setStatic("GameCanvas", "gold", gold);
    }

    public Object ship() {
        return get(game, "selectedUnit");
    }

    public Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Object getStatic(String className, String field) {
        try {
            Class<?> c = Class.forName(className, true, last.midlet.getClass().getClassLoader());
            return field(c, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(String className, String field, Object value) {
        try {
            Class<?> c = Class.forName(className, true, last.midlet.getClass().getClassLoader());
            field(c, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object callStatic(String className, String name, Class<?>[] types, Object... args) {
        try {
            Class<?> c = Class.forName(className, true, last.midlet.getClass().getClassLoader());
            Method m = method(c, name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = method(target.getClass(), name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Method method(Class<?> c, String name, Class<?>[] types) throws NoSuchMethodException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition condition, String what) {
        waitFor(condition, what, 15000);
    }

    public static void waitFor(Condition condition, String what, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
