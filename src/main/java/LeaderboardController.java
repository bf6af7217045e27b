/*
 * Keeps a top-five score table per level and, when online play is on, an account and a server
 * leaderboard exchanged by HTTP POST. The offline flag picks the mode once: offline keeps names
 * with scores in the "ml" record and uses screen states 42 to 46, while online keeps play totals
 * and an account token and uses states -4 to 8 with a background worker thread. Callers and input
 * handlers only write state[REQUESTED_STATE] or set exitRequested, and updateGame applies those on
 * the frame path. Once a state sets EXIT_SCREEN, processPending switches the display away. The
 * worker chains login or create, report and leaderboard requests, and it reads replies under the
 * same lock on this controller that updateGame holds while building a screen. init must run before
 * any other method.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * All fields except offline are static, so every instance shares one set of screens, scores and
 * texts, and the last init call sets them.
 */
public final class LeaderboardController implements GameScreen, Runnable {

    // local-only mode: scores are kept on the device and never sent to the server
    private boolean offline = !Globals.onlineEnabled;

    /**
     * Collaborators stored by init and used by the screen builders, the input handlers and the
     * worker thread.
     */
    private static GameDisplay screen;
    private static CommandManager menu;
    private static GameMIDlet midlet;

    /**
     * Commands the current screen added to the menu; each screen builder removes them before
     * adding its own, so menus don't pile up.
     */
    private static Command[] commands;
    /**
     * Set by OK or the select key and consumed by the next updateGame, which advances from the
     * state then on screen.
     */
    private static boolean exitRequested;

    // server actions, also indices into actionNames
    private static final int ACTION_NONE    = 0;
    /**
     * run() loops while state[ACTION] is not ACTION_NONE, and each successful reply sets the next
     * action; for example LOGIN is followed by REPORT, then BOARD, then NONE.
     */
    private static final int ACTION_CREATE  = 1;
    private static final int ACTION_LOGIN   = 2;
    private static final int ACTION_REPORT  = 3;
    private static final int ACTION_BOARD   = 4;
    private static final int ACTION_VALIDATE = 5;
    private static final int ACTION_PHONE   = 6;

    // indices into state[]
    private static final int LEVEL_COUNT = 0;
    /**
     * Number of score columns per level, one less than the length of a levelTable row because
     * column 0 of that row holds the level title id.
     */
    private static final int COLUMN_COUNT = 1;
    /**
     * Sent with every report; a successful login sets it to 1, each successful report adds one,
     * and forgetting or replacing the account resets it to 0.
     */
    private static final int REPORT_COUNT = 6;
    /**
     * GAMES_PLAYED and TOTAL_SCORE grow through submitScore(-1, ...) and are cleared only after
     * the server accepts a report, so unsent play is kept across runs.
     */
    private static final int GAMES_PLAYED = 7;
    private static final int TOTAL_SCORE = 8;
    /**
     * Slots 2 to 5 have no constant; the leaderboard reply writes them directly, and slots 4 and 5
     * appear in the account summary.
     */
    private static final int ACTION = 9;
    /**
     * First int of every reply, 0 meaning success; on an exception the value from the last reply
     * that got this far is what is checked for 100 or 200.
     */
    private static final int RESPONSE_CODE = 12;
    /**
     * Index of the level or table on screen; online, the values LEVEL_COUNT and LEVEL_COUNT + 1
     * select the two extra entries of the server list.
     */
    private static final int SELECTED_LEVEL = 13;
    /**
     * String id of the active prompt; advanceState also uses it to decide which texts slot
     * receives the entered text and what comes next.
     */
    private static final int INPUT_PROMPT = 14;
    /**
     * State that the confirmation screen 8 moves to when OK is chosen.
     */
    private static final int NEXT_STATE = 15;
    /**
     * Second argument to screen.setMode when leaving; init sets it to 4 and onResume resets it to
     * 4 before reopening the menu.
     */
    private static final int DISPLAY_MODE = 16;
    // state shown when going back
    private static final int BACK_STATE = 17;
    // state currently on screen
    private static final int SHOWN_STATE = 18;
    // state to show next, 0 = nothing pending
    private static final int REQUESTED_STATE = 19;
    // screen to switch to when leaving, 0 = stay
    private static final int EXIT_SCREEN = 20;
    // range of tables requested with the leaderboard
    private static final int FIRST_TABLE = 21;
    /**
     * FIRST_TABLE and LAST_TABLE are sent in the leaderboard request; initData sets them to 0 and
     * LEVEL_COUNT - 1, which covers every level.
     */
    private static final int LAST_TABLE = 22;

    // index into texts[]: message body for the next screen
    private static final int OUTPUT_TEXT = 11;

    // level names and column title ids (from midlet)
    private static int[][] levelTable;
    // local scores [level][rank][column]
    private static int[][][] scores;
    /**
     * Counters, indices and state numbers addressed through the constants above; init allocates 23
     * slots, all starting at 0.
     */
    private static int[] state;
    /**
     * Slot use as the code shows it: 0 the text shown under server tables, 1 the player name, 2
     * and 4 entered texts sent with create and login, 3 the account token (empty when there is
     * none), 5 to 7 device and locale values, 10 the last server error, 11 the body of the next
     * message screen, 12 and 13 fixed values sent with requests.
     */
    private static String[] texts;
    /**
     * The running request thread, or null when idle; Cancel sets it to null together with the
     * cancelled flag, and the thread itself then runs to its end.
     */
    private static Thread worker;
    /**
     * When true, confirmation screen 8 offers only OK, so the user can't go back from a
     * just-created account.
     */
    private static boolean accountCreated;

    // true while the local scores are shown, false once the server leaderboard was fetched
    private static boolean summaryView = true;
    // set when the user cancels a running request
    private static boolean cancelled;

    /**
     * Online, a pending state is applied only while this is true; showState clears it, and input
     * handlers, onResume and the end of run set it again.
     */
    private static boolean repaintNeeded = true;

    // server leaderboard cells [table][row][column]
    private static String[][][] tableRows;
    // per table: [0]=rows, [1]=columns, [2] and [3]=values shown below the table
    private static int[][] rowCounts;
    // player names per local score [level][rank]
    private static String[][] names = null;
    /**
     * Offline buffer for the score being submitted, sized to the column count (at least one) by
     * loadOrInit; insertScore copies it rather than keeping it.
     */
    private static int[] currentEntry;
    // 1-based rank of the last submitted score
    private static int rank;
    // set when the rank line should be shown above the table
    private static boolean rankShown;

    // URL method names, indexed by ACTION_*
    private static final String[] actionNames = {"", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber"};
    /**
     * Built once when the class loads; run appends the action name, so the URL for ACTION_REPORT
     * ends in "services/hybrid/reportStats".
     */
    private static final String baseUrl = new StringBuffer().append(Globals.serverUrl).append("services/hybrid/").toString();

    /**
     * Allocates fresh state and texts arrays, so earlier screen state is lost, then loads or seeds
     * the local table offline, or sets up the online defaults and loads the stored record.
     */
    public final void init(GameMIDlet m, GameDisplay d, CommandManager cm) {
        midlet = m;
        screen = d;
        menu = cm;
        state = new int[23];
        texts = new String[15];
        // EXIT_SCREEN 0 means stay; a nonzero value is picked up by processPending.
        state[DISPLAY_MODE] = 4;
        state[EXIT_SCREEN] = 0;
        if (offline) {
            loadOrInit();
            return;
        }
        initData();
    }

    /**
     * Returns the 1-based rank of the score in the level's top five, or 6 when it doesn't get in.
     * The offline path copies nums into currentEntry, so nums must not be longer than the column
     * count.
     */
    public final int submitScore(int level, int[] nums, String strs) {
        if (offline) {
            rankShown = true;
            // Offline, rank starts at 6 and insertScore lowers it by one for every row the new
            // score passes.
            rank = 6;

            for (int i = 0; i < nums.length; i++) {
                currentEntry[i] = nums[i];
            }

            state[SELECTED_LEVEL] = level;
            // The score must beat fifth place strictly on column 0 to enter the table; otherwise
            // rank stays 6 and the level table is still shown through state 44.
            if (currentEntry[0] > scores[level][4][0]) {
                insertScore(currentEntry, "GAMECO");
                state[REQUESTED_STATE] = 44;
            } else {
                state[REQUESTED_STATE] = 44;
            }

            return rank;
        }
        // level -1 only adds to the totals
        if (level == -1) {
            // Only adds to the totals sent with the next report; the return value 1 carries no
            // rank.
            state[TOTAL_SCORE] += nums[0];
            state[GAMES_PLAYED]++;
            saveState();
            return 1;
        }
        // Takes the first row whose column 0 is lower, strictly, so a tie stays below the older
        // entry. With column 0 values 90, 80, 70, 0, 0 and a new 75, i is 2, the rows shift down
        // and 3 is returned.
        for (int i = 0; i < 5; i++) {
            if (nums[0] > scores[level][i][0]) {
                for (int col = 0; col < state[COLUMN_COUNT]; col++) {
                    // Copies from the bottom up so each row is moved before it is overwritten; the
                    // old fifth row ends up in row 5, past the five rows shown.
                    for (int shift = 5; shift > i; shift--) {
                        scores[level][shift][col] = scores[level][shift - 1][col];
                    }

                    scores[level][i][col] = nums[col];
                }

                saveState();
                state[SELECTED_LEVEL] = level;
                return i + 1;
            }
        }
        // No row was beaten, so the tables are unchanged and nothing is saved.
        return 6;
    }

    /**
     * Pending screen changes are applied here, on the frame path, rather than at the moment they
     * are requested.
     */
    public final void updateGame(int x, int y) {
        // Offline, the pending state is applied first, so an OK received in the same frame
        // advances from the screen just shown.
        if (offline) {
            if (state[REQUESTED_STATE] != 0) {
                showLocalState();
                state[REQUESTED_STATE] = 0;
            }
            if (exitRequested) {
                advanceLocalState();
                exitRequested = false;
                return;
            }
            screen.updateGame(x, y);
            return;
        }
        // The lock is the one run holds while reading a reply, so a screen is never built from
        // half-updated state or texts.
        if (state[REQUESTED_STATE] != 0 && repaintNeeded) {
            synchronized (this) {
                showState();
                state[REQUESTED_STATE] = 0;
            }
        }

        // Returns after advancing without forwarding the frame to the display; the newly requested
        // state is then applied on the next call.
        if (exitRequested) {
            advanceState();
            exitRequested = false;
            return;
        }
        screen.updateGame(x, y);
    }

    /**
     * Runs once EXIT_SCREEN has been set by showing state 1 or 2; online it also drops the server
     * tables and texts and removes this screen's commands before switching, so the next screen
     * starts with a clean menu.
     */
    public final void processPending() {
        if (offline) {
            if (state[EXIT_SCREEN] != 0) {
                screen.setMode(2, state[DISPLAY_MODE]);
                screen.show(state[EXIT_SCREEN]);
                state[EXIT_SCREEN] = 0;
                return;
            }
        } else if (state[EXIT_SCREEN] != 0) {
            tableRows = null;
            texts[10] = null;
            texts[0] = null;
            if (commands != null) {
                for (int i = 0; i < commands.length; i++) {
                    menu.removeCommand(commands[i]);
                }
            }

            commands = null;
            screen.setMode(2, state[DISPLAY_MODE]);
            screen.show(state[EXIT_SCREEN]);
            state[EXIT_SCREEN] = 0;
            System.gc();
        }
    }

    public final void paintScreen(Graphics g, boolean onTop) {
        // All drawing goes through Dialog, which the screen builders filled; onTop is ignored.
        Dialog.paint(g);
    }

    public final void onCommand(Command c) {
        if (offline) {
            // Offline, Back and Cancel both return to BACK_STATE, except on the name entry screen
            // 46, where the display gets the command instead.
            switch (c.getCommandType()) {
                case Command.BACK:
                case Command.CANCEL:
                    if (state[SHOWN_STATE] == 46) {
                        screen.onCommand(c);
                        return;
                    }
                    state[REQUESTED_STATE] = state[BACK_STATE];
                    return;

                case Command.OK:
                    exitRequested = true;
                    return;

                default:
                    return;
            }
        }
        switch (c.getCommandType()) {
            // Back also resets SELECTED_LEVEL, so the table list reopens at its first entry.
            case Command.BACK :
                state[SELECTED_LEVEL] = 0;
                state[REQUESTED_STATE] = state[BACK_STATE];
                break;
            case Command.CANCEL :
                // States -4 and -5 are text entry, where Cancel is passed to the display; anywhere
                // else it abandons the screen and any running request.
                if (state[SHOWN_STATE] != -4 && state[SHOWN_STATE] != -5) {
                    // cancel a running request so its result is ignored
                    if (worker != null) {
                        cancelled = true;
                        worker = null;
                    }
                    // Cancel moves to the back state at once, without waiting for the thread; run
                    // checks cancelled under the lock and then skips the reply.
                    state[REQUESTED_STATE] = state[BACK_STATE];
                    break;
                }
                screen.onCommand(c);
                break;
            case Command.OK :
                exitRequested = true;
                break;
            default :
                break;
        }

        // Set after any online command so that a state requested here is applied on the next
        // frame.
        repaintNeeded = true;
    }

    public final void onResume() {
        if (offline) {
            // Global setting 11 equal to 1 reopens this screen at its first list, 45 offline or -1
            // online, and is reset to 0 so this happens only once; offline, with the setting at 0,
            // nothing changes.
            if (Globals.getSetting(11) == 1) {
                rankShown = false;
                state[REQUESTED_STATE] = 45;
                Globals.setSetting(11, 0);
                return;
            }
        } else {
            if (Globals.getSetting(11) == 1) {
                state[DISPLAY_MODE] = 4;
                state[REQUESTED_STATE] = -1;
                Globals.setSetting(11, 0);
            } else if (texts[3].equals("")) {
                accountCreated = false;
                texts[OUTPUT_TEXT] = ResourceStore.getString(152);
                state[REQUESTED_STATE] = 8;
                state[NEXT_STATE] = -2;
            } else {
                state[ACTION] = ACTION_REPORT;
                startWorker();
            }
            repaintNeeded = true;
        }
    }

    public final void handleKeyPressed(int keyCode, int gameAction) {
        if (offline) {
            // Key 5 or FIRE goes on only on the level list; everywhere else, the name entry
            // included, the display gets the key.
            if ((keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) || state[SHOWN_STATE] == 46) {
                screen.handleKeyPressed(keyCode, gameAction);
                return;
            }
            // Offline, the select key acts only on the level list 45; on the other states it is
            // swallowed here.
            if (state[SHOWN_STATE] == 45) {
                exitRequested = true;
                return;
            }
        } else {
            // key 5 / FIRE selects, except while text is being entered
            if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && state[SHOWN_STATE] != -4 && state[SHOWN_STATE] != -5) {
                exitRequested = true;
                return;
            }
            // Every other key, and the select key during text entry, goes to the display, which
            // moves the list selection or edits the text.
            screen.handleKeyPressed(keyCode, gameAction);
        }
    }

    public final void handleKeyReleased(int keyCode, int gameAction) {
    }

    // level -1 returns the total score
    public final int[] getRow(int level, int row) {
        // Returns the stored row itself rather than a copy, so a caller writing into it changes
        // the table; row must be from 0 to 5.
        if (level == -1) {
            return new int[]{state[TOTAL_SCORE]};
        }
        return scores[level][row];
    }

    private void startWorker() {
        // Starts a new thread for each request chain; run resets cancelled and the error text when
        // it begins.
        worker = new Thread(this);
        worker.start();
    }

    // serializes the best local score of every level as JSON
    private String buildScoreJson() {
        // Sends only row 0 of every level. With one level, two columns and a best row of 120 and
        // 7, it builds
        // {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[120]},{"T-0-C-1":[7]}]}}.
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (int t = 0; t < state[LEVEL_COUNT]; t++) {
            if (t > 0) sb.append(",");
            sb.append("\"T-").append(t).append("\":{\"key\":\"T-").append(t).append("-C-0\",\"order\":\"d\",\"table\":[");
            for (int c = 0; c < state[COLUMN_COUNT]; c++) {
                if (c > 0) sb.append(",");
                sb.append("{\"T-").append(t).append("-C-").append(c).append("\":[").append(scores[t][0][c]).append("]}");
            }
            sb.append("]}");
        }
        sb.append("}");
        return sb.toString();
    }

    public final void run() {
        HttpConnection hc = null;
        DataInputStream his = null;
        // Cleared so that a failure with no server message shows an empty detail; showState turns
        // the null into "".
        texts[10] = null;
        cancelled = false;
        // State 3 is the wait screen, which offers only Cancel; commands stay disabled until the
        // loop ends.
        state[REQUESTED_STATE] = 3;
        menu.setCommandsEnabled(false);
        // each action may chain into the next one
        while (state[ACTION] != ACTION_NONE) {
            try {
                // A new connection for each action in the chain, closed at the end of the pass.
                hc = (HttpConnection) Connector.open(new StringBuffer().append(baseUrl).append(actionNames[state[ACTION]]).toString());
                hc.setRequestMethod("POST");
                hc.setRequestProperty("Content-Type", "application/octet-stream");
                hc.setRequestProperty("Accept-Language", ResourceStore.getString(173));
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bs);
                // Every request body starts with these three strings; the action-specific fields
                // follow in the order the server reads them.
                dos.writeUTF(texts[12]);
                dos.writeUTF(texts[6]);
                dos.writeUTF(midlet.getAppProperty("MIDlet-Version"));
                switch (state[ACTION]) {
                    case ACTION_CREATE :
                    case ACTION_VALIDATE :
                        // The two entered texts are sent with locale and device values for account
                        // creation.
                        dos.writeUTF(texts[1]);
                        dos.writeUTF(texts[2]);
                        dos.writeUTF(ResourceStore.getString(173));
                        dos.writeUTF(texts[7]);
                        dos.writeUTF(texts[5]);
                        dos.writeUTF(texts[13]);
                        break;
                    case ACTION_LOGIN :
                        dos.writeUTF(texts[1]);
                        dos.writeUTF(texts[4]);
                        dos.writeUTF(texts[5]);
                        break;
                    case ACTION_REPORT :
                        // A report carries the token, the report counter, the unsent totals and
                        // the best local score of each level as JSON.
                        dos.writeUTF(texts[3]);
                        dos.writeInt(state[REPORT_COUNT]);
                        dos.writeInt(state[GAMES_PLAYED]);
                        dos.writeInt(state[TOTAL_SCORE]);
                        dos.writeUTF(buildScoreJson());
                        break;
                    case ACTION_BOARD :
                        dos.writeUTF(texts[3]);
                        // A leaderboard request carries the token, the fixed ints 5 and 1, then
                        // the first and last table wanted.
                        dos.writeInt(5);
                        dos.writeInt(1);
                        dos.writeInt(state[FIRST_TABLE]);
                        dos.writeInt(state[LAST_TABLE]);
                        break;
                    default :
                        break;
                }

                try {
                    dos.close();
                } catch (IOException ex) {
                }
                // The body is built in memory first so Content-Length is known; HTTP request
                // properties have to be set before the output stream is opened.
                hc.setRequestProperty("Content-Length", String.valueOf(bs.toByteArray().length));
                DataOutputStream hos = hc.openDataOutputStream();
                hos.write(bs.toByteArray());
                try {
                    bs.close();
                } catch (IOException ex) {
                }
                try {
                    hos.close();
                } catch (IOException ex) {
                }

                // Opening the input stream completes the request and waits for the reply headers.
                his = hc.openDataInputStream();
                // The reply is read under the same lock that updateGame takes for showState, so
                // the state and texts never change while a screen is being built from them.
                synchronized (this) {
                    // A cancelled request leaves its reply unread, so nothing the user has moved
                    // on from changes.
                    if (!cancelled) {
                        state[RESPONSE_CODE] = his.readInt();
                        if (state[RESPONSE_CODE] == 0) {
                            switch (state[ACTION]) {
                                case ACTION_CREATE :
                                    // Creation ends the chain: the record is saved and
                                    // confirmation screen 8 names the account and leads to the
                                    // main menu (-1), with no login done here.
                                    saveState();
                                    accountCreated = true;
                                    state[NEXT_STATE] = -1;
                                    state[REQUESTED_STATE] = 8;
                                    texts[OUTPUT_TEXT] = ResourceStore.getFormattedString(150, new String[]{texts[1]});
                                    state[ACTION] = ACTION_NONE;
                                    break;
                                case ACTION_LOGIN :
                                case ACTION_VALIDATE :
                                case ACTION_PHONE :
                                    // Login-type replies carry the account token; the counter
                                    // restarts at 1 and the chain goes on to report the local
                                    // data.
                                    state[REPORT_COUNT] = 1;
                                    texts[3] = his.readUTF();
                                    saveState();
                                    state[ACTION] = ACTION_REPORT;
                                    break;
                                case ACTION_REPORT :
                                    // The totals just sent are cleared only after success, so a
                                    // failed report sends them again next time.
                                    state[GAMES_PLAYED] = 0;
                                    state[TOTAL_SCORE] = 0;
                                    state[REPORT_COUNT]++;
                                    saveState();
                                    state[ACTION] = ACTION_BOARD;
                                    break;
                                case ACTION_BOARD :
                                    // Reply layout: a text for under the tables, four ints into
                                    // slots 5, 4, 2 and 3, then tables, each one preceded by a
                                    // true flag and ended by false.
                                    texts[0] = his.readUTF();
                                    state[5] = his.readInt();
                                    state[4] = his.readInt();
                                    state[2] = his.readInt();
                                    state[3] = his.readInt();
                                    int entryIdx = 0;
                                    // LEVEL_COUNT + 1 tables of 6 rows, each with COLUMN_COUNT + 2
                                    // cells, because the first two cells of a row are printed
                                    // before the score cells.
                                    tableRows = new String[state[LEVEL_COUNT] + 1][6][state[COLUMN_COUNT] + 2];
                                    while (his.readBoolean()) {
                                        int rowCount = his.readInt();
                                        int columnCount = his.readInt();
                                        // A reply that doesn't fit these arrays throws, which goes
                                        // to the error screen. With 3 levels and 2 columns, at
                                        // most 4 tables of 6 rows and 4 cells are accepted.
                                        if (entryIdx >= tableRows.length || rowCount < 0 || rowCount > tableRows[entryIdx].length || columnCount < 0 || columnCount > tableRows[entryIdx][0].length) {
                                            throw new IOException();
                                        }
                                        rowCounts[entryIdx][0] = rowCount;
                                        rowCounts[entryIdx][1] = columnCount;
                                        // Slot 3 is read before slot 2; buildDetailText passes
                                        // slot 2 and then slot 3 to string 159.
                                        rowCounts[entryIdx][3] = his.readInt();
                                        rowCounts[entryIdx][2] = his.readInt();
                                        for (int r = 0; r < rowCounts[entryIdx][0]; r++) {
                                            for (int c = 0; c < rowCounts[entryIdx][1]; c++) {
                                                tableRows[entryIdx][r][c] = his.readUTF();
                                            }
                                        }

                                        entryIdx++;
                                    }
                                    saveState();
                                    // From now on the table list shows the server tables plus two
                                    // extra entries, until the main menu picks the local view
                                    // again.
                                    summaryView = false;
                                    state[REQUESTED_STATE] = -3;
                                    state[ACTION] = ACTION_NONE;
                                    break;
                                default :
                                    state[ACTION] = ACTION_NONE;
                                    break;
                            }

                        } else {
                            // server error: show its message
                            texts[10] = his.readUTF();
                            // State 7 puts a fixed line before texts[OUTPUT_TEXT]; the message is
                            // also kept in texts[10], which the exception path reuses.
                            state[REQUESTED_STATE] = 7;
                            texts[OUTPUT_TEXT] = texts[10];
                            state[ACTION] = ACTION_NONE;
                        }
                    } else {
                        // Ends the loop without touching the screen, since Cancel has already
                        // requested the back state.
                        state[ACTION] = ACTION_NONE;
                    }
                }
            } catch (Exception ex) {
                // Reached on any failure: network errors, a reply cut short, or the size check
                // above.
                synchronized (this) {
                    // codes 100 and 200 drop the stored account
                    if (!cancelled && (state[RESPONSE_CODE] == 100 || state[RESPONSE_CODE] == 200)) {
                        texts[3] = "";
                        texts[4] = "";
                        saveState();
                    }
                    // The error screen shows texts[10], which is the server message if one was
                    // read and null otherwise.
                    state[REQUESTED_STATE] = 7;
                    texts[OUTPUT_TEXT] = texts[10];
                }
                // Any failure ends the chain; later actions are not tried.
                state[ACTION] = ACTION_NONE;
            }

            try {
                // his or hc may still be null when the failure came earlier; the exception from
                // close is swallowed.
                his.close();
            } catch (Exception ex) {
            }
            his = null;
            try {
                hc.close();
            } catch (Exception ex) {
            }
            hc = null;
        }

        // Runs after every chain, successful, failed or cancelled, giving the menu back its
        // commands.
        menu.setCommandsEnabled(true);
        repaintNeeded = true;
        Dialog.setView(0);
        // Cleared so the thread no longer counts as running once the chain has ended.
        worker = null;
        System.gc();
    }

    private void initData() {
        // Empty strings rather than null, because later code calls equals on texts[3] and appends
        // texts[0] and texts[1].
        texts[0] = "";
        texts[OUTPUT_TEXT] = "";
        texts[3] = "";
        texts[1] = "";
        texts[12] = "72";
        texts[13] = "yes";
        texts[5] = String.valueOf(Globals.clientInfo);
        texts[6] = String.valueOf(Globals.deviceInfo);
        // Locale value built from strings 173 and 174 joined by "-", sent with account creation.
        texts[7] = new StringBuffer().append(ResourceStore.getString(173)).append("-").append(ResourceStore.getString(174)).toString();
        levelTable = midlet.getLevelTable();
        state[LEVEL_COUNT] = levelTable.length;
        // Each levelTable row holds a title id in column 0 followed by one id per score column, so
        // a row of three ids gives two columns; the table must have at least one row.
        state[COLUMN_COUNT] = levelTable[0].length - 1;
        // Six rows per level: five shown and one spare that receives the row pushed out by
        // submitScore.
        scores = new int[state[LEVEL_COUNT]][6][state[COLUMN_COUNT]];
        rowCounts = new int[state[LEVEL_COUNT] + 1][4];
        state[FIRST_TABLE] = 0;
        state[LAST_TABLE] = state[LEVEL_COUNT] - 1;
        // Overwrites these defaults with the stored record if there is one; if the read fails,
        // what was read so far stays and the rest keeps its defaults.
        loadState();
    }

    private void showState() {
        // Builds the screen for REQUESTED_STATE, installs its commands and sets BACK_STATE, the
        // state Back and Cancel return to.
        if (commands != null) {
            for (int k = 0; k < commands.length; k++) {
                menu.removeCommand(commands[k]);
            }
        }

        commands = null;
        int titleKey = 0;
        switch (state[REQUESTED_STATE]) {
            case -4 :
                // text entry: user name, password or phone number
                Dialog.open(null, ResourceStore.getString(state[INPUT_PROMPT]), 0, 0, 0, -1, -1, null);
                commands = new Command[]{new Command(ResourceStore.getString(5), Command.OK, 1), new Command(ResourceStore.getString(7), Command.BACK, 1)};
                // Prompts 146 and 147 start with the stored name in input mode 0; prompt 169
                // starts with string 168 followed by Globals.inputDefault; any other prompt starts
                // empty. The flow is 146 then 148 then login, or 147 then 169 then create.
                if (state[INPUT_PROMPT] != 146 && state[INPUT_PROMPT] != 147) {
                    if (state[INPUT_PROMPT] == 169) {
                        Globals.setInputText(0, new StringBuffer().append(ResourceStore.getString(168)).append(Globals.inputDefault == null ? "" : Globals.inputDefault).toString());
                        screen.setupScreen(3, 1, commands);
                    } else {
                        Globals.setInputText(0, "");
                        screen.setupScreen(3, 1, commands);
                    }
                } else {
                    Globals.setInputText(0, texts[1]);
                    screen.setupScreen(3, 0, commands);
                }
                state[BACK_STATE] = -1;
                break;
            case -3 : {
                // table list; the server tables are listed once fetched
                int count = summaryView ? state[LEVEL_COUNT] : state[LEVEL_COUNT] + 2;
                commands = new Command[]{new Command(ResourceStore.getString(4), Command.OK, 1), new Command(ResourceStore.getString(7), Command.BACK, 1)};
                Dialog.openList(count, null, ResourceStore.getString(135), 0, 0, 0, -1, -1, Globals.listIcon);
                for (int li = 0; li < state[LEVEL_COUNT]; li++) {
                    Dialog.setItem(li, null, ResourceStore.getString(levelTable[li][0]), 0);
                }
                if (!summaryView) {
                    Dialog.setItem(state[LEVEL_COUNT], null, ResourceStore.getString(162), 0);
                    Dialog.setItem(state[LEVEL_COUNT] + 1, null, ResourceStore.getString(163), 0);
                }
                screen.setupScreen(0, count, commands);
                // Restores the last chosen table, so returning from a table keeps the list
                // position.
                Globals.selectedIndex = state[SELECTED_LEVEL];
                state[BACK_STATE] = -1;
                break;
            }
            case -2 :
                commands = new Command[] {
                    new Command(ResourceStore.getString(4), Command.OK, 1),
                    new Command(ResourceStore.getString(7), Command.BACK, 1)};
                // Two-item choice: advanceState sends item 1 to prompt 146, on the login path, and
                // item 0 to prompt 147, on the create path.
                Dialog.openList(2, null, ResourceStore.getString(135), 0, 0, 0, -1, -1, null);
                Dialog.setItem(0, null, ResourceStore.getString(153), 0);
                Dialog.setItem(1, null, ResourceStore.getString(154), 0);
                screen.setupScreen(0, 2, commands);
                Globals.selectedIndex = 0;
                state[BACK_STATE] = -1;
                break;
            case -1 : {
                // main menu; the delete entry only exists with an account
                int itemCount = !texts[3].equals("") ? 4 : 3;
                commands = new Command[]{new Command(ResourceStore.getString(4), Command.OK, 1), new Command(ResourceStore.getString(7), Command.BACK, 1)};
                Dialog.openList(itemCount, null, ResourceStore.getString(135), 0, 0, 0, -1, -1, Globals.listIcon);
                Dialog.setItem(0, null, ResourceStore.getString(136), 0);
                Dialog.setItem(1, null, ResourceStore.getString(138), 0);
                Dialog.setItem(2, null, new StringBuffer().append(ResourceStore.getString(141)).append(" (").append(texts[1]).append(")").toString(), 0);
                Dialog.setItem(itemCount - 1, null, ResourceStore.getString(139), 0);
                screen.setupScreen(0, itemCount, commands);
                Globals.selectedIndex = 0;
                // Back from the main menu is state 2, which makes processPending leave this
                // screen.
                state[BACK_STATE] = 2;
                break;
            }
            case 1 :
                // States 1 and 2 build nothing; they only set the screen processPending switches
                // to.
                state[EXIT_SCREEN] = 1;
                break;
            case 2 :
                state[EXIT_SCREEN] = 2;
                break;
            case 3 :
                titleKey = 142;
                texts[OUTPUT_TEXT] = ResourceStore.getString(143);
                state[BACK_STATE] = -1;
                commands = new Command[]{new Command(ResourceStore.getString(8), Command.CANCEL, 1)};
                break;
            case 4 :
                titleKey = currentTitleKey();
                texts[OUTPUT_TEXT] = buildDetailText();
                // With a single level and only local scores there is nothing to step to, so only
                // Back is offered.
                if (state[LEVEL_COUNT] <= 1 && summaryView) {
                    commands = new Command[]{new Command(ResourceStore.getString(7), Command.BACK, 1)};
                    state[BACK_STATE] = -1;
                    break;
                }
                commands = new Command[]{new Command(ResourceStore.getString(164), Command.OK, 1), new Command(ResourceStore.getString(7), Command.BACK, 1)};
                // Back from a table returns to the table list; OK steps to the next table in
                // advanceState.
                state[BACK_STATE] = -3;
                break;
            case 5 :
                titleKey = 160;
                state[BACK_STATE] = -1;
                texts[OUTPUT_TEXT] = ResourceStore.getString(161);
                commands = new Command[]{new Command(ResourceStore.getString(5), Command.OK, 1), new Command(ResourceStore.getString(7), Command.BACK, 1)};
                break;
            case 6 :
                titleKey = 139;
                texts[OUTPUT_TEXT] = ResourceStore.getFormattedString(140, new String[]{ResourceStore.getString(0)});
                commands = new Command[]{new Command(ResourceStore.getString(7), Command.BACK, 1)};
                state[BACK_STATE] = -1;
                break;
            case 7 :
                titleKey = 144;
                // The exception path may copy a null texts[10] here, so null becomes empty before
                // it is appended.
                if (texts[OUTPUT_TEXT] == null) {
                    texts[OUTPUT_TEXT] = "";
                }

                texts[OUTPUT_TEXT] = new StringBuffer().append(ResourceStore.getString(145)).append("\\n\\n").append(texts[OUTPUT_TEXT]).toString();
                state[BACK_STATE] = -1;
                commands = new Command[]{new Command(ResourceStore.getString(7), Command.BACK, 1)};
                break;
            case 8 :
                titleKey = 151;
                state[BACK_STATE] = 2;
                // After creation only OK is offered, and it leads to NEXT_STATE, the main menu.
                if (accountCreated) {
                    commands = new Command[]{new Command(ResourceStore.getString(5), Command.OK, 1)};
                    break;
                }
                commands = new Command[]{new Command(ResourceStore.getString(5), Command.OK, 1), new Command(ResourceStore.getString(7), Command.BACK, 1)};
                break;
            default :
                break;
        }
        // negative states are lists or text entry, the others are message screens
        if (state[REQUESTED_STATE] < 0) {
            // Lists and text entry were already set up above; message screens are opened next from
            // titleKey and the output text, and state 2 opens nothing because processPending is
            // about to leave.
            Dialog.setView(0);
        } else if (state[REQUESTED_STATE] != 2) {
            screen.setupScreen(1, 1, commands);
            Dialog.open(null, ResourceStore.getString(titleKey), 0, 0, 0, -1, -1, null);
            Dialog.setText(texts[OUTPUT_TEXT]);
        }
        // Cleared after use so the next message screen doesn't show stale text.
        texts[OUTPUT_TEXT] = "";
        state[SHOWN_STATE] = state[REQUESTED_STATE];
        repaintNeeded = false;
    }

    private void advanceState() {
        // Acts on the state currently on screen, using the list selection the display has
        // recorded.
        int selected = Globals.selectedIndex;
        switch (state[SHOWN_STATE]) {
            case -4 :
                switch (state[INPUT_PROMPT]) {
                    case 146 :
                        // Each prompt stores its text and either asks for the next one or starts
                        // the worker; the requested state -4 with a new prompt id rebuilds the
                        // text entry.
                        texts[1] = Globals.getInputText(0);
                        state[REQUESTED_STATE] = -4;
                        state[INPUT_PROMPT] = 148;
                        break;
                    case 147 :
                        texts[1] = Globals.getInputText(0);
                        state[REQUESTED_STATE] = -4;
                        state[INPUT_PROMPT] = 169;
                        break;
                    case 148 :
                        texts[4] = Globals.getInputText(0);
                        state[ACTION] = ACTION_LOGIN;
                        startWorker();
                        break;
                    case 169 :
                        texts[2] = Globals.getInputText(0);
                        state[ACTION] = ACTION_CREATE;
                        startWorker();
                        break;
                    default :
                        break;
                }
                break;
            case -3 :
                // The list index is also the table index, including the two extra server entries.
                state[REQUESTED_STATE] = 4;
                state[SELECTED_LEVEL] = selected;
                break;
            case -2 :
                if (selected == 1) {
                    state[REQUESTED_STATE] = 8;
                    texts[OUTPUT_TEXT] = ResourceStore.getString(158);
                    state[NEXT_STATE] = -4;
                    state[INPUT_PROMPT] = 146;
                    break;
                }
                // The create path first forgets any stored account and saves that, then shows
                // confirmation 8, which leads to prompt 147.
                state[REPORT_COUNT] = 0;
                texts[2] = texts[3] = texts[4] = "";
                saveState();
                state[REQUESTED_STATE] = 8;
                texts[OUTPUT_TEXT] = ResourceStore.getString(170);
                state[NEXT_STATE] = -4;
                state[INPUT_PROMPT] = 147;
                break;
            case -1 :
                if (selected == 0) {
                    // Choosing to view scores always returns to the local view; with a single
                    // level the list is skipped.
                    summaryView = true;
                    if (state[LEVEL_COUNT] > 1) {
                        state[REQUESTED_STATE] = -3;
                        break;
                    }
                    state[REQUESTED_STATE] = 4;
                    break;
                }
                if (selected == 1) {
                    // Without a token the user is sent to the account choice instead of starting a
                    // report.
                    if (texts[3].equals("")) {
                        accountCreated = false;
                        texts[OUTPUT_TEXT] = ResourceStore.getString(152);
                        state[REQUESTED_STATE] = 8;
                        state[NEXT_STATE] = -2;
                        break;
                    }
                    state[ACTION] = ACTION_REPORT;
                    startWorker();
                    break;
                }
                if (selected == 2 && !texts[3].equals("")) {
                    state[REQUESTED_STATE] = 5;
                    break;
                }
                // Reached by the last item, index 3 with an account or index 2 without one, which
                // shows information screen 6.
                state[REQUESTED_STATE] = 6;
                break;
            case 4 :
                // step to the next table and wrap around
                state[SELECTED_LEVEL]++;
                // && binds tighter than ||. With 3 levels, the local view wraps from 2 back to 0,
                // and the server view wraps after index 4.
                if (state[SELECTED_LEVEL] >= state[LEVEL_COUNT] && summaryView || state[SELECTED_LEVEL] >= state[LEVEL_COUNT] + 2) {
                    state[SELECTED_LEVEL] = 0;
                }

                state[REQUESTED_STATE] = 4;
                break;
            case 5 :
                // forget the account
                state[REPORT_COUNT] = 0;
                texts[3] = texts[4] = "";
                saveState();
                state[REQUESTED_STATE] = -1;
                break;
            case 8 :
                // Screen 8 is a pass-through confirmation; its successor was chosen when it was
                // requested.
                state[REQUESTED_STATE] = state[NEXT_STATE];
                break;
            default :
                break;
        }

        repaintNeeded = true;
    }

    // title string id for the selected table
    private int currentTitleKey() {
        // Levels use their own title id; the two extra server entries use the fixed ids 162 and
        // 163.
        if (state[SELECTED_LEVEL] < state[LEVEL_COUNT]) {
            return levelTable[state[SELECTED_LEVEL]][0];
        }
        if (state[SELECTED_LEVEL] == state[LEVEL_COUNT]) {
            return 162;
        }
        return 163;
    }

    // body text for the selected table
    private String buildDetailText() {
        // Four layouts: local top five, a server table for one level, the extra server table at
        // index LEVEL_COUNT, and the account summary for LEVEL_COUNT + 1.
        StringBuffer sb = new StringBuffer("");
        if (summaryView) {
            // Always five rows, so empty slots show whatever formatValue makes of 0.
            for (int i = 0; i < 5; i++) {
                sb.append(i + 1);
                sb.append(". ");
                for (int c = 0; c < state[COLUMN_COUNT]; c++) {
                    sb.append(" ");
                    sb.append(midlet.formatValue(state[SELECTED_LEVEL], c, scores[state[SELECTED_LEVEL]][i][c]));
                    sb.append(" ");
                }

                sb.append("\\n");
            }
            // A column legend is added only when there is more than one column, since a single
            // column needs no titles.
            if (state[COLUMN_COUNT] > 1) {
                sb.append("\\n");
                sb.append(ResourceStore.getString(165));
                sb.append("\\n");
                for (int k = 1; k <= state[COLUMN_COUNT]; k++) {
                    sb.append("  ");
                    sb.append(ResourceStore.getString(levelTable[state[SELECTED_LEVEL]][k]));
                }
            }

            sb.append("\\n\\n");
            sb.append(ResourceStore.getString(155));
            sb.append(": ");
            sb.append(state[TOTAL_SCORE]);
        } else if (state[SELECTED_LEVEL] < state[LEVEL_COUNT]) {
            // Rows and cells come from rowCounts for this table, so a table the reply didn't fill
            // shows no rows.
            for (int i = 0; i < rowCounts[state[SELECTED_LEVEL]][0]; i++) {
                sb.append(tableRows[state[SELECTED_LEVEL]][i][0]);
                sb.append(". ");
                sb.append(tableRows[state[SELECTED_LEVEL]][i][1]);
                sb.append(": ");
                for (int c = 2; c < rowCounts[state[SELECTED_LEVEL]][1]; c++) {
                    // numeric cells are formatted, anything else is shown as sent
                    try {
                        sb.append(midlet.formatValue(state[SELECTED_LEVEL], c, Integer.parseInt(tableRows[state[SELECTED_LEVEL]][i][c])));
                    } catch (NumberFormatException ex) {
                        sb.append(tableRows[state[SELECTED_LEVEL]][i][c]);
                    }
                }

                sb.append("\\n");
            }
            if (state[COLUMN_COUNT] > 1) {
                sb.append(ResourceStore.getString(165));
                sb.append("\\n");
                for (int k = 1; k <= state[COLUMN_COUNT]; k++) {
                    sb.append("  ");
                    sb.append(ResourceStore.getString(levelTable[state[SELECTED_LEVEL]][k]));
                }
            }

            sb.append("\\n\\n");
            // String 159 is formatted with the two values the reply sent after the table sizes.
            sb.append(ResourceStore.getFormattedString(159, new String[]{String.valueOf(rowCounts[state[SELECTED_LEVEL]][2]), String.valueOf(rowCounts[state[SELECTED_LEVEL]][3])}));
            sb.append("\\n\\n");
            sb.append(texts[0]);
        } else if (state[SELECTED_LEVEL] == state[LEVEL_COUNT]) {
            // Laid out like a level table but without the column legend, since it has no
            // levelTable row.
            for (int i = 0; i < rowCounts[state[SELECTED_LEVEL]][0]; i++) {
                sb.append(tableRows[state[SELECTED_LEVEL]][i][0]);
                sb.append(". ");
                sb.append(tableRows[state[SELECTED_LEVEL]][i][1]);
                sb.append(": ");
                for (int j = 2; j < rowCounts[state[SELECTED_LEVEL]][1]; j++) {
                    try {
                        sb.append(midlet.formatValue(state[SELECTED_LEVEL], j, Integer.parseInt(tableRows[state[SELECTED_LEVEL]][i][j])));
                    } catch (NumberFormatException ex) {
                        sb.append(tableRows[state[SELECTED_LEVEL]][i][j]);
                    }
                }

                sb.append("\\n");
            }

            sb.append("\\n");
            sb.append(ResourceStore.getFormattedString(159, new String[]{String.valueOf(rowCounts[state[LEVEL_COUNT]][2]), String.valueOf(rowCounts[state[LEVEL_COUNT]][3])}));
            sb.append("\\n\\n");
            sb.append(texts[0]);
        } else {
            // account summary
            sb.append(ResourceStore.getString(166));
            sb.append(": ");
            sb.append(texts[1]);
            sb.append("\\n\\n");
            sb.append(ResourceStore.getString(0));
            sb.append(" ");
            sb.append(ResourceStore.getString(156));
            sb.append(": ");
            // Slots 5 and 4 were filled by the last leaderboard reply and stay 0 until one
            // arrives.
            sb.append(state[5]);
            sb.append("\\n");
            sb.append(ResourceStore.getString(157));
            sb.append(": ");
            sb.append(state[4]);
            sb.append("\\n\\n");
            sb.append(texts[0]);
        }

        return sb.toString();
    }

    private void loadOrInit() {
        // Offline setup: sizes names and scores from levelTable, then loads the "ml" record if it
        // exists or seeds and saves a default one.
        levelTable = midlet.getLevelTable();
        names = new String[levelTable.length][6];
        // A level row with only a title id would give zero columns, so one is forced, letting rows
        // still hold a score.
        int nCols = levelTable[0].length - 1;
        // keep at least one column
        if (nCols == 0) {
            nCols = 1;
        }
        currentEntry = new int[nCols];
        scores = new int[levelTable.length][6][nCols];
        try {
            DataInputStream dis;
            // Only probes whether the record exists; loadState opens it again to read it.
            if ((dis = Globals.openInput("ml")) != null) {
                dis.close();
                Globals.closeStore();
                loadState();
            } else {
                // first run: fill the tables with empty entries
                Globals.closeStore();
                // The seeded table gives every slot the default name and 0 scores, so any positive
                // first submission enters it.
                texts[1] = "GAMECO";
                for (int s = 0; s < scores.length; s++) {
                    for (int j = 0; j < scores[s].length; j++) {
                        names[s][j] = "GAMECO";
                        for (int k = 0; k < scores[s][j].length; k++) {
                            scores[s][j][k] = 0;
                        }
                    }
                }

                // Any exception here is swallowed, leaving the in-memory defaults in place
                // unsaved.
                saveState();
            }
        } catch (Exception ex) {
        }
    }

    private void showLocalState() {
        // Offline counterpart of showState; it handles the level list 45, name entry 46, level
        // table 42 and the table after a submission 44.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                menu.removeCommand(commands[i]);
            }
            commands = null;
        }
        if (state[REQUESTED_STATE] == 45) {
            if (levelTable.length != 1) {
                int tc = levelTable.length;
                Dialog.openList(tc, null, ResourceStore.getString(188), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < tc; i++) {
                    Dialog.setItem(i, null, ResourceStore.getString(levelTable[i][0]), 0);
                }

                state[BACK_STATE] = 2;
                commands = new Command[]{new Command(ResourceStore.getString(4), Command.OK, 1), new Command(ResourceStore.getString(7), Command.BACK, 1)};
                screen.setupScreen(0, tc, commands);
            } else {
                // a single level needs no list
                state[SELECTED_LEVEL] = 0;
                // A single level skips the list and recurses once to build table 42 for level 0.
                state[REQUESTED_STATE] = 42;
                showLocalState();
            }
        } else if (state[REQUESTED_STATE] == 46) {
            Dialog.open(null, ResourceStore.getString(190), 0, 0, 0, -1, -1, null);
            Globals.setInputText(0, texts[1]);
            commands = new Command[]{new Command(ResourceStore.getString(5), Command.OK, 1)};
            // Name entry starts with the last name used and offers only OK; Back and Cancel go to
            // the display.
            screen.setupScreen(3, 0, commands);
        } else if (state[REQUESTED_STATE] == 42) {
            state[BACK_STATE] = 2;
            Dialog.open(null, ResourceStore.getString(levelTable[state[SELECTED_LEVEL]][0]), 0, 0, 0, -1, -1,  "");
            Dialog.setText(buildRankText());
            commands = new Command[]{new Command(ResourceStore.getString(7), Command.BACK, 1)};
            screen.setupScreen(1, 1, commands);
        } else if (state[REQUESTED_STATE] == 44) {
            // After a submission, Back leaves the screen rather than returning to the level list.
            state[BACK_STATE] = 2;
            Dialog.open(null, ResourceStore.getString(levelTable[state[SELECTED_LEVEL]][0]), 0, 0, 0, -1, -1,  "");
            Dialog.setText(buildRankText());
            commands = new Command[]{new Command(ResourceStore.getString(7), Command.BACK, 1)};
            screen.setupScreen(1, 1, commands);
        }
        // from a level table, go back to the level list if there is one
        if (state[REQUESTED_STATE] == 42) {
            // Overrides the back state set above, so Back from a level table returns to the level
            // list when there is one.
            if (levelTable.length != 1) {
                state[BACK_STATE] = 45;
            } else {
                state[BACK_STATE] = 2;
            }
        }

        // As in showState, states 2 and 1 only set the screen processPending switches to.
        if (state[REQUESTED_STATE] == 2) {
            state[EXIT_SCREEN] = 2;
        }

        if (state[REQUESTED_STATE] == 1) {
            state[EXIT_SCREEN] = 1;
        }

        // Recorded even for states this method builds nothing for, so input handling follows the
        // requested state.
        state[SHOWN_STATE] = state[REQUESTED_STATE];
    }

    private void advanceLocalState() {
        // 45 opens the chosen level's table; 46 stores the entered name and inserts currentEntry
        // under it.
        int selected = Globals.selectedIndex;
        switch (state[SHOWN_STATE]) {
            case 45 :
                state[SELECTED_LEVEL] = selected;
                state[REQUESTED_STATE] = 42;
                return;
            case 46 :
                // name entered: store the score under it
                state[REQUESTED_STATE] = 44;
                texts[1] = Globals.getInputText(0);
                insertScore(currentEntry, texts[1]);
                break;
            default :
                break;
        }
    }

    /**
     * The rank line appears only on the first build after a submission, since rankShown is cleared
     * at the end. Rank 3 gives string 183 with "3"; rank 6 gives string 184 with "5".
     */
    private String buildRankText() {
        StringBuffer sb = new StringBuffer();
        if (rank <= 5 && rankShown) {
            sb.append(ResourceStore.getFormattedString(183, new String[]{String.valueOf(rank)})).append("\\n");
        } else if (rankShown) {
            sb.append(ResourceStore.getFormattedString(184, new String[]{"5"})).append("\\n");
        }

        // column titles
        if (levelTable[state[SELECTED_LEVEL]].length > 2) {
            sb.append("  ");
            for (int k = 1; k < levelTable[state[SELECTED_LEVEL]].length; k++) {
                sb.append(ResourceStore.getString(levelTable[state[SELECTED_LEVEL]][k])).append("  ");
            }

            sb.append("\\n");
        }

        for (int i = 0; i < 5; i++) {
            sb.append(i + 1).append(".");
            for (int c = 0; c < scores[state[SELECTED_LEVEL]][i].length; c++) {
                sb.append("  ").append(midlet.formatValue(state[SELECTED_LEVEL], c, scores[state[SELECTED_LEVEL]][i][c]));
            }

            // No line break after the fifth row, so the text ends on the last score.
            if (i < 4) {
                sb.append("\\n");
            }
        }

        rankShown = false;
        return sb.toString();
    }

    // inserts the score into the sorted table of the selected level, moving lower rows down
    private void insertScore(int[] values, String nm) {
        // The stored row is a copy, so later writes to currentEntry don't change the table.
        int[] copy = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i];
        }

        boolean inserted = false;
        // Walks up from the fifth row, moving each lower row down. With column 0 values 50, 40,
        // 30, 20, 10 and a new 35, rows 4, 3 and 2 move down, rank drops from 6 to 3, and 35 goes
        // into row 2.
        for (int i = 4; i >= 0; i--) {
            if (values[0] > scores[state[SELECTED_LEVEL]][i][0] && !inserted) {
                scores[state[SELECTED_LEVEL]][i + 1] = scores[state[SELECTED_LEVEL]][i];
                names[state[SELECTED_LEVEL]][i + 1] = names[state[SELECTED_LEVEL]][i];
                rank--;
                // Beating row 0 as well puts the new entry on top, and rank ends at 1.
                if (i == 0) {
                    scores[state[SELECTED_LEVEL]][i] = copy;
                    names[state[SELECTED_LEVEL]][i] = nm;
                    inserted = true;
                }
            }

            // The first row that is at least as high as the new value receives it just below
            // itself; inserted stops any later moves.
            if (values[0] <= scores[state[SELECTED_LEVEL]][i][0] && !inserted) {
                scores[state[SELECTED_LEVEL]][i + 1] = copy;
                names[state[SELECTED_LEVEL]][i + 1] = nm;
                inserted = true;
            }
        }

        saveState();
    }

    private void loadState() {
        // Layout must match saveState field for field. If the store can't be opened or the data
        // runs short, the exception is swallowed and fields not yet read keep their values.
        try {
            DataInputStream dis = Globals.openInput("ml");
            if (offline) {
                texts[1] = dis.readUTF();
                for (int i = 0; i < levelTable.length; i++) {
                    // Offline records hold five rows per level, each a name followed by its column
                    // values.
                    for (int j = 0; j < 5; j++) {
                        names[i][j] = dis.readUTF();
                        for (int k = 0; k < scores[i][j].length; k++) {
                            scores[i][j][k] = dis.readInt();
                        }
                    }
                }
            } else {
                state[REPORT_COUNT] = dis.readInt();
                state[GAMES_PLAYED] = dis.readInt();
                state[TOTAL_SCORE] = dis.readInt();
                texts[1] = dis.readUTF();
                texts[3] = dis.readUTF();
                for (int i = 0; i < state[LEVEL_COUNT]; i++) {
                    // Online records hold all six rows of every level, the spare row included,
                    // unlike the five-row offline layout.
                    for (int j = 0; j < scores[0].length; j++) {
                        for (int k = 0; k < state[COLUMN_COUNT]; k++) {
                            scores[i][j][k] = dis.readInt();
                        }
                    }
                }

            }
            dis.close();
            Globals.closeStore();
        } catch (Exception ex) {
        }
    }

    private void saveState() {
        try {
            // Rewrites the whole record each time; the same "ml" name is used in both modes, with
            // a different layout for each.
            DataOutputStream dos = Globals.openOutput("ml");
            if (offline) {
                dos.writeUTF(texts[1]);
                for (int i = 0; i < levelTable.length; i++) {
                    for (int j = 0; j < 5; j++) {
                        dos.writeUTF(names[i][j]);
                        for (int k = 0; k < scores[i][j].length; k++) {
                            dos.writeInt(scores[i][j][k]);
                        }
                    }
                }
            } else {
                dos.writeInt(state[REPORT_COUNT]);
                dos.writeInt(state[GAMES_PLAYED]);
                dos.writeInt(state[TOTAL_SCORE]);
                dos.writeUTF(texts[1]);
                dos.writeUTF(texts[3]);
                for (int i = 0; i < state[LEVEL_COUNT]; i++) {
                    for (int j = 0; j < scores[0].length; j++) {
                        for (int k = 0; k < state[COLUMN_COUNT]; k++) {
                            dos.writeInt(scores[i][j][k]);
                        }
                    }
                }
            }
            dos.close();
            // Write failures are swallowed, so a failed save leaves the previous record and is not
            // reported to the user.
            Globals.closeStore();
        } catch (Exception ex) {
        }
    }
}
