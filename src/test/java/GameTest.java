/*
 * Drives the game from end to end through the Phone helper: it starts the MIDlet, presses and
 * holds keys, waits on conditions and reads private fields by reflection, then checks the screens,
 * Dialog's text and Glass's state. newGame leads each game test from the main menu through three
 * intro messages to slot selection, and cheat types the key sequence that the tests check turns on
 * glass.cheatEnabled. playUntil and playSlot loop over OK and '#' presses until a stop condition
 * holds, recording the track at each screen change. '#' only ends a round when the cheat is on, so
 * the tests call cheat after newGame and before any round they end that way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    /**
     * Reads an int field of the current game by name; the unboxing cast throws if the field holds
     * something else.
     */
    static int field(String name) throws Exception {
        return (Integer) Phone.field(Phone.game(), name);
    }

    /** A new game from the main menu, through the intro messages, to slot selection. */
    static Glass newGame() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(1);
        // messageShown alone cannot tell the three intro messages apart, so each wait also
        // compares Dialog's pending text with the string it expects.
        Phone.waitFor("message 32", () -> glass.messageShown && ResourceStore.getString(32).equals(Dialog.pendingText));
        Phone.press("SOFT1");
        Phone.waitFor("message 33", () -> glass.messageShown && ResourceStore.getString(33).equals(Dialog.pendingText));
        Phone.press("SOFT1");
        Phone.waitFor("message 34", () -> Phone.screen() == 15 && glass.messageShown && ResourceStore.getString(34).equals(Dialog.pendingText));
        Phone.press("SOFT1");
        // Slot selection is menuPhase 1 with no message open.
        Phone.waitFor("slot selection", () -> field("menuPhase") == 1 && !glass.messageShown);
        return glass;
    }

    static void cheat() throws Exception {
        for (String key : new String[] {"9", "9", "9", "7", "2", "7", "8", "9"}) {
            Phone.press(key);
        }
    }

    /**
     * Plays the selected slot with the cheat on ('#' ends each round full), through the result and
     * the stage screen, until slot selection or an end screen's message.
     */
    static java.util.List<Integer> playSlot() throws Exception {
        // Stops either back at slot selection with no message, after a won or lost slot, or on end
        // screen 21 or 22 once its message shows.
        Glass glass = Phone.game();
        return playUntil(() -> Phone.screen() == 15 && field("menuPhase") == 1 && !glass.messageShown
            || (Phone.screen() == 21 || Phone.screen() == 22) && glass.messageShown);
    }

    /** From slot selection, plays with the cheat until the condition holds once a round was played. */
    static java.util.List<Integer> playUntil(Phone.Condition stop) throws Exception {
        // Fails after 120 seconds with a dump of the screen, message, phase, timer and pending
        // screens, so a hang shows where it stopped.
        Glass glass = Phone.game();
        java.util.List<Integer> tracks = new java.util.ArrayList<Integer>();
        int last = Phone.screen();
        boolean played = false;
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            int screen = Phone.screen();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("stuck on screen " + screen + ", message " + glass.messageShown + " " + Dialog.pendingText
                    + ", phase " + field("menuPhase") + ", timer " + field("stateTimer") + ", pending " + field("pendingScreen") + ", next " + field("nextScreen"));
            }
            // The stop condition is only checked once a round was ended with '#', so the slot
            // selection the loop starts from does not end it at once.
            if (played && stop.holds()) {
                return tracks;
            }
            // Records the track on each change of screen except a change to screen 14, so the list
            // holds one value for each other screen entered.
            if (screen != last && screen != 14) {
                tracks.add(glass.trackProgress);
                last = screen;
            }
            // Messages, and the result's and the stages' confirmation, take OK.
            if (glass.messageShown || (screen == 17 || screen == 18) && field("confirmStep") == 1
                || !played && screen == 15 && field("menuPhase") == 1) {
                Phone.press("SOFT1");
            } else if (screen >= 10 && screen <= 12 && ((Meter) Phone.field(glass, "activeScreen")).state == 0) {
                Phone.press("POUND");
                played = true;
            }
            // Polls every 50 ms, so the game loop runs frames between presses.
            Thread.sleep(50);
        }
    }

    /**
     * Winning six slots leads to end screen 22 and message 83; after OK, setting 10 says no game
     * is saved and store "s" yields no record, yet Continue (choice 0) still opens the SMS
     * summary.
     */
    @Test
    public void sixWonSlotsEndTheGame() throws Exception {
        Glass glass = newGame();
        cheat();
        assertTrue(glass.cheatEnabled);
        for (int slot = 0; slot < 6; slot++) {
            playSlot();
        }
        assertEquals(22, Phone.screen());
        assertEquals(ResourceStore.getString(83), Dialog.pendingText);
        Phone.press("SOFT1");
        Phone.waitFor("the main menu", () -> glass.current == glass.menu);
        assertEquals(1, Globals.getSetting(10));
        assertTrue(Globals.openInput("s") == null);
        Phone.choose(0);
        Phone.waitFor("the summary", () -> glass.current == glass.summaryScreen);
    }

    /**
     * Reads Dialog's static lines field by reflection.
     */
    static String[] lines() throws Exception {
        return (String[]) Phone.field(Dialog.class, "lines");
    }

    /**
     * The slot starts at 0; RIGHT, '4' and '6' move it, and each wait for scrollVelocity 0 lets
     * the slide finish before the next press. Info on slot 1 shows string 35 plus its slotOrder
     * entry, and slot 2 answers with the lock message 117.
     */
    @Test
    public void newGameShowsTheIntroAndTheSlots() throws Exception {
        Glass glass = newGame();
        assertEquals(0, glass.selectedSlot);
        Phone.press("RIGHT");
        Phone.waitFor("the slide", () -> field("scrollVelocity") == 0);
        assertEquals(1, glass.selectedSlot);
        Phone.press("4");
        Phone.waitFor("the slide", () -> field("scrollVelocity") == 0);
        assertEquals(0, glass.selectedSlot);
        Phone.press("6");
        Phone.waitFor("the slide", () -> field("scrollVelocity") == 0);
        // Info on an open slot shows its text; Back returns to the slots.
        Phone.press("SOFT1");
        Phone.waitFor("the slot's text", () -> glass.messageShown);
        assertEquals(ResourceStore.getString(35 + glass.slotOrder[1]), Dialog.pendingText);
        Phone.press("SOFT2");
        Phone.waitFor("the slots", () -> !glass.messageShown && field("menuPhase") == 1);
        // Slot 2 is locked until a slot is won.
        Phone.press("RIGHT");
        Phone.waitFor("the slide", () -> field("scrollVelocity") == 0);
        Phone.press("SOFT1");
        Phone.waitFor("the lock message", () -> glass.messageShown);
        assertEquals(ResourceStore.getString(117), Dialog.pendingText);
    }

    /**
     * Six screens follow the first round: 11, 12 and 10, then 17, 20 and 18, so the first track
     * seen is 0, the next two about 100 and 200, and the last three all 280.
     */
    @Test
    public void aWonSlotDrainsEachRoundIsSavedAndContinueResumesIt() throws Exception {
        Glass glass = newGame();
        cheat();
        assertTrue(glass.cheatEnabled);
        // Each round ends full and drains its 100 into the track (the last frame's step may add a
        // point more): screens 11, 12, 10, then the result 17, the reward 20 and the stages 18.
        java.util.List<Integer> tracks = playSlot();
        assertEquals(6, tracks.size());
        assertEquals(0, (int) tracks.get(0));
        assertTrue(tracks.toString(), tracks.get(1) >= 100 && tracks.get(1) <= 103 && tracks.get(2) >= 200 && tracks.get(2) <= 206);
        assertEquals("[280, 280, 280]", tracks.subList(3, 6).toString());
        assertEquals(5, glass.stageCount);
        // After one won slot, one slot is unlocked, the stage count is 5 and bestScore is 1.
        assertEquals(1, glass.unlockedCount);
        assertEquals(1, Phone.field(glass, "bestScore"));
        // With the cheat on, nothing reaches the score board.
        assertEquals(0, glass.scoreBoard.getRow(0, 0)[0]);

        // After a restart, Continue resumes at slot selection on slot 1 with the stage count kept,
        // and Info on slot 0 starts with string 116 followed by the won slot's text.
        Glass again = Phone.restart();
        Phone.choose(0);
        Phone.waitFor("the slots", () -> Phone.game().current == again && Phone.screen() == 15 && field("menuPhase") == 1);
        assertEquals(1, again.selectedSlot);
        assertEquals(5, again.stageCount);
        Phone.press("LEFT");
        Phone.waitFor("the slide", () -> field("scrollVelocity") == 0);
        Phone.press("SOFT1");
        Phone.waitFor("the won slot's message", () -> again.messageShown);
        assertTrue(Dialog.pendingText.startsWith(ResourceStore.getString(116) + "Slot won!"));
    }

    /**
     * At the result screen the track is forced to 179, then 180 on the next pass: 179 leads to
     * screen 19 with no slot unlocked, 180 to screen 20 with one, so 180 is the least that wins.
     */
    @Test
    public void aSlotNeeds180OfTheTrack() throws Exception {
        Glass glass = newGame();
        cheat();
        int[] tracks = {179, 180};
        int[] results = {19, 20};
        for (int i = 0; i < 2; i++) {
            playUntil(() -> Phone.screen() == 17 && glass.messageShown);
            glass.trackProgress = tracks[i];
            Phone.press("SOFT1");
            Phone.waitFor("the confirmation", () -> !glass.messageShown);
            Phone.press("SOFT1");
            int result = results[i];
            Phone.waitFor("the outcome", () -> Phone.screen() == result && glass.messageShown);
            assertEquals(i, glass.unlockedCount);
            Phone.press("SOFT1");
        }
        Phone.waitFor("the stages", () -> Phone.screen() == 18);
    }

    /** Takes every OK on the way until the round on the screen runs. */
    static Meter runningRound(int screen) throws Exception {
        Glass glass = Phone.game();
        while (!(Phone.screen() == screen && !glass.messageShown && ((Meter) Phone.field(glass, "activeScreen")).state == 0)) {
            if (glass.messageShown || Phone.screen() == 15 && field("menuPhase") == 1) {
                Phone.press("SOFT1");
            }
            Thread.sleep(50);
        }
        return (Meter) Phone.field(glass, "activeScreen");
    }

    /**
     * In the counting round '*' adds nothing and '#' sets the charge to 100 and the mascot back to
     * animation 0; in the catching round '*' adds a tenth of parameter 1 and '#' brings the score
     * to parameter 1 and state 1.
     */
    @Test
    public void theCheatAddsATenthOrFillsTheTarget() throws Exception {
        Glass glass = newGame();
        cheat();
        Meter counting = runningRound(11);
        Phone.press("ASTERISK");
        assertEquals(0, counting.score);
        // A press turns the mascot; '#' starts its reaction to the result over.
        Phone.press("5");
        assertTrue(counting.mascot.animation != 0);
        Phone.press("POUND");
        assertEquals(100, counting.charge);
        assertEquals(0, counting.mascot.animation);
        Meter catching = runningRound(12);
        Phone.press("ASTERISK");
        assertEquals(glass.tableValue(1) / 10, catching.score);
        Phone.press("POUND");
        assertEquals(glass.tableValue(1), catching.score);
        assertEquals(1, catching.state);
        // In the dancing round, a missed item turns the mascot.
        Meter dancing = runningRound(10);
        Phone.waitFor("a missed item", 30, () -> dancing.mascot.animation != 0);
        Phone.press("POUND");
        assertEquals(1, dancing.state);
        assertEquals(0, dancing.mascot.animation);
        Phone.waitFor("the mascot's reaction", () -> dancing.mascot.animation != 0);
    }

    /**
     * A paused game leaves the gauge alone, so the test sets the screen to 10 and overTimeStart to
     * 5000 and calls advanceGauge itself: 5970 + 30 gives 6000, a second after 5000, the tick on
     * which message 84 appears.
     */
    @Test
    public void aTickThatLandsOnAMessagesTimeShowsIt() throws Exception {
        Glass glass = Phone.start();
        // While the game is paused, its loop leaves the gauge to this test.
        javax.microedition.lcdui.Display.getDisplay(glass).setCurrent(new javax.microedition.lcdui.Form("call"));
        Phone.waitFor("the pause", () -> (Boolean) Phone.field(glass, "paused"));
        java.lang.reflect.Field screen = Glass.class.getDeclaredField("currentScreen");
        screen.setAccessible(true);
        screen.setInt(glass, 10);
        java.lang.reflect.Field overTime = Glass.class.getDeclaredField("overTimeStart");
        overTime.setAccessible(true);
        overTime.setInt(glass, 5000);
        // The dancing round's message comes a second after the charge ran out.
        glass.gaugeTimer = 5970;
        glass.advanceGauge(30);
        assertTrue(glass.messageShown);
        assertEquals(ResourceStore.getString(84), Dialog.pendingText);
    }

    /**
     * Column starts at 1: '4' makes it 0 and LEFT at 0 keeps it there, since column never drops
     * below 0; '6', '6' and RIGHT go 1, 2 and stay at 2.
     */
    @Test
    public void theMascotMovesBetweenColumnsAndCatchesInItsOwn() throws Exception {
        newGame();
        cheat();
        runningRound(11);
        Phone.press("POUND");
        RewardScreen round = (RewardScreen) runningRound(12);
        Phone.press("4");
        Phone.press("LEFT");
        assertEquals(0, round.column);
        Phone.press("6");
        Phone.press("6");
        Phone.press("RIGHT");
        assertEquals(2, round.column);
        // Under a reward that has just started to fall: it lands there and scores.
        int[] falling = new int[1];
        // Picks a reward that has fallen less than 600 ms, so the mascot has time to reach its
        // column before it lands.
        Phone.waitFor("a new reward", () -> {
            for (int i = 0; i < RewardScreen.MAX_FALLING; i++) {
                if (round.columns[i] >= 0 && round.fallen[i] < 600) {
                    falling[0] = i;
                    return true;
                }
            }
            return false;
        });
        int column = round.columns[falling[0]];
        while (round.column != column) {
            // Moves one column per press, right with '6' and left with '4', until under the chosen
            // reward.
            Phone.press(round.column < column ? "6" : "4");
        }
        int before = round.score;
        Phone.waitFor("the landing", () -> round.columns[falling[0]] < 0);
        int points = round.score - before;
        // The test accepts only these four gains over the wait for the chosen reward to land.
        assertTrue("" + points, points == 100 || points == 250 || points == 200 || points == 350);
    }

    /**
     * A pause comes from putting another Displayable on the display and a resume from putting the
     * command bar back; after the resume the counting round's hint 47 shows again with string 5 on
     * the left soft key.
     */
    @Test
    public void theRightSoftKeyLeavesARoundAndPauseKeepsItsTime() throws Exception {
        Glass glass = newGame();
        Phone.press("SOFT1");
        Phone.waitFor("the slot's text", () -> glass.messageShown);
        Phone.press("SOFT1");
        Phone.waitFor("the hint", () -> glass.messageShown && ResourceStore.getString(44).equals(Dialog.pendingText));
        Phone.press("SOFT1");
        Phone.waitFor("the counting round's hint", () -> Phone.screen() == 11 && glass.messageShown);
        // A pause (another screen takes the display) and a resume: the hint and its OK come back.
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(glass);
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Phone.waitFor("the pause", () -> (Boolean) Phone.field(glass, "paused"));
        display.setCurrent(glass.commandBar);
        Phone.waitFor("the resume", () -> !(Boolean) Phone.field(glass, "paused"));
        assertTrue(glass.messageShown);
        assertEquals(ResourceStore.getString(47), Dialog.pendingText);
        assertEquals(ResourceStore.getString(5), ((javax.microedition.lcdui.Command) Phone.field(glass.commandBar, "leftCommand")).getLabel());
        Phone.press("SOFT1");
        // The round's time grows by less than 300 ms over a 1.5 s pause, so paused time does not
        // count toward the round.
        Phone.waitFor("the round", () -> glass.pointsScreen.time > 500);
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Phone.waitFor("the pause", () -> (Boolean) Phone.field(glass, "paused"));
        int time = glass.pointsScreen.time;
        Thread.sleep(1500);
        display.setCurrent(glass.commandBar);
        Phone.waitFor("the resume", () -> !(Boolean) Phone.field(glass, "paused"));
        assertTrue(glass.pointsScreen.time - time < 300);
        // The right soft key leaves for the main menu; Continue goes back to the round without the
        // menu's Select.
        Phone.press("SOFT2");
        Phone.waitFor("the main menu", () -> glass.current == glass.menu);
        assertEquals(ResourceStore.getString(4), ((javax.microedition.lcdui.Command) Phone.field(glass.commandBar, "leftCommand")).getLabel());
        Phone.choose(0);
        Phone.waitFor("the round", () -> glass.current == glass && Phone.screen() == 11 && !glass.messageShown);
        assertNull(Phone.field(glass.commandBar, "leftCommand"));
    }

    /**
     * An item caught with SELECT scores 250 and each empty '5' costs 100: 250 gives 150, then 50,
     * then 0, so the score stops at zero instead of reaching -50. The waits for spellTimer over
     * 150 with no item make each empty press land in a gap.
     */
    @Test
    public void countingScoresItemsAndCostsEmptyPressesThenEnds() throws Exception {
        Glass glass = newGame();
        Phone.press("SOFT1");
        while (!(Phone.screen() == 11 && !glass.messageShown)) {
            if (glass.messageShown) {
                Phone.press("SOFT1");
            }
            Thread.sleep(50);
        }
        CountScreen round = glass.pointsScreen;
        Phone.waitFor("an item", () -> round.shown);
        Phone.press("SELECT");
        assertEquals(250, round.score);
        Phone.waitFor("no item", () -> !round.shown && round.spellTimer > 150);
        Phone.press("5");
        assertEquals(150, round.score);
        Phone.waitFor("no item", () -> !round.shown && round.spellTimer > 150);
        Phone.press("5");
        Phone.waitFor("no item", () -> !round.shown && round.spellTimer > 150);
        Phone.press("5");
        assertEquals(0, round.score);
        Phone.waitFor("an item", () -> round.shown);
        Phone.press("SELECT");
        // Charge 2 is 250 times 100 divided by the round's target, truncated, with the score at
        // 250 after the last catch.
        Phone.waitFor("the end of the round", 40, () -> round.state == 1);
        assertEquals(2, round.charge);
        assertTrue(round.time > CountScreen.LENGTH);
    }

    /**
     * mapKey takes a key code and game action: digits and '*' and '#' map by code, '1' to 7 and
     * '9' to 3, the negative codes by their game actions to 0, 2, 4, 6 and 8, and '0' to 12.
     */
    @Test
    public void keysMapToDirectionsAndAReleasedKeyHandsBackToTheOneStillHeld() throws Exception {
        Glass glass = newGame();
        java.lang.reflect.Method map = Glass.class.getDeclaredMethod("mapKey", int.class, int.class);
        map.setAccessible(true);
        // '2' up 0, '6' right 2, '8' down 4, '4' left 6, '5' select 8, '*' 9, '#' 10; the arrows
        // and fire through their game actions; anything else 12.
        int[][] keys = {{'2', 0, 0}, {'6', 0, 2}, {'8', 0, 4}, {'4', 0, 6}, {'5', 0, 8}, {'*', 0, 9}, {'#', 0, 10},
            {'1', 0, 7}, {'9', 0, 3}, {-59, 1, 0}, {-62, 5, 2}, {-60, 6, 4}, {-61, 2, 6}, {-26, 8, 8}, {'0', 0, 12}};
        for (int[] k : keys) {
            assertEquals("key " + k[0], k[2], map.invoke(glass, k[0], k[1]));
        }
        // With '8' then '2' held, lastKey is the later key 0; releasing '2' hands back 4 for the
        // '8' still held with one key counted, and releasing '8' as well leaves 12.
        Phone.hold("8");
        Phone.hold("2");
        assertEquals(0, Phone.field(glass, "lastKey"));
        Phone.release("2");
        assertEquals(4, Phone.field(glass, "lastKey"));
        assertEquals(1, Phone.field(glass, "keyCount"));
        Phone.release("8");
        Phone.waitFor("no key held", () -> field("lastKey") == 12);
    }

    /**
     * Each pair of stages probes both sides of a step: the rank rises by one at stages 6, 9, 12,
     * 15, 18, 22, 25 and 28, from 0 at stage 5 to 8 at stage 30.
     */
    @Test
    public void ranksRiseAtTheirStages() throws Exception {
        Glass glass = Phone.start();
        java.lang.reflect.Method rank = Glass.class.getDeclaredMethod("rankForStage");
        rank.setAccessible(true);
        int[] stages = {5, 6, 8, 9, 11, 12, 14, 15, 17, 18, 21, 22, 24, 25, 27, 28, 30};
        int[] ranks = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
        for (int i = 0; i < stages.length; i++) {
            glass.stageCount = stages[i];
            assertEquals("stage " + stages[i], ranks[i], rank.invoke(glass));
        }
    }
}
