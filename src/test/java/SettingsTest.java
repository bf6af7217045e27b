/*
 * Checks the sound and language settings through the main menu. It covers their effect on the
 * game, that they are kept across a restart in the record stores, and that a stored language with
 * no strings file falls back to the first one. Each test starts from empty stores with
 * Phone.start, and Phone.restart keeps them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsTest {

    /**
     * The value sound.tune holds while the title tune plays, compared once sound is turned back
     * on.
     */
    static final int TITLE_TUNE = 0x80000005;

    static String[] entries() throws Exception {
        return (String[]) Phone.field(Dialog.class, "items");
    }

    @Test
    public void soundOffSilencesTheGameAndLastsAcrossRuns() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(2);
        Phone.waitFor("sound off", () -> "Sound: off".equals(entries()[2]));
        // Turning sound off sets setting 3 to 1 and leaves tune at -1, which means nothing is
        // playing.
        assertEquals(1, Globals.getSetting(3));
        assertEquals(-1, glass.sound.tune);
        // A new game up to slot selection, where the music would start, plays nothing.
        Phone.choose(1);
        Phone.waitFor("the first message", () -> Phone.game().messageShown);
        Phone.press("SOFT1");
        // The second message is the one shown on screen 3. Taking it leads to slot selection,
        // screen 15.
        Phone.waitFor("the second message", () -> Phone.game().messageShown && Phone.screen() == 3);
        Phone.press("SOFT1");
        Phone.waitFor("slot selection", () -> Phone.screen() == 15);
        assertEquals(-1, glass.sound.tune);

        // restart returns a new Glass instance, so glass is reassigned before its sound is
        // checked.
        glass = Phone.restart();
        assertEquals("Sound: off", entries()[2]);
        assertFalse(glass.sound.enabled);
        // On again: the title tune plays, through the silent placeholder.
        Phone.choose(2);
        Phone.waitFor("the title tune", () -> Phone.game().sound.tune == TITLE_TUNE);
        assertEquals("Sound: on", entries()[2]);
    }

    @Test
    public void chosenLanguageChangesTheTextsAndLastsAcrossRuns() throws Exception {
        Phone.start();
        Phone.choose(3);
        // Two entries mark the language list in place of the main menu.
        Phone.waitFor("the languages", () -> entries().length == 2);
        assertArrayEquals(new String[] {"English", "Español"}, entries());
        Phone.choose(1);
        Phone.waitFor("the menu in Spanish", () -> "Continuar".equals(entries()[0]));
        // Choosing the second language stores index 1 in setting 2.
        assertEquals(1, Globals.getSetting(2));
        // The Spanish strings stream is kept from before the restart, so that a failing read after
        // it proves the stream was closed.
        java.io.InputStream spanish = (java.io.InputStream) Phone.field(ResourceStore.class, "stringStream");

        // The restart selects the language anew and closes the stream of the last choice.
        Phone.restart();
        try {
            spanish.read();
            throw new AssertionError("the last language's stream is still open");
        } catch (java.io.IOException closed) {
        }
        assertEquals("Nueva partida", entries()[1]);
        Phone.choose(1);
        Phone.waitFor("the first message", () -> Phone.game().messageShown);
        assertEquals(ResourceStore.getString(32), Dialog.pendingText);
        // The first 20 characters of the welcome message, read from the Spanish strings.
        assertEquals("¡Bienvenido a Glass!", Dialog.pendingText.substring(0, 20));
    }

    @Test
    public void aStoredLanguageWithoutItsFileFallsBack() throws Exception {
        Phone.start();
        // Setting 2 is set directly to an index with no strings file. After the restart it reads 0
        // again, and the menu is in English.
        Globals.setSetting(2, 7);
        Phone.restart();
        assertEquals(0, Globals.getSetting(2));
        assertEquals("Continue", entries()[0]);
    }
}
