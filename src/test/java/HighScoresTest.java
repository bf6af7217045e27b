/*
 * Checks the local high-score table by driving the game on the emulated phone. It covers the
 * rendered table on a fresh start, a played round's score entering the table and surviving a
 * restart, and the ranking rules of submitScore read back through getRow. The game runs on its own
 * threads, so each step polls with Phone.waitFor and reads private fields of Dialog and Glass by
 * reflection through Phone.field. Every test begins with Phone.start, which clears the record
 * stores, so each table starts at zero, while Phone.restart keeps them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {

    /**
     * Phone.field on a Class reads a static field, so this is the dialog currently shown: the
     * header line followed by one line per row.
     */
    static String[] lines() throws Exception {
        return (String[]) Phone.field(Dialog.class, "lines");
    }

    @Test
    public void highScoresShowsTheTableAndBackReturns() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(4);
        Phone.waitFor("the table", () -> ResourceStore.getString(3).equals(Phone.field(Dialog.class, "title")));
        // With empty stores every row reads rank, score 0 and slots 0, and the header comes first,
        // six lines in all.
        assertArrayEquals(new String[] {"  Score  Slots  ", "1.  0  0", "2.  0  0", "3.  0  0", "4.  0  0", "5.  0  0"}, lines());
        Phone.press("SOFT2");
        Phone.waitFor("the main menu", () -> glass.current == glass.menu);
        // Continue as the first item shows that the main menu's own list is back, not just the
        // game's current screen.
        assertEquals("Continue", ((String[]) Phone.field(Dialog.class, "items"))[0]);
    }

    @Test
    public void aPlayedSlotEntersTheTableAndStaysAfterARestart() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(1);
        // Through the intro to slot selection, the slot's info and its start; in the counting
        // round every item that shows is counted, the other rounds are left to run out.
        int counted = 0;
        while (!(Phone.screen() == 17 && glass.messageShown)) {
            // Any shown message, and the menu phase 1 of screen 15, are taken with the left soft
            // key so the game moves on by itself.
            if (glass.messageShown || (Phone.screen() == 15 && (Integer) Phone.field(glass, "menuPhase") == 1)) {
                Phone.press("SOFT1");
            } else if (Phone.screen() == 11 && glass.pointsScreen.shown && glass.pointsScreen.state == 0) {
                Phone.press("SELECT");
                counted++;
            }
            // The short sleep lets the game's loop advance between checks, on top of the pauses
            // inside Phone.press.
            Thread.sleep(30);
        }
        int score = (Integer) Phone.field(glass, "roundScore");
        // More than five counted items proves the round was really played; the round score may
        // exceed the points screen's own score, which must itself be positive.
        assertTrue(counted > 5 && score >= glass.pointsScreen.score && glass.pointsScreen.score > 0);
        // The pending message is resource 53 with the round score filled in.
        assertEquals(ResourceStore.getFormattedString(53, new String[] {"" + score}), Dialog.pendingText);
        // OK twice: the result, then its confirmation; the slot is lost, its score is kept.
        Phone.press("SOFT1");
        Phone.waitFor("the confirmation", () -> !glass.messageShown);
        Phone.press("SOFT1");
        Phone.waitFor("the failure message", () -> Phone.screen() == 19 && glass.messageShown);
        Phone.press("SOFT2");
        Phone.waitFor("the main menu", () -> glass.current == glass.menu);
        Phone.choose(4);
        // Six lines means the header and all five rows have been built.
        Phone.waitFor("the table", () -> lines().length == 6);
        // The lost slot leaves slots at 0 while the score is kept; every other row is still empty.
        assertEquals("1.  " + score + "  0", lines()[1]);
        assertEquals("2.  0  0", lines()[2]);

        // Restarting keeps the record store, so the row must be read back from storage.
        Phone.restart();
        Phone.choose(4);
        Phone.waitFor("the table", () -> lines().length == 6);
        assertEquals("1.  " + score + "  0", lines()[1]);
    }

    /**
     * Table 0 gets a row of {score, slots} with an empty name.
     */
    static void submit(int score, int slots) {
        Phone.game().scoreBoard.submitScore(0, new int[] {score, slots}, "");
    }

    /**
     * Joins score/slots of the five rows of table 0, for example "500/2 300/1 300/3 200/5 100/4".
     */
    static String table() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int[] row = Phone.game().scoreBoard.getRow(0, i);
            sb.append(row[0]).append('/').append(row[1]).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void scoresTakeTheirRankTiesGoBelowAndTheSixthDropsOut() throws Exception {
        Phone.start();
        submit(300, 1);
        submit(500, 2);
        submit(300, 3);
        submit(100, 4);
        submit(200, 5);
        // 500 goes above 300/1, the second 300 goes below the equal first one, then 200 and 100
        // fill rows four and five.
        assertEquals("500/2 300/1 300/3 200/5 100/4", table());
        // Equal to the fifth or below it: no entry.
        submit(100, 6);
        submit(50, 7);
        assertEquals("500/2 300/1 300/3 200/5 100/4", table());
        // Between the third and the fourth: the fifth drops out.
        submit(250, 8);
        assertEquals("500/2 300/1 300/3 250/8 200/5", table());
        // 900 takes the top and pushes every row down by one, so 200/5 falls out.
        submit(900, 9);
        assertEquals("900/9 500/2 300/1 300/3 250/8", table());

        // The ranking must come back unchanged from the record store.
        Phone.restart();
        assertEquals("900/9 500/2 300/1 300/3 250/8", table());
    }
}
