/*
 * Checks the main menu on the emulated phone: its entries and left command, highlight movement,
 * Exit ending the program, New game entered and resumed with Continue, and Continue with nothing
 * saved leading to the summary. Each test starts from empty record stores through Phone.start and
 * reads private state by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void startReachesTheMainMenu() throws Exception {
        Glass glass = Phone.start();
        assertArrayEquals(new String[] {"Continue", "New game", "Sound: on", "Language", "High scores", "Exit"},
            (String[]) Phone.field(Dialog.class, "items"));
        // The command bar's private leftCommand holds the left soft key's command, labelled Select
        // on the menu.
        assertEquals("Select", ((javax.microedition.lcdui.Command) Phone.field(glass.commandBar, "leftCommand")).getLabel());
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("UP");
        // Two DOWN presses and one UP leave the highlight one entry below where it began; the
        // value 1 holds only when the highlight starts on the first entry.
        assertEquals(1, Globals.selectedIndex);
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(5);
        // The running flag turning false ends the wait; exitRequested is a static flag and can be
        // read after the game stops.
        Phone.waitFor("the end", () -> !((Boolean) Phone.field(glass, "running")));
        assertTrue(Glass.exitRequested);
    }

    @Test
    public void newGameStartsAndContinueResumesIt() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(1);
        Phone.waitFor("the first message", () -> glass.messageShown);
        assertSame(glass, glass.current);
        // Right after New game the first message sits on screen 2, and setting 9 reads 1.
        assertEquals(2, Phone.field(glass, "currentScreen"));
        assertEquals(1, Globals.getSetting(9));
        // The right soft key leaves the game for the main menu, Continue comes back to it.
        Phone.press("SOFT2");
        Phone.waitFor("the main menu", () -> glass.current == glass.menu);
        Phone.choose(0);
        Phone.waitFor("the game", () -> glass.current == glass);
        Phone.waitFor("the message again", () -> glass.messageShown);
        // Continue returns to the same screen, and the same message, resource 32, is shown again.
        assertEquals(2, Phone.field(glass, "currentScreen"));
        assertEquals(ResourceStore.getString(32), Dialog.pendingText);
    }

    @Test
    public void continueWithNoSavedGameShowsTheSummary() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(0);
        // With no saved game, Continue makes summaryScreen current, and its prompt has resource
        // 123 as its title.
        Phone.waitFor("the summary", () -> glass.current == glass.summaryScreen);
        Phone.waitFor("its prompt", () -> ResourceStore.getString(123).equals(Phone.field(Dialog.class, "title")));
    }
}
