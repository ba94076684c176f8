/*
 * Tests the start-up flow and the trial expiry. The first test starts the phone and answers the
 * sound question with "No". It then waits for the splash, which is screenState 7, and for loading
 * to finish before pressing SELECT for the main menu. The second test stores a start time older
 * than the trial length, then relaunches. It checks that only the expiry form, with a single
 * command, appears and that it stays on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionSplashThenMainMenu() {
        Phone phone = Phone.start();
        Phone.waitFor(() -> phone.current() instanceof List, "the sound question");
        List question = (List) phone.current();
        assertEquals(phone.text(3), question.getTitle());
        // Option 1 of the question, string 8, is the choice used for "No" here.
        assertEquals(phone.text(8), question.getString(1));
        phone.answerSoundQuestion(false);
        // "No" turns the sound effects option off, in the canvas and in the MIDlet's flag.
        assertFalse(((boolean[]) Phone.get(phone.game, "optionValues"))[0]);
        assertFalse((Boolean) Phone.get(phone.midlet, "sfxOn"));
        Phone.waitFor(() -> phone.current() == phone.game && (Integer) Phone.get(phone.game, "screenState") == 7, "the splash");
        // SELECT is sent only after loading ends, so the key press leads to the main menu.
        Phone.waitFor(() -> (Boolean) Phone.get(phone.game, "loaded"), "loading");
        phone.key(Phone.SELECT);
        Phone.waitFor(() -> phone.current() == Phone.get(phone.game, "mainMenu"), "the main menu");
        assertEquals(phone.text(31), ((List) phone.current()).getString(0));
    }

    @Test
    public void pastTheTrialDaysTheStartShowsTheExpiryTextWithExitOnly() throws IOException {
        Phone first = Phone.toMainMenu(false);
        // The trial length in days is kept as string 98 and parsed here.
        int days = Integer.parseInt(first.text(98));
        // Moves the stored start time back past the trial length; the clock stays.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 24L makes the product a long: 31 days is 2 678 400 000 ms, more than an int holds.
        out.writeLong(System.currentTimeMillis() - (days + 1) * 24L * 60 * 60 * 1000);
        out.writeLong(0);
        // The record's name is string 201 followed by "TS", the same name the launched midlet
        // reads from.
        Phone.call(first.midlet, "writeRecord", new Class[] {String.class, byte[].class}, first.text(201) + "TS", bytes.toByteArray());

        Phone again = Phone.launch();
        Phone.waitFor(() -> again.current() instanceof Form, "the expiry form");
        Form form = (Form) again.current();
        assertEquals(again.text(99), ((StringItem) form.get(0)).getText());
        assertEquals(Arrays.asList(again.text(9)), Phone.commandLabels(form));
        // After three seconds the form is still current, so it does not move on by itself.
        Phone.pause(3000);
        assertTrue(again.current() == form);
    }
}
