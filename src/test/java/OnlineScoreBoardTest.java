/*
 * Runs the score board's online paths from end to end. A ScoreServer on one fixed local port
 * answers the game's HTTP requests, while the tests press keys to create accounts, log in, browse
 * the tables, report a round's result, forget the account and reach the error screens. Before the
 * class a settings file is written where the game finds it, and after the class it is deleted.
 * Each test gets a fresh server in serve. stop closes that server, or the fake HttpServer when
 * fakeReply has taken the port, and clears fake so the next test begins with the real server. The
 * helpers chain: board, accountChoice, create, logIn and loggedIn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The score board online, against the score server's stand-in started here. The settings
 * resource p is replaced, for this class's JVM, by one that turns the board online and points it
 * at the stand-in's port.
 */
public class OnlineScoreBoardTest {

    /**
     * The file lies under target/test-classes, the test class path, so the game's resource lookup
     * finds it in place of the build's p.
     */
    static final File SETTINGS = new File("target/test-classes/p");
    /**
     * The port is fixed once in online() and reused by every test's server and by the fake, so the
     * URL written into the settings stays valid.
     */
    static int port;
    static ScoreServer server;
    /**
     * fake is non-null only from fakeReply until the next stop.
     */
    static HttpServer fake;

    @BeforeClass
    public static void online() throws Exception {
        // Port 0 lets the system pick a free port. The probe is started and stopped only to learn
        // that number.
        ScoreServer probe = new ScoreServer(0);
        port = probe.port();
        probe.start();
        probe.stop();
        // The settings are one-byte keys, each followed by a value written with DataOutputStream.
        // The URL carries the port just learned.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(bytes);
        p.writeByte(1);
        p.writeUTF("http://localhost:" + port + "/");
        p.writeByte(3);
        p.writeBoolean(true);
        p.writeByte(5);
        p.writeUTF("44");
        p.writeByte(6);
        p.writeBoolean(true);
        // The file is closed before any test starts the game, so it is complete when read.
        try (FileOutputStream out = new FileOutputStream(SETTINGS)) {
            out.write(bytes.toByteArray());
        }
    }

    @AfterClass
    public static void offline() {
        SETTINGS.delete();
    }

    @Before
    public void serve() throws Exception {
        server = new ScoreServer(port);
        server.start();
    }

    @After
    public void stop() {
        // Only one of server and fake holds the port at a time, because fakeReply stops the server
        // before binding.
        if (fake == null) {
            server.stop();
        } else {
            fake.stop(0);
            fake = null;
        }
    }

    static Object title() throws Exception {
        return Phone.field(Dialog.class, "title");
    }

    static String text() throws Exception {
        // The lines are joined with single spaces, so a message over several lines compares as one
        // string.
        return String.join(" ", (String[]) Phone.field(Dialog.class, "lines"));
    }

    static String[] items() throws Exception {
        return (String[]) Phone.field(Dialog.class, "items");
    }

    static void waitForTitle(int id) throws Exception {
        try {
            // The title is compared with resource id in the current language.
            Phone.waitFor("screen " + id, () -> ResourceStore.getString(id).equals(title()));
        } catch (AssertionError e) {
            // On timeout the error is rethrown with the title and text actually shown, to tell
            // which screen the game stopped on.
            throw new AssertionError(e.getMessage() + ", showing " + title() + ": " + text());
        }
    }

    /** The board's menu, from High scores on the main menu. */
    static Glass board() throws Exception {
        Glass glass = Phone.start();
        Phone.choose(4);
        waitForTitle(135);
        return glass;
    }

    /** Highlights a list entry and takes it with the left soft key. */
    static void select(int entry) throws Exception {
        // The loop moves down until the highlight reaches the entry, then the left soft key takes
        // it.
        Phone.waitFor("the list", () -> items() != null);
        while (Globals.selectedIndex != entry) {
            Phone.press("DOWN");
        }
        Phone.press("SOFT1");
    }

    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // Each character is pressed as the button of that name. Text fields take letters by
            // repeated presses, as "22" types B and "262" types A, M, A for the name AMA.
            Phone.press("" + c);
        }
    }

    /** Online tables with no account: the prompt, then create (0) or log in (1). */
    static void accountChoice(int entry) throws Exception {
        // Entry 1 of the board's menu is Online tables. With no account stored, screen 151 shows
        // resource 152 as its prompt.
        select(1);
        waitForTitle(151);
        assertEquals(ResourceStore.getString(152), text());
        Phone.press("SOFT1");
        // The two-entry list whose first entry is resource 153 is the create-or-log-in choice.
        Phone.waitFor("the account list", () -> items() != null && items().length == 2 && ResourceStore.getString(153).equals(items()[0]));
        select(entry);
        waitForTitle(151);
        Phone.press("SOFT1");
    }

    /**
     * Creates an account from the board's menu: the name on letter keys after the one the board
     * offers, then the phone number.
     */
    static void create(String nameKeys, String phoneKeys) throws Exception {
        accountChoice(0);
        waitForTitle(147);
        type(nameKeys);
        Phone.press("SOFT1");
        waitForTitle(169);
        // The number field starts with +44, and the underscore follows the typed text, as in "B_"
        // below.
        assertEquals("+44_", text());
        type(phoneKeys);
        Phone.press("SOFT1");
    }

    /** Logs in from the board's menu with the name the board remembers and the password. */
    static void logIn(String password) throws Exception {
        accountChoice(1);
        waitForTitle(146);
        Phone.press("SOFT1");
        waitForTitle(148);
        type(password);
        Phone.press("SOFT1");
        // A successful login returns to title 135 with the three table entries in place of the
        // board's menu.
        waitForTitle(135);
        Phone.waitFor("the tables", () -> items().length == 3);
    }

    /** The board's table list after creating the account AMA and logging in with its password. */
    static Glass loggedIn() throws Exception {
        Glass glass = board();
        create("262", "5");
        waitForTitle(151);
        Phone.press("SOFT1");
        // The password is read from the server's own account record for AMA and typed key by key.
        logIn(server.accounts.get("AMA").password);
        return glass;
    }

    @Test
    public void theBoardOffersLocalTablesOnlineTablesAndAbout() throws Exception {
        Glass glass = board();
        // With no account the board offers three entries.
        assertArrayEquals(new String[] {"Local tables", "Online tables", "About"}, items());
        select(2);
        waitForTitle(139);
        // The About text is resource 140 with "Glass" filled in.
        assertEquals(ResourceStore.getFormattedString(140, new String[] {"Glass"}), text());
        Phone.press("SOFT2");
        waitForTitle(135);
        select(0);
        waitForTitle(3);
        // The local table comes from the emptied record stores, so its first row is all zeros.
        assertTrue(text(), text().startsWith("1.  0  0"));
        Phone.press("SOFT2");
        waitForTitle(135);
        Phone.press("SOFT2");
        Phone.waitFor("the main menu", () -> glass.current == glass.menu);
    }

    @Test
    public void createAnAccountThenANameThatIsTaken() throws Exception {
        board();
        create("262", "77009");
        waitForTitle(151);
        // The confirmation names the account, and the server stored the typed digits after the +44
        // prefix.
        assertEquals(ResourceStore.getFormattedString(150, new String[] {"AMA"}), text());
        assertEquals("+4477009", server.accounts.get("AMA").phone);
        Phone.press("SOFT1");
        Phone.waitFor("the board's menu", () -> items() != null && items().length == 3);
        // The same name again (the board offers the last one): the server's answer.
        create("", "1");
        waitForTitle(144);
        assertEquals(ResourceStore.getString(145) + "  The name AMA is taken.", text());
    }

    @Test
    public void theRightSoftKeyClearsTypedLettersThenGoesBack() throws Exception {
        board();
        accountChoice(0);
        waitForTitle(147);
        type("22");
        assertEquals("B_", text());
        // The first right soft key clears the typed letters; the second, on an empty field, goes
        // back to the board's menu.
        Phone.press("SOFT2");
        assertEquals("_", text());
        Phone.press("SOFT2");
        waitForTitle(135);
    }

    @Test
    public void logInThenTheTablesOneAfterTheOther() throws Exception {
        loggedIn();
        assertArrayEquals(new String[] {"Best results", "Totals", "My account"}, items());
        // Each left soft key moves to the next view, 3, 162 and 163, and after the account view
        // the first table comes back.
        select(0);
        waitForTitle(3);
        assertTrue(text(), text().startsWith("1. AMA: 0, 0"));
        Phone.press("SOFT1");
        waitForTitle(162);
        assertTrue(text(), text().startsWith("1. AMA: 0"));
        Phone.press("SOFT1");
        waitForTitle(163);
        assertTrue(text(), text().startsWith("User: AMA  Glass rank: 1 Players: 1"));
        Phone.press("SOFT1");
        waitForTitle(3);
    }

    @Test
    public void roundsReportTheirResultsAndOnlineTablesNeedNoSecondLogIn() throws Exception {
        Glass glass = loggedIn();
        // Two right soft keys go from the tables through the board's menu to the main menu.
        Phone.press("SOFT2");
        waitForTitle(135);
        Phone.press("SOFT2");
        Phone.waitFor("the main menu", () -> glass.current == glass.menu);
        // A counting round played to its end reports its result into the totals.
        Phone.choose(1);
        // The condition is polled every 50 ms and also presses keys: it takes messages and the
        // slot screen's phase 1 until screen 12 appears, within 90 seconds.
        Phone.waitFor("the end of the counting round", 90, () -> {
            if (glass.messageShown || Phone.screen() == 15 && (Integer) Phone.field(glass, "menuPhase") == 1) {
                Phone.press("SOFT1");
            }
            return Phone.screen() == 12;
        });
        // Row 0 of table -1 holds a result not yet reported. It is positive after the round, and
        // zero once opening the online tables has sent it.
        int[] total = glass.scoreBoard.getRow(-1, 0);
        assertTrue(total[0] > 0);
        Phone.press("SOFT2");
        Phone.waitFor("the main menu", () -> glass.current == glass.menu);
        Phone.choose(4);
        waitForTitle(135);
        select(1);
        // Online tables open straight to the three tables, with no second login.
        Phone.waitFor("the tables", () -> items().length == 3 && ResourceStore.getString(135).equals(title()));
        assertEquals(total[0], server.accounts.get("AMA").total);
        // One reported game, whose total equals the held row.
        assertEquals(1, server.accounts.get("AMA").games);
        assertEquals(0, glass.scoreBoard.getRow(-1, 0)[0]);
    }

    @Test
    public void forgetTheAccountAndTheBoardAsksForOneAgain() throws Exception {
        loggedIn();
        Phone.press("SOFT2");
        // Once an account is stored the board's menu has four entries, the third naming the
        // account.
        Phone.waitFor("the board's menu", () -> items().length == 4);
        assertEquals("Forget account (AMA)", items()[2]);
        select(2);
        waitForTitle(160);
        // Confirming the forget screen 160 drops the account, so the menu shrinks back to three
        // and Online tables asks for an account again.
        Phone.press("SOFT1");
        Phone.waitFor("the board's menu", () -> items().length == 3);
        select(1);
        waitForTitle(151);
        assertEquals(ResourceStore.getString(152), text());
    }

    @Test
    public void aWrongPasswordAStoppedServerAndACancelledRequest() throws Exception {
        board();
        create("262", "5");
        waitForTitle(151);
        Phone.press("SOFT1");
        accountChoice(1);
        waitForTitle(146);
        Phone.press("SOFT1");
        waitForTitle(148);
        // A one-digit password that the server does not accept; its error text follows resource
        // 145.
        type("1");
        Phone.press("SOFT1");
        waitForTitle(144);
        assertEquals(ResourceStore.getString(145) + "  Wrong user name or password.", text());
        // Cancel while the server has not answered: back to the menu, the late reply is dropped.
        Phone.press("SOFT2");
        waitForTitle(135);
        // While this thread holds the server object's lock, the request reaches screen 142 and is
        // cancelled back to the menu. After the block, the sleep leaves time for a late reply, and
        // the title must still be the menu's.
        synchronized (server) {
            create("2222", "5");
            waitForTitle(142);
            Phone.press("SOFT2");
            waitForTitle(135);
        }
        Thread.sleep(500);
        assertEquals(ResourceStore.getString(135), title());
        // With the server gone, the error screen.
        server.stop();
        create("2332", "5");
        waitForTitle(144);
        assertEquals(ResourceStore.getString(145), text().trim());
    }

    /** Replaces the stand-in by one that gives the same reply to every request. */
    static void fakeReply(byte[] reply) throws Exception {
        // Whichever of the server and the fake holds the port is stopped first, so the new
        // HttpServer can bind it.
        if (fake == null) {
            server.stop();
        } else {
            fake.stop(0);
        }
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        fake.createContext("/", exchange -> {
            // The request body is read to its end before the reply is sent.
            while (exchange.getRequestBody().read() >= 0) {
                // the request is read to its end and not looked at
            }
            // The reply has a fixed length and the same bytes every time.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        fake.start();
    }

    @Test
    public void aTableThatDoesNotFitShowsTheErrorAndCutRepliesDropTheAccountFor100And200() throws Exception {
        loggedIn();
        Phone.press("SOFT2");
        waitForTitle(135);
        // A table of seven rows does not fit the six the board keeps.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The reply starts with code 0 and an empty text, then four zero ints, a true flag, a row
        // count of 7 and a 3.
        d.writeInt(0);
        d.writeUTF("");
        for (int i = 0; i < 4; i++) {
            d.writeInt(0);
        }
        d.writeBoolean(true);
        d.writeInt(7);
        d.writeInt(3);
        fakeReply(bytes.toByteArray());
        select(1);
        waitForTitle(144);
        Phone.press("SOFT2");
        waitForTitle(135);
        // Codes cut short after the code: 300 keeps the account, 100 and 200 drop it.
        int[] codes = {300, 100};
        // The expected menu sizes after the error: 4 when the account is kept (300), 3 when it is
        // dropped (100).
        int[] entries = {4, 3};
        for (int i = 0; i < 2; i++) {
            // The code as a big-endian int with nothing after it: 300 becomes 0, 0, 1, 44 and 100
            // becomes 0, 0, 0, 100.
            fakeReply(new byte[] {0, 0, (byte) (codes[i] >> 8), (byte) codes[i]});
            select(1);
            waitForTitle(144);
            Phone.press("SOFT2");
            // count is copied into an effectively final local so the lambda can use it.
            int count = entries[i];
            Phone.waitFor("the board's menu", () -> items() != null && items().length == count);
        }
    }
}
