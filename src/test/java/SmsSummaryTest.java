/*
 * Covers the SMS summary offered by Continue when no game is saved: leaving the prompt, sending to
 * a number, the sending notice while the service blocks, the empty-number error and leaving the
 * form. The phone's SMS service writes each message as "to <number>: <text>" to
 * target/sms-outbox.txt, or to the path in the sms.outbox property. The tests read that file, or a
 * named pipe, to see what was sent. Every test starts from empty record stores through prompt, so
 * the summary reports best score 0 and slots won 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class SmsSummaryTest {

    /**
     * The file the SMS service writes to when the sms.outbox property is not set.
     */
    static final File OUTBOX = new File("target/sms-outbox.txt");

    static Object title() throws Exception {
        return Phone.field(Dialog.class, "title");
    }

    /** From the main menu's Continue, with no game saved, to the summary's prompt. */
    static Glass prompt() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(0);
        Phone.waitFor("the prompt", () -> ResourceStore.getString(123).equals(title()));
        // The first line of the prompt holds the question; the title is resource 123.
        assertEquals("Send your game summary by SMS?", ((String[]) Phone.field(Dialog.class, "lines"))[0]);
        return glass;
    }

    /**
     * The left soft key on the prompt opens the number form, which becomes the display's current
     * screen in place of the game's.
     */
    static Form form(Glass glass) throws Exception {
        Phone.press("SOFT1");
        Phone.waitFor("the form", () -> Display.getDisplay(glass).getCurrent() instanceof Form);
        return (Form) Display.getDisplay(glass).getCurrent();
    }

    static void backToTheMenu(Glass glass) throws Exception {
        // Both checks are needed: the game must be back on its menu, and the display must show the
        // command bar again, not the form.
        Phone.waitFor("the main menu", () -> glass.current == glass.menu && Display.getDisplay(glass).getCurrent() == glass.commandBar);
        assertEquals("Continue", ((String[]) Phone.field(Dialog.class, "items"))[0]);
    }

    @Test
    public void backOnThePromptReturnsToTheMainMenu() throws Exception {
        Glass glass = prompt();
        Phone.press("SOFT2");
        backToTheMenu(glass);
    }

    @Test
    public void aNumberAndSendDeliversTheSummary() throws Exception {
        // The old outbox is deleted so the file holds only this send.
        OUTBOX.delete();
        Glass glass = prompt();
        form(glass);
        for (char c : "5551234".toCharArray()) {
            Phone.press("" + c);
        }
        // On the form the right soft key is Send.
        Phone.press("SOFT2");
        Phone.waitFor("the success screen", () -> ResourceStore.getString(125).equals(title()));
        String sent = new String(Files.readAllBytes(OUTBOX.toPath()), "UTF-8");
        // The number as typed, then the summary built from the empty record stores.
        assertEquals("to 5551234: My Glass results: best score 0, slots won 0. Can you beat me?\n", sent);
        Phone.press("SOFT1");
        backToTheMenu(glass);
    }

    @Test
    public void theSendingNoticeShowsWhileTheServiceTakesItsTime() throws Exception {
        // The phone's SMS service waits until someone reads its outbox, a pipe read here after 3 s.
        File pipe = new File("target/sms-pipe");
        pipe.delete();
        // mkfifo makes a named pipe, so the service's write blocks until the reader opens it after
        // its 3 s sleep.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // The property sends the service's output into the pipe rather than the outbox file.
        System.setProperty("sms.outbox", pipe.getPath());
        // A one-element array carries the reader's result out of the lambda. An exception is
        // stored as text there, so a failure shows in the assertion.
        String[] sent = new String[1];
        Thread reader = new Thread(() -> {
            try {
                Thread.sleep(3000);
                sent[0] = new String(Files.readAllBytes(pipe.toPath()), "UTF-8");
            } catch (Exception e) {
                sent[0] = e.toString();
            }
        });
        try {
            Glass glass = prompt();
            Form form = form(glass);
            Phone.press("5");
            // The reader starts just before Send, so its 3 s wait covers the press.
            reader.start();
            Phone.press("SOFT2");
            // The key has come back, and the form shows the notice, while the service still waits.
            assertTrue(reader.isAlive());
            assertEquals(ResourceStore.getString(134), ((StringItem) form.get(0)).getText());
            reader.join();
            assertEquals("to 5: My Glass results: best score 0, slots won 0. Can you beat me?\n", sent[0]);
            Phone.waitFor("the success screen", () -> ResourceStore.getString(125).equals(title()));
        } finally {
            // The property is cleared so the other tests write to the default outbox.
            System.clearProperty("sms.outbox");
            pipe.delete();
        }
    }

    @Test
    public void anEmptyNumberShowsTheErrorAndBackReturnsToTheForm() throws Exception {
        OUTBOX.delete();
        Glass glass = prompt();
        form(glass);
        Phone.press("SOFT2");
        Phone.waitFor("the error screen", () -> ResourceStore.getString(127).equals(title()));
        String[] lines = (String[]) Phone.field(Dialog.class, "lines");
        // The error's last line names the cause, and the title is resource 127.
        assertEquals("No phone number was given.", lines[lines.length - 1]);
        // No outbox file means nothing was sent.
        assertTrue(!OUTBOX.exists());
        // The right soft key on the error screen goes back to the form, not the menu.
        Phone.press("SOFT2");
        Phone.waitFor("the form again", () -> Display.getDisplay(glass).getCurrent() instanceof Form);
    }

    @Test
    public void backOnTheFormReturnsToTheMainMenu() throws Exception {
        Glass glass = prompt();
        form(glass);
        // On the form the left soft key goes back, while the right one is Send.
        Phone.press("SOFT1");
        backToTheMenu(glass);
    }
}
