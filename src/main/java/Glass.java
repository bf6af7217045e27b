/*
 * Runs a screen-based game on a MIDP canvas: a splash, two intro messages, a slot carousel, three
 * timed mini-games in the order held by screenSequence, a round result, a stage gauge and two
 * closing screens. A screen change is requested through pendingScreen. updateGame then calls
 * leaveScreen and setScreen, which park the game on loading screen 14 with targetScreen set.
 * advanceScreen loads that screen's assets through updateScreenAssets and, once they are loaded,
 * switches currentScreen and opens the screen's first message. Key presses are mapped to direction
 * codes, queued in lastKey and keyLog, and consumed by processInput on the next update; while a
 * message opened by showMessage is up, keys and commands go to handleAction, which dismisses it
 * and picks the next screen. Slot progress and the tutorial flag persist in record store "s" and
 * the best score in record store "a".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * currentScreen codes: 2 and 3 are intro message screens, 14 is loading, 15 the slot carousel, 10
 * to 12 the mini-games, 17 the round result, 18 the stage gauge, 19 and 20 the loss and win
 * messages, 21 and 22 the closing screens, and 200 an empty exit state that paints nothing.
 */
public class Glass extends GameMIDlet implements GameScreen {

    static final int[][] levelTable = {{3, 121, 122}};

    // --- Splash ---
    private int splashState = -1, splashTimer = -1;
    /**
     * Set by every key press in handleKeyPressed so that updateSplash can end the splash before
     * its 2000 ms deadline.
     */
    private boolean inputReceived = false;
    private Image logoImage = null, titleImage = null;
    /**
     * Set by updateSplash; paintSplash draws nothing while it is false.
     */
    private boolean drawPending = false;
    /**
     * Menu request that processPending carries out and then resets to 0: 1 and 2 show menus and 3
     * shows the summary; while it is nonzero, screen 21 neither counts nor paints.
     */
    private int nextScreen = 0;

    /**
     * Back and OK commands on the command bar; updateCommands and showMessage remove the old
     * instance before adding a new one, so at most one of each is registered.
     */
    private Command menuCommand = null, confirmCommand = null;
    private Image menuBackground = null;

    private boolean soundOn = true;
    /**
     * pendingScreen is a requested change (0 means none); targetScreen is the screen whose assets
     * are loading while currentScreen is 14.
     */
    private int currentScreen, pendingScreen, targetScreen;
    /**
     * Set when a press or release changes lastKey; updateGame calls processInput only while it is
     * set.
     */
    private boolean hasKeyAction;
    /**
     * lastKey is the mapped code to act on (12 means none), keyCode the last released mapped code,
     * and keyCount the number of presses logged in keyLog.
     */
    private int lastKey, keyCode, keyCount;
    /**
     * awaitingKey is true once processInput has consumed the previous key, and a press is logged
     * only then; inputPending marks a release that clearInput still has to settle.
     */
    private boolean awaitingKey, inputPending;
    /**
     * Held keys in press order, up to 128 entries; handleKeyReleased compacts it when a key is let
     * go.
     */
    private byte[] keyLog;
    /**
     * 256 entries per full turn, scaled so a quarter turn reads about 65536; sine and cosine index
     * it.
     */
    private int[] sineTable;
    private Random random;

    /**
     * One object per mini-game; setScreen points activeScreen at one of them for screens 10 to 12,
     * and leaveScreen clears it again.
     */
    public CountScreen pointsScreen;
    private TimeScreen distanceScreen;
    private RewardScreen rewardScreen;
    private Meter activeScreen;
    /**
     * Accumulates update ticks; screens 10 to 12 and 15 step only once it exceeds 30 ms, and the
     * mini-game step size is capped at 200 ms.
     */
    private int frameTimer;
    /**
     * Screens 10 to 12 and 15 paint only while this is set; screens 10 to 12 clear it after
     * painting.
     */
    private boolean needsRedraw;
    /**
     * Wall-clock time of the previous mini-game step; setScreen and onResume reset it so the first
     * dt after a change or a pause stays small.
     */
    private long lastFrameTime;
    /**
     * Order in which finishRound runs the mini-games; sequenceIndex is the position in it, and
     * screen 17 follows the last one.
     */
    private int[] screenSequence;
    private int sequenceIndex;

    /**
     * Fourteen particle slots, each int[4]: [0] holds x in 8-bit fixed point, [1] holds y, and [2]
     * packs speeds and remaining time; unused slots are null.
     */
    private int[][] particles;
    /**
     * True while a Dialog message is open; mini-game steps and most screen timers pause while it
     * is set.
     */
    public boolean messageShown;
    /**
     * Last percentage passed to updateProgress, drawn by paintLoadingBar.
     */
    private static int progressPercent;

    /**
     * Makes updateProgress return false, so a running updateScreenAssets gives up at its next
     * checkpoint; onResume clears it.
     */
    public static boolean exitRequested = false;
    /**
     * Thirty rows of six values; tableValue picks the column by unlockedCount.
     */
    private int[][] tableData;
    /**
     * True from newGame until screen 18 returns to the carousel, and false after a save loads; it
     * selects the tutorial messages.
     */
    public boolean freshGame;

    /**
     * Carousel sprite indices: currentSlot is the slot at the centre, and nextSlot is the slot
     * being scrolled away from during a slide.
     */
    private static int currentSlot = 0, nextSlot = 1;
    Sprite centerSprite, gaugeSprite, markerSprite;
    /**
     * Vertical centre line for the slot figure, set to half the screen height on entering screens
     * 15 and 17.
     */
    public int baselineY;
    /**
     * 48 sprite slots; 0 to 5 hold the carousel figures (0 also holds the mini-game figure), 42
     * the stage badge, 43 the closing animation, 46 the side panel and 32 the menu header.
     */
    public Sprite[] sprites;
    private Sprite selectorSprite;
    /**
     * Shared images: 0 to 2 gauge frame, bar and knob; 3, 5 and 6 track cells; 8 to 13 backdrop
     * layers; 14 and 15 the carousel arrows.
     */
    public static Image[] images;
    /**
     * Frames 0 to 9 are digits, 10 is '%' and 11 is '/', as drawNumber uses them.
     */
    public static Sprite digitSprite;
    /**
     * Backdrop parallax offset; paintBackdrop shifts it right by 7, 5 or 3 bits per layer.
     */
    public int scrollOffset;
    /**
     * Despite its name, this is the distance slid so far in a carousel move, in 1/8 pixels; the
     * sign gives the direction and 0 means at rest.
     */
    private int scrollVelocity;
    /**
     * Resource ids of the slot figures, indexed by the values in slotOrder.
     */
    public int[] spriteIds = {-2147483552, -2147483548, -2147483544, -2147483540, -2147483536, -2147483532, -1, -1, -1};
    /**
     * Number of slots won; slots below unlockedCount + 2 can be chosen, it is the column used by
     * tableValue, and screen 18 ends the game at 6.
     */
    public int unlockedCount;
    public int selectedSlot;
    /**
     * 1 once the slot has been won, 0 otherwise.
     */
    private int[] slotFilled;
    /**
     * Outcome tag per slot: 0x10000 plus a win-message number, or 0x20000 plus a loss-message
     * number.
     */
    private int[] slotValues;
    /**
     * Permutation from slot position to figure and info-text index, built by newGame.
     */
    public int[] slotOrder;
    /**
     * Reset to 0 on entering a mini-game; when nonzero, paintGauge draws the charge gauge instead
     * of the score percentage.
     */
    public int gaugeTimer;
    /**
     * Track fill from 0 to 280, with 56 units per cell across five cells.
     */
    public int trackProgress;
    /**
     * Stages reached across the game; the rank and badge thresholds from 6 to 28 are compared
     * against it.
     */
    public int stageCount;
    /**
     * stageCount on entering screen 18, and the value it reaches after all filled cells have
     * dropped.
     */
    public int startStage;
    public int endStage;
    /**
     * Milliseconds spent in the current screen or phase; the screens compare it against their
     * message and animation times.
     */
    private int stateTimer;
    /**
     * Carousel phases: 0 intro message, 1 browsing, 2 slot info open, 3 waiting 2000 ms before
     * launch, 4 tutorial message before launch.
     */
    private int menuPhase;
    /**
     * Screens 17 and 18 need two dismissals: the first sets this to 1, which adds the OK command,
     * and the second acts.
     */
    private int confirmStep;
    /**
     * Low four bits of each raw key code pressed on the carousel, shifted in so the int holds the
     * last eight.
     */
    private int cheatBits;
    /**
     * Incremented for each slot won and kept in store "a"; newGame does not reset it.
     */
    private int bestScore;
    /**
     * Sum of the mini-game scores in the current attempt at a slot.
     */
    private int roundScore;
    private boolean tutorialDone;
    private boolean startedOnce;
    /**
     * One timer per track cell for the drop animation on screen 18: 0 means not started, and above
     * 1500 means done.
     */
    private int[] dropTimers;
    /**
     * gaugeTimer value at which the charge ran out; Integer.MAX_VALUE while the charge is still
     * draining.
     */
    private int overTimeStart;
    public boolean cheatEnabled = false;
    /**
     * Chooses the simpler right-edge gauge and track layouts, a full asset reload on each screen
     * load, and releasing resources in leaveScreen.
     */
    boolean classicMode = true;

    public Glass() {
        // Icon shown on the back command that updateCommands adds.
        menuBackground = ResourceStore.getImage(-2147483646);
    }

    protected final void initGame() {
        // Setting 10 stays at 1 unless loadSettings reads a save back; onResume branches on it.
        Globals.setSetting(10, 1);
        keyLog = new byte[128];
        random = new Random();
        sineTable = new int[256];
        // Fixed-point sine table: first half built by rotation, second half mirrored
        int sin = 0;
        int cos = 32768;
        // Rotation by a step of 804/32768 rad, about 2π/256, so 128 steps cover half a turn;
        // updating cos first and then using the new cos for sin keeps the amplitude from drifting.
        // Entry 64, a quarter turn, comes out near 65536.
        for (int i = 0; i < 128; i++) {
            sineTable[i] = sin << 1;
            cos -= sin * 804 >> 15;
            sin += cos * 804 >> 15;
        }
        // The second half turn is the first half negated, because sin(x + π) = -sin(x).
        for (int i = 128; i < 256; i++) {
            sineTable[i] = -sineTable[i - 128];
        }
        pointsScreen = new CountScreen(this);
        distanceScreen = new TimeScreen(this);
        rewardScreen = new RewardScreen(this);
        // Mini-game order by screen code; sequenceIndex 0 starts with screen 11.
        screenSequence = new int[]{11, 12, 10};
        try {
            // A loading failure is swallowed here, and later sprite creation goes ahead
            // regardless.
            Sprite.loadResources();
        } catch (Exception e) {}
        // Rows stay null until spawnParticles fills them; updateParticles skips null rows.
        particles = new int[14][];

        this.loadTables();
        slotFilled = new int[7];
        slotValues = new int[7];
        slotOrder = new int[7];
        // The slot arrays must be allocated before loadSettings, because it reads as many entries
        // as each array's length.
        this.loadSettings();
        this.loadBest();

        sprites = new Sprite[48];
        startedOnce = false;

        images = new Image[17];
        // Images 12 and 13 are loaded once here; updateScreenAssets does not reload them.
        images[12] = Sprite.loadImage(-1);
        images[13] = Sprite.loadImage(-1);

        // The loading screen paints sprite 32 through paintMenuBackground before any screen assets
        // are loaded.
        sprites[32] = new Sprite(0, -1);
    }

    protected final void quitGame() {
        // Stops any asset load in progress at its next updateProgress check, then asks
        // processPending for menu 2.
        exitRequested = true;
        nextScreen = 2;
        sound.stop();
    }

    private void returnToMenu() {
        sound.stop();
        nextScreen = 2;
    }

    protected final void loadSettings() {
        // Fields are read in the exact order saveSettings writes them: two ints, seven bytes,
        // seven ints, seven bytes, one boolean.
        DataInputStream ds = Globals.openInput("s");
        try {
            unlockedCount = ds.readInt();
            stageCount = ds.readInt();
            for (int i = 0; i < slotFilled.length; i++) {
                slotFilled[i] = ds.readByte();
            }
            for (int i = 0; i < slotValues.length; i++) {
                slotValues[i] = ds.readInt();
            }
            for (int i = 0; i < slotOrder.length; i++) {
                slotOrder[i] = ds.readByte();
            }
            // Reached only when every read succeeds; a failure part-way leaves the earlier fields
            // loaded and setting 10 at 1.
            freshGame = false;
            tutorialDone = ds.readBoolean();
            Globals.closeStore();
            roundScore = 0;
            Globals.setSetting(10, 0);
        } catch (Exception e) {
            Globals.setSetting(10, 1);
        }
    }

    protected final void saveSettings() {
        // The layout must stay in step with loadSettings; an exception ends the write where it
        // happens.
        DataOutputStream dos = Globals.openOutput("s");
        try {
            dos.writeInt(unlockedCount);
            dos.writeInt(stageCount);
            for (int i = 0; i < slotFilled.length; i++) {
                dos.writeByte(slotFilled[i]);
            }
            for (int i = 0; i < slotValues.length; i++) {
                dos.writeInt(slotValues[i]);
            }
            // Save slot order
            for (int i = 0; i < slotOrder.length; i++) {
                dos.writeByte(slotOrder[i]);
            }
            dos.writeBoolean(tutorialDone);
            Globals.closeStore();
        } catch (Exception e) {
        }
    }

    protected final void saveBest() {
        // Store "a" holds only bestScore, so deleteSaves leaves it in place.
        DataOutputStream dos = Globals.openOutput("a");
        try {
            dos.writeInt(bestScore);
            Globals.closeStore();
        } catch (Exception e) {
        }
    }

    protected final void loadBest() {
        // If the read fails, bestScore keeps its previous value.
        DataInputStream ds = Globals.openInput("a");
        try {
            bestScore = ds.readInt();
            Globals.closeStore();
        } catch (Exception e) {
        }
    }

    private void deleteSaves() {
        try {
            // Removes only the progress store "s".
            RecordStore.deleteRecordStore("s");
        } catch (Exception e) {}
    }

    protected final void loadSplashImages() {
        // The logo comes from the resource store, the title image from the sprite loader;
        // stateTimer restarts for the title animation.
        logoImage = ResourceStore.getImage(-2147483645);
        titleImage = Sprite.loadImage(-1);
        stateTimer = 0;
    }

    protected final void releaseSplashImages() {
        logoImage = null;
        titleImage = null;
    }

    protected final boolean updateSplash(int elapsed, int val) {
        // Returns true while the splash should stay. The first call arms a 2000 ms deadline from
        // val, and a key press ends it early.
        boolean shouldSplash = true;
        if (splashState == -1) {
            splashTimer = val + 2000;
            splashState = 0;
            drawPending = true;
        }

        if (splashState == 0) {
            if (splashTimer < val || inputReceived) {
                splashState = -1;
                shouldSplash = false;
                inputReceived = false; // Reset for next screen

                // Setting 3 equal to 0 means sound on, as refreshSoundForScreen also reads it.
                if (Globals.getSetting(3) == 0) {
                    sound.play(-2147483643, 1);
                }
            }
            drawPending = true;
        }
        return shouldSplash;
    }

    protected final void paintSplash(Graphics g) {
        // State 0 draws the logo on white; state 1 draws the title on black and types out string 0
        // beneath it.
        if (drawPending) {
            if (splashState == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (logoImage != null) {
                    g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (splashState == 1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (titleImage != null) {
                    g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }

                String text = ResourceStore.getString(0);
                Font f = g.getFont();

                // Each glyph advances by charWidth - 1, so the width is reduced by one pixel per
                // character for centring.
                int totalWidth = f.stringWidth(text) - text.length();
                int x = (screenWidth >> 1) - (totalWidth >> 1);
                int y = (screenHeight >> 1) + (titleImage.getHeight() >> 1);

                int charsToDraw;

                // Characters appear evenly over 2000 ms; with 10 characters and stateTimer at
                // 1000, five are drawn.
                if (stateTimer < 2000) {
                    charsToDraw = (stateTimer * text.length()) / 2000;
                } else {
                    charsToDraw = text.length();
                }

                for (int i = 0; i < charsToDraw; i++) {
                    // Each character starts fading in half a reveal step after the one before;
                    // with 10 characters that is 100 ms apart, so character 3 at stateTimer 1000
                    // has 700 ms, giving alpha 700 * 255 / 2000 = 89.
                    int charStartTime = stateTimer - (i * ((2000 / text.length()) >> 1));
                    if (charStartTime < 0) charStartTime = 0;

                    int alpha;
                    if (charStartTime < 2000) {
                        alpha = (charStartTime * 255) / 2000;
                    } else {
                        alpha = 255;
                    }

                    g.setColor(alpha, alpha, alpha);
                    g.drawString(String.valueOf(text.charAt(i)), x, y, Graphics.LEFT | Graphics.TOP);
                    x += f.charWidth(text.charAt(i)) - 1;
                }
            }
        }
    }

    // --- Game loop ---
    public final void updateGame(int tick, int state) {
        // The pending change runs before anything else, so the rest of this update already sees
        // loading screen 14, which setScreen switches to.
        if (pendingScreen != 0) {
            leaveScreen();
            setScreen(pendingScreen);
        }
        // A queued key is acted on before the screen logic so that this update's timers see its
        // effect.
        if (hasKeyAction) {
            processInput();
        }

        switch (currentScreen) {
            case 2:
                Dialog.scroll(0);
                break;
            case 3:
                Dialog.scroll(0);
                // The 1000 ms limit both delays message 33 and stops the timer, so the message
                // opens only once.
                if (stateTimer < 1000) {
                    stateTimer += tick;
                    if (stateTimer >= 1000) {
                        showMessage(ResourceStore.getString(33));
                    }
                }
                break;
            case 10:
            case 11:
            case 12:
                // Mini-games step at most about every 30 ms. frameTimer, capped at 200, is passed
                // as the step, and the measured wall-clock gap is passed as dt.
                frameTimer += tick;
                if (frameTimer > 30) {
                    int dt = (int) (System.currentTimeMillis() - lastFrameTime);
                    lastFrameTime = System.currentTimeMillis();
                    if (frameTimer > 200) {
                        frameTimer = 200;
                    }
                    // While a message is open the mini-game does not step, but it is still
                    // repainted.
                    if (!messageShown) {
                        activeScreen.update(frameTimer, dt);
                    }
                    needsRedraw = true;
                    frameTimer = 0;
                }
                break;
            case 14:
                advanceScreen();
                break;
            case 15:
                frameTimer += tick;
                // Phase 0 opens intro message 34 after 1000 ms; phase 3 waits 2000 ms, then shows
                // tutorial message 44 on a fresh game or launches the current mini-game.
                if (menuPhase == 0) {
                    if (stateTimer < 1000) {
                        stateTimer += tick;
                        if (stateTimer >= 1000) {
                            showMessage(ResourceStore.getString(34));
                        }
                    }
                } else if (menuPhase == 3 && stateTimer < 2000) {
                    stateTimer += tick;
                    if (stateTimer >= 2000) {
                        if (freshGame) {
                            menuPhase = 4;
                            showMessage(ResourceStore.getString(44));
                        } else {
                            pendingScreen = screenSequence[sequenceIndex];
                        }
                    }
                }
                if (frameTimer > 30) {
                    // Each step slides tick * 3 units in both the backdrop offset and the slide
                    // distance; with a 128-pixel screen the slide ends once the distance passes
                    // 1024 units, that is 128 pixels.
                    if (scrollVelocity != 0) {
                        int scroll = tick * 3;
                        if (scrollVelocity > 0) {
                            scrollOffset += scroll;
                            scrollVelocity += scroll;
                        } else if (scrollVelocity < 0) {
                            scrollOffset -= scroll;
                            scrollVelocity -= scroll;
                        }
                        if (scrollOffset < 0) {
                            // Adding screenWidth << 9 moves the far layer (offset >> 7) by exactly
                            // four screen widths, so the wrap does not show in the tiling.
                            scrollOffset += screenWidth << 9;
                        }
                        if (Math.abs(scrollVelocity) > (screenWidth << 3)) {
                            // The part that went past one screen width is taken back from the
                            // offset, so every slide moves the backdrop by the same amount.
                            int overflow = Math.abs(scrollVelocity) - (screenWidth << 3);
                            if (scrollVelocity > 0) {
                                scrollOffset -= overflow;
                            } else if (scrollVelocity < 0) {
                                scrollOffset += overflow;
                            }
                            scrollVelocity = 0;
                        }
                        if (inputPending) {
                            clearInput();
                        }
                    }
                    needsRedraw = true;
                    frameTimer = 0;
                }
                break;
            case 17:
                // Both events fire once, on the tick that crosses 3000 ms or 4000 ms, because the
                // checks compare the time before and after adding tick.
                if (!messageShown) {
                    updateParticles(tick);
                    if (stateTimer <= 3000 && (stateTimer + tick) > 3000) {
                        // Reveal by whole filled cells: five cells gives frame 1 and 14 particles,
                        // four cells 7 particles, three cells frame 1 alone, and fewer cells frame
                        // 2.
                        switch (trackProgress / 56) {
                            case 3:
                                sprites[currentSlot].setFrame(1);
                                break;
                            case 4:
                                spawnParticles(7);
                                sprites[currentSlot].setFrame(1);
                                break;
                            case 5:
                                spawnParticles(14);
                                sprites[currentSlot].setFrame(1);
                                break;
                            default:
                                sprites[currentSlot].setFrame(2);
                                break;
                        }
                    }
                    if (stateTimer <= 4000 && (stateTimer + tick) > 4000) {
                        showMessage(ResourceStore.getFormattedString(53, new String[]{String.valueOf(roundScore)}));
                    }
                    stateTimer += tick;
                }
                break;
            case 18:
                if (!messageShown && stateTimer < 3000) {
                    // Index of the last filled cell; that cell drops first, and each earlier cell
                    // starts once the one after it passes 750 ms.
                    int numDrops = endStage - startStage - 1;
                    if (dropTimers[numDrops] <= 1500) {
                        if (dropTimers[numDrops] == 0) {
                            // Starting a drop sets the track to the cells still waiting, counts a
                            // stage and restarts stateTimer; with three cells, trackProgress goes
                            // 112, 56, 0 while stageCount rises by 3.
                            trackProgress = numDrops * 56;
                            stageCount++;
                            stateTimer = 0;
                        }
                        dropTimers[numDrops] += tick;
                    }
                    for (int i = 0; i < numDrops; i++) {
                        if (dropTimers[i + 1] > 750 && dropTimers[i] <= 1500) {
                            if (dropTimers[i] == 0 && trackProgress >= 56) {
                                trackProgress -= 56;
                                stageCount++;
                                stateTimer = 0;
                            }
                            dropTimers[i] += tick;
                        }
                    }
                    // At stages 12, 18, 23 and 28 the badge blinks between two frames every 200 ms
                    // for 1500 ms with a message, but only if the stage was reached on this
                    // screen; otherwise it shows the settled frame.
                    if ((stageCount == 12) && (stateTimer < 1500) && (stageCount > startStage)) {
                        if (stateTimer == 0) {
                            showMessage(ResourceStore.getString(97));
                        }
                        sprites[42].setFrame((stateTimer / 200) % 2);
                    } else if (stageCount >= 12 && sprites[42].frame != 1) {
                        sprites[42].setFrame(1);
                    }
                    if ((stageCount == 18) && (stateTimer < 1500) && (stageCount > startStage)) {
                        if (stateTimer == 0) {
                            showMessage(ResourceStore.getString(98));
                        }
                        sprites[42].setFrame(1 + (stateTimer / 200) % 2);
                    } else if (stageCount >= 18 && sprites[42].frame != 2) {
                        sprites[42].setFrame(2);
                    }
                    if ((stageCount == 23) && (stateTimer < 1500) && (stageCount > startStage)) {
                        if (stateTimer == 0) {
                            showMessage(ResourceStore.getString(99));
                        }
                        sprites[42].setFrame(2 + (stateTimer / 200) % 2);
                    } else if (stageCount >= 23 && sprites[42].frame != 3) {
                        sprites[42].setFrame(3);
                    }
                    if ((stageCount == 28) && (stateTimer < 1500) && (stageCount > startStage)) {
                        if (stateTimer == 0) {
                            showMessage(ResourceStore.getString(100));
                        }
                        sprites[42].setFrame(3 + (stateTimer / 200) % 2);
                    } else if (stageCount >= 28 && sprites[42].frame != 4) {
                        sprites[42].setFrame(4);
                    }
                    stateTimer += tick;
                    // 3000 ms after the last stage is counted, the summary opens with the stage
                    // count and rank text 85 + rank.
                    if (stateTimer >= 3000) {
                        int rank = rankForStage();
                        showMessage(new StringBuffer()
                                .append(ResourceStore.getFormattedString(95, new String[]{String.valueOf(stageCount)}))
                                .append("\\n\\n")
                                .append(ResourceStore.getFormattedString(94,
                                        new String[]{ResourceStore.getString(85 + rank)}))
                                .toString());
                    } else if (stateTimer > 1500) {
                        // While cells remain to drop, the timer is restarted after 1500 ms, so the
                        // summary waits until every drop has finished.
                        if (trackProgress >= 56) {
                            stateTimer = 0;
                        }
                    }
                    markerSprite.update(tick);
                }
                // The gauge keeps animating while a message is open; the markers do not.
                gaugeSprite.update(tick);
                break;
            case 21:
                if (!messageShown && nextScreen == 0) {
                    if (stateTimer < 3000) {
                        stateTimer += tick;
                        if (stateTimer >= 3000) {
                            // Rank text starts at string 79 for rank 4.
                            showMessage(ResourceStore.getString(79 + (rankForStage() - 4)));
                        }
                    }
                }
                break;
            case 22:
                if (!messageShown) {
                    if (!classicMode) sprites[43].update(tick);
                    // Message 83 waits 1000 ms past the closing animation's length.
                    if (stateTimer < 1000 + sprites[43].getDuration()) {
                        stateTimer += tick;
                        if (stateTimer >= 1000 + sprites[43].getDuration()) {
                            showMessage(ResourceStore.getString(83));
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Settles key state after a release once this update is done with it.
        if (inputPending) {
            clearInput();
        }
    }

    private void advanceScreen() {
        // Sound keeps playing into screens 2 and 3; every other target stops it.
        if (targetScreen != 2 && targetScreen != 3) {
            sound.stop();
        }
        // currentScreen is still 14 here, so this only removes the existing commands and adds
        // none.
        updateCommands();
        // A load stopped by exitRequested leaves the game on screen 14, and the next update starts
        // the load over from 0%.
        if (updateScreenAssets()) {
            currentScreen = targetScreen;
            pendingScreen = 0;
            targetScreen = 0;
            // Called again now that currentScreen is the new screen, so that screen's commands
            // appear.
            updateCommands();
            switch (currentScreen) {
                case 2:
                    showMessage(ResourceStore.getString(32));
                    break;
                case 10:
                case 11:
                case 12:
                    messageShown = false;
                    gaugeTimer = 0;
                    // Each mini-game starts with no message, a zeroed gauge timer and its own
                    // enter setup.
                    activeScreen.enter();
                    break;
                case 15:
                    baselineY = GameMIDlet.screenHeight >> 1;
                    break;
                case 17:
                    baselineY = GameMIDlet.screenHeight >> 1;
                    sprites[currentSlot].setFrame(0);
                    break;
                case 18:
                    if (freshGame) {
                        showMessage(ResourceStore.getString(75));
                    } else if (startStage >= 3) {
                        if (!tutorialDone) {
                            showMessage(ResourceStore.getString(96));
                        }
                        tutorialDone = true;
                    } else {
                        messageShown = false;
                    }
                    break;
                case 19:
                    // nextRandom is never negative, so the remainder picks loss message 67 to 74;
                    // the slot keeps the choice tagged with 0x20000.
                    int slotType = nextRandom() % 8;
                    slotValues[selectedSlot] = (0x20000 | slotType);
                    showMessage(ResourceStore.getString(67 + slotType));
                    break;
                case 20:
                    // Win messages are 55 to 66, tagged with 0x10000 so the carousel can show them
                    // again.
                    int slotType2 = nextRandom() % 12;
                    slotValues[selectedSlot] = (0x10000 | slotType2);
                    showMessage(ResourceStore.getString(55 + slotType2));
                    break;
                case 21:
                    setStageSprite();
                    break;
                case 22:
                    if (!classicMode)
                        sprites[43].startAnimation(0, false, true);
                    setStageSprite();
                    break;
            }
            playScreenMusic();
        }
    }

    private int rankForStage() {
        // Nine ranks from 0 to 8; for example, stageCount 20 falls in the 18-or-more band and
        // gives rank 5.
        if (stageCount >= 28) return 8;
        if (stageCount >= 25) return 7;
        if (stageCount >= 22) return 6;
        if (stageCount >= 18) return 5;
        if (stageCount >= 15) return 4;
        if (stageCount >= 12) return 3;
        if (stageCount >= 9) return 2;
        if (stageCount >= 6) return 1;
        return 0;
    }

    private boolean updateScreenAssets() {
        // Loading happens in steps; each updateProgress repaints the bar and returns false once
        // exitRequested is set, which abandons the load.
        updateProgress(0);

        // The shared images are reloaded on every load in classicMode, and otherwise for screens
        // 2, 15 and 18.
        if (classicMode ||
        targetScreen == 2 ||
        targetScreen == 15 ||
        targetScreen == 18) {

            if (images == null) images = new Image[17];

            if (!updateProgress(11)) return false;
            digitSprite = new Sprite(0, -2147483570);

            images[0] = Sprite.loadImage(-1);
            images[1] = Sprite.loadImage(-1);
            images[2] = Sprite.loadImage(-1);

            if (!updateProgress(22)) return false;
            images[3] = Sprite.loadImage(-1);
            images[4] = Sprite.loadImage(-1);
            images[5] = Sprite.loadImage(-2147483526);
            images[6] = Sprite.loadImage(-1);
            sprites[45] = new Sprite(0, -1);

            if (!updateProgress(43)) return false;
            images[8] = Sprite.loadImage(-1);
            images[9] = Sprite.loadImage(-1);
            images[10] = Sprite.loadImage(-1);
            images[11] = Sprite.loadImage(-1);
            images[14] = Sprite.loadImage(-2147483530);
            images[15] = Sprite.loadImage(-2147483528);
            images[16] = Sprite.loadImage(-1);
            sprites[46] = new Sprite(1, -2147483636);
            sprites[47] = new Sprite(1, -1);
        }

        switch (targetScreen) {
            case 2:
                if (!updateProgress(100)) return false;
                break;
            case 10:
                // The figure shown in a mini-game is the one slotOrder assigns to the selected
                // slot.
                sprites[0] = new Sprite(0, spriteIds[slotOrder[selectedSlot]]);
                sprites[15] = new Sprite(1, -2147483512);
                sprites[16] = new Sprite(1, -2147483506);
                sprites[17] = new Sprite(1, -2147483501);
                sprites[20] = new Sprite(1, -2147483499);
                sprites[19] = new Sprite(1, -2147483504);
                if (!updateProgress(50)) return false;
                sprites[18] = new Sprite(1, -2147483509);
                sprites[22] = new Sprite(1, -2147483522);
                sprites[23] = new Sprite(1, -2147483520);
                sprites[24] = new Sprite(1, -2147483519);
                sprites[25] = new Sprite(1, -2147483517);
                if (!updateProgress(66)) return false;
                sprites[26] = new Sprite(0, -2147483588);
                sprites[27] = new Sprite(0, -2147483586);
                sprites[28] = new Sprite(0, -2147483585);
                sprites[29] = new Sprite(0, -2147483584);
                sprites[30] = new Sprite(0, -2147483583);
                sprites[31] = new Sprite(0, -2147483591);
                sprites[32] = new Sprite(0, -1);
                sprites[33] = new Sprite(0, -1);
                if (!updateProgress(83)) return false;
                sprites[34] = new Sprite(0, -1);
                sprites[35] = new Sprite(0, -1);
                sprites[36] = new Sprite(0, -2147483593);
                sprites[37] = new Sprite(0, -2147483598);
                sprites[38] = new Sprite(0, -2147483599);
                sprites[39] = new Sprite(0, -2147483601);
                sprites[40] = new Sprite(0, -2147483603);
                sprites[41] = new Sprite(0, -1);

                if (!updateProgress(100)) return false;
                break;
            case 11:
                sprites[0] = new Sprite(0, spriteIds[slotOrder[selectedSlot]]);
                if (!updateProgress(50)) return false;
                sprites[7] = new Sprite(0, -2147483622);
                if (!updateProgress(75)) return false;
                sprites[8] = new Sprite(1, -2147483524);
                if (!updateProgress(100)) return false;
                break;
            case 12:
                sprites[0] = new Sprite(0, spriteIds[slotOrder[selectedSlot]]);
                sprites[44] = new Sprite(1, -1);
                if (!updateProgress(50)) return false;
                sprites[9] = new Sprite(0, -2147483614);
                sprites[10] = new Sprite(0, -2147483616);
                if (!updateProgress(66)) return false;
                sprites[11] = new Sprite(0, -2147483612);
                sprites[12] = new Sprite(0, -2147483610);
                if (!updateProgress(83)) return false;
                sprites[13] = new Sprite(0, -2147483608);
                sprites[14] = new Sprite(0, -2147483618);
                if (!updateProgress(100)) return false;
                break;
            case 15:
                selectorSprite = new Sprite(0, -2147483556);
                // All six carousel figures are built, with progress moving from 50 to 100 in steps
                // of 10.
                for (int i = 0; i < 6; i++) {
                    sprites[i] = new Sprite(0, spriteIds[slotOrder[i]]);
                    if (!updateProgress(50 + i * 10)) return false;
                }
                break;
            case 17:
                // The result screen stores the figure at index currentSlot, the slot the carousel
                // left selected.
                sprites[currentSlot] = new Sprite(0, spriteIds[slotOrder[selectedSlot]]);
                break;
            case 18:
                gaugeSprite = new Sprite(0, -2147483564);
                centerSprite = new Sprite(1, -2147483498);
                markerSprite = new Sprite(0, -1);
                sprites[42] = new Sprite(0, -2147483559);
                sprites[43] = new Sprite(0, -2147483565);
                break;
            case 21:
            case 22:
                sprites[42] = new Sprite(0, -2147483559);
                break;
        }
        return true;
    }

    protected final void refreshSoundForScreen() {
        // The jingle plays only when sound goes from off to on.
        boolean prev = soundOn;
        int sndVal = Globals.getSetting(3);
        if (sndVal == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        sound.setEnabled(soundOn);
        if (!prev && soundOn) {
            sound.play(-2147483643, 1);
        }
    }

    /** Called when app returns from background */
    public final void onResume() {
        // Setting 10 equal to 1 leads to the summary when it is enabled; otherwise setting 9 equal
        // to 1 resumes the loaded game, and any other value starts a new game and wipes the
        // progress store.
        clearKeyInput();
        exitRequested = false;
        if (Globals.getSetting(10) == 1) {
            if (Globals.summaryEnabled) {
                sound.stop();
                // Screen 200 paints nothing, so an unstarted game stays blank behind the summary.
                if (currentScreen == 0) pendingScreen = 200;
                nextScreen = 3;
            }
        } else {
            if (Globals.getSetting(9) == 1) {
                sound.stop();
                // The first resume enters the carousel through loading; later resumes restore the
                // commands and any open message.
                if (!startedOnce) {
                    pendingScreen = 15;
                    startedOnce = true;
                    nextScreen = 0;
                    playScreenMusic();
                } else {
                    updateCommands();
                    if (Dialog.messagePending) {
                        showMessage(Dialog.pendingText);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    nextScreen = 0;
                    playScreenMusic();
                }
                Globals.setSetting(10, 0);
            } else {
                newGame();
                deleteSaves();
                Globals.setSetting(10, 0);
                startedOnce = true;
                nextScreen = 0;
            }
        }
    }

    public final void playScreenMusic() {
        // Each screen loops its track; screens 15, 17, 18, 21 and 22 share one.
        if (sound.enabled) {
            switch (currentScreen) {
                case 10:
                    sound.play(-2147483640, -1);
                    break;
                case 11:
                    sound.play(-2147483642, -1);
                    break;
                case 12:
                    sound.play(-2147483641, -1);
                    break;
                case 15:
                case 17:
                case 18:
                case 21:
                case 22:
                    sound.play(-2147483639, -1);
                    break;
                default:
                    break;
            }
        }
    }

    private void newGame() {
        // A new game starts at intro screen 2 with fresh mini-game objects and all slots cleared;
        // bestScore is kept.
        pendingScreen = 2;
        pointsScreen = null;
        distanceScreen = null;
        rewardScreen = null;
        pointsScreen = new CountScreen(this);
        distanceScreen = new TimeScreen(this);
        rewardScreen = new RewardScreen(this);
        selectedSlot = 0;
        sequenceIndex = 0;
        trackProgress = 0;
        unlockedCount = 0;
        stageCount = 0;
        roundScore = 0;
        for (int i = 0; i < slotFilled.length; i++) {
            slotFilled[i] = 0;
        }
        for (int i = 0; i < slotValues.length; i++) {
            slotValues[i] = 0;
        }
        freshGame = true;
        tutorialDone = false;

        // Initialize slot order
        if (!classicMode) {
            // Nine figures in three groups of three; each swap stays inside one group.
            int[] temp = new int[9];
            for (int i = 0; i < 9; i++) {
                temp[i] = i;
            }
            // Every group of three slots receives one figure from each group, because the swaps
            // never cross group boundaries.
            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 3; j++) {
                    int idx1 = (nextRandom() % 3) + (j * 3);
                    int idx2 = (nextRandom() % 3) + (j * 3);
                    int swap = temp[idx1];
                    temp[idx1] = temp[idx2];
                    temp[idx2] = swap;
                }
            }
            // Positions 0-2 take entries 0,3,6; positions 3-5 take entries 1,4,7
            for (int i = 0; i < 2; i++) {
                slotOrder[(i * 3)] = temp[i];
                slotOrder[(i * 3) + 1] = temp[3 + i];
                slotOrder[(i * 3) + 2] = temp[6 + i];
            }
        } else {
            // Twenty random swaps of six entries; a swap may pick the same index twice and change
            // nothing.
            int[] temp = new int[6];
            for (int i = 0; i < 6; i++) {
                temp[i] = i;
            }
            for (int i = 0; i < 20; i++) {
                int idx1 = (nextRandom() % 6);
                int idx2 = (nextRandom() % 6);
                int swap = temp[idx1];
                temp[idx1] = temp[idx2];
                temp[idx2] = swap;
            }
            for (int i = 0; i < 6; i++) {
                slotOrder[i] = temp[i];
            }
        }
    }

    public final void processPending() {
        switch (nextScreen) {
            case 1:
                // The back command is removed so it does not stay on the bar over the menu.
                if (menuCommand != null) commandBar.removeCommand(menuCommand);
                menu.show(1);
                break;
            case 2:
                if (menuCommand != null) commandBar.removeCommand(menuCommand);
                menu.show(GameDisplay.MENU);
                break;
            case 3:
                if (Globals.summaryEnabled) {
                    if (menuCommand != null) commandBar.removeCommand(menuCommand);
                    // The summary shows the first score-board row's first value and bestScore.
                    summaryScreen.messageText = ResourceStore.getFormattedString(
                            119, new String[]{
                                String.valueOf(scoreBoard.getRow(0, 0)[0]),
                                String.valueOf(bestScore)
                            });
                    menu.show(GameDisplay.SUMMARY);
                }
                break;
        }
        nextScreen = 0;
    }

    /** Paint the current game screen to Graphics buffer */
    public final void paintScreen(Graphics g, boolean skipBorder) {
        // Each case paints a whole frame for its screen; an open message is painted last through
        // paintBorder so it sits on top.
        switch (currentScreen) {
            case 2:
            case 19:
            case 20:
                paintBackdrop(g, 0, false, true);
                paintBorder(g);
                break;
            case 3:
            {
                paintBackdrop(g, scrollOffset, false, false);
                g.setColor(42, 37, 67);
                // The side panel is filled with a solid colour at the width of sprite 46, then the
                // sprite is drawn anchored at the bottom.
                g.fillRect(0, 0, sprites[46].getWidth(), GameMIDlet.screenHeight);
                sprites[46].draw(g, 0, GameMIDlet.screenHeight);
                if (messageShown) {
                    paintBorder(g);
                }
                break;
            }
            case 10:
            case 11:
            case 12:
                // Paints only after a mini-game step has set needsRedraw.
                if (needsRedraw) {
                    activeScreen.render(g);
                    if (messageShown) {
                        paintBorder(g);
                    }
                    needsRedraw = false;
                }
                break;
            case 14:
                paintLoadingBar(g);
                break;
            case 15:
                if (needsRedraw) {
                    paintBackdrop(g, scrollOffset, false, false);
                    g.setColor(30, 30, 70);
                    g.fillRect(0, baselineY - (sprites[0].getHeight() >> 1) - 1, Glass.screenWidth, sprites[0].getHeight() + 2);
                    // During a slide, nextSlot is the slot being left and currentSlot the one
                    // arriving, one screen width apart and moved by scrollVelocity >> 3 pixels; at
                    // the end of the slide the arriving slot sits in the centre.
                    if (scrollVelocity > 0) {
                        sprites[Glass.nextSlot].draw(g, (Glass.screenWidth >> 1) + (scrollVelocity >> 3), baselineY);
                        sprites[currentSlot].draw(g, (Glass.screenWidth >> 1) + (scrollVelocity >> 3) - Glass.screenWidth, baselineY);
                    } else if (scrollVelocity < 0) {
                        sprites[Glass.nextSlot].draw(g, (Glass.screenWidth >> 1) + (scrollVelocity >> 3), baselineY);
                        sprites[currentSlot].draw(g, (Glass.screenWidth >> 1) + (scrollVelocity >> 3) + Glass.screenWidth, baselineY);
                    } else {
                        sprites[currentSlot].draw(g, (Glass.screenWidth >> 1) + (scrollVelocity >> 3), baselineY);
                        // At rest the two arrows bob 2 pixels in and out every 300 ms.
                        int offset = -2;
                        if ((stateTimer / 300) % 2 == 1) {
                            offset = 0;
                        }
                        Image left = images[14];
                        g.drawImage(left, -offset, (Glass.screenHeight >> 1) - (left.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        Image right = images[15];
                        g.drawImage(right, Glass.screenWidth - right.getWidth() + offset, (Glass.screenHeight >> 1) - (right.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    // Frame 1 marks a won slot and frame 0 a locked one; open slots show no
                    // marker.
                    if (slotFilled[selectedSlot] != 0) {
                        selectorSprite.setFrame(1);
                    } else if (selectedSlot >= unlockedCount + 2) {
                        selectorSprite.setFrame(0);
                    }
                    if (slotFilled[selectedSlot] != 0 || selectedSlot >= unlockedCount + 2) {
                        selectorSprite.draw(g, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - selectorSprite.getHeight());
                    }
                    // Builds a two-digit number for mode 3, for example unlockedCount 2 gives 36,
                    // drawn as "3/6".
                    drawNumber(g, 0, 1, Integer.parseInt(
                            new StringBuffer().append(unlockedCount + 1).append(6).toString()), 3);
                    if (cheatEnabled) {
                        g.setColor(0xffff00);
                        g.fillRect(0, 0, 10, 10);
                    }
                    if (messageShown) {
                        paintBorder(g);
                    }
                }
                break;

            case 17:
                paintBackdrop(g, scrollOffset, false, false);
                sprites[currentSlot].draw(g, Glass.screenWidth >> 1, baselineY);
                paintTrack(g);
                if (messageShown) {
                    paintBorder(g);
                }
                break;
            case 18:
            {
                int x_off = Glass.screenWidth;
                int y_off = Glass.screenHeight;
                paintBackdrop(g, scrollOffset, false, false);
                g.setColor(42, 37, 67);
                g.fillRect(0, 0, sprites[46].getWidth(), GameMIDlet.screenHeight);
                sprites[46].draw(g, 0, GameMIDlet.screenHeight);
                paintTrack(g);
                //center sprite
                centerSprite.draw(g, x_off, y_off);
                //ranking
                if (startStage >= 3) {
                    sprites[42].draw(g, sprites[42].getOffsetX(), y_off - (sprites[42].getHeight() - sprites[42].getOffsetY()));
                }
                g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
                // drops flying from the track slots to the center sprite
                Image slotImage = images[3];
                int w = slotImage.getWidth();
                int w_half = slotImage.getWidth() >> 1;
                int h_half = slotImage.getHeight() >> 1;
                int spaceX = 5 * (w + 1);
                int pos1X = x_off - (centerSprite.getWidth() >> 1);
                int pos1Y = y_off - (centerSprite.getHeight() >> 1);
                for (int i = 0; i < 5; i++) {
                    if ((dropTimers[i] > 0) && (dropTimers[i] < 1500)) {
                        int start_bomb_x = (Glass.screenWidth >> 1) - (spaceX >> 1);
                        int px2 = start_bomb_x + ((w + 1) * i) + w_half;
                        int py2 = 2 + h_half;
                        int px1 = pos1X - px2;
                        int py1 = pos1Y - py2;
                        int dropX = px2 + px1 * dropTimers[i] / 1500;
                        int dropY = py2 + py1 * dropTimers[i] / 1500;
                        // A sine and cosine wobble of about 10 pixels (65536 * 5 >> 15) is added
                        // to the straight path.
                        dropX = dropX + (sine(dropTimers[i] / 3) * 5 >> 15);
                        dropY = dropY + (cosine(dropTimers[i] / 3) * 5 >> 15);
                        markerSprite.draw(g, dropX, dropY);
                        // A second marker trails 200 ms behind along the same path.
                        if (dropTimers[i] > 100) {
                            dropX = px2 + px1 * (dropTimers[i] - 200) / 1500;
                            dropY = py2 + py1 * (dropTimers[i] - 200) / 1500;
                            dropX = dropX + (sine((dropTimers[i] - 200) / 3) * 5 >> 15);
                            dropY = dropY + (cosine((dropTimers[i] - 200) / 3) * 5 >> 15);
                            markerSprite.draw(g, dropX, dropY);
                        }
                    }
                }

                //STAGE PROGRESS
                int gauge_h;
                // Thirty stages fill the gauge height; while a stage is being added the top grows
                // by one stage step over 1500 ms. With a 90-pixel gauge, stage 10 and stateTimer
                // 750, the height is 30 + 1 = 31.
                if ((stateTimer > 0) &&
                        (stateTimer < 1500) &&
                        (stageCount < endStage)) {
                    gauge_h = stageCount * gaugeSprite.getHeight() / 30 +
                            stateTimer * (gaugeSprite.getHeight() / 30) / 1500;
                } else {
                    gauge_h = stageCount * gaugeSprite.getHeight() / 30;
                }
                // The clip shows only the bottom gauge_h pixels of the gauge sprite.
                g.setClip(0, y_off - gaugeSprite.getOffsetY() + gaugeSprite.getHeight() - gauge_h,
                        Glass.screenWidth, gauge_h);
                gaugeSprite.draw(g, x_off, y_off);
                if (messageShown) {
                    paintBorder(g);
                }

                break;
            }
            case 21:
                // Nothing is painted while a menu change is pending.
                if (nextScreen == 0) {
                    g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
                    int y_off = Glass.screenHeight;
                    if (classicMode) {
                        g.setColor(0);
                        g.fillRect(0, 0, Glass.screenWidth, Glass.screenHeight);
                    }
                    paintBackdrop(g, scrollOffset, false, false);
                    g.setColor(42, 37, 67);
                    g.fillRect(0, 0, sprites[46].getWidth(), Glass.screenHeight);
                    sprites[46].draw(g, 0, Glass.screenHeight);
                    //numbers
                    sprites[42].draw(g, sprites[42].getOffsetX(), y_off - (sprites[42].getHeight() - sprites[42].getOffsetY()));
                    if (messageShown) {
                        paintBorder(g);
                    }
                }
                break;
            case 22:
            {
                g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
                int x_off = Glass.screenWidth;
                int y_off = Glass.screenHeight;
                if (classicMode) {
                    g.setColor(0);
                    g.fillRect(0, 0, Glass.screenWidth, Glass.screenHeight);
                }
                paintBackdrop(g, scrollOffset, false, false);
                g.setColor(42, 37, 67);
                g.fillRect(0, 0, sprites[46].getWidth(), Glass.screenHeight);
                sprites[46].draw(g, 0, Glass.screenHeight);
                //numbers
                sprites[42].draw(g, sprites[42].getOffsetX(), y_off - (sprites[42].getHeight() - sprites[42].getOffsetY()));
                if (!classicMode)
                    sprites[43].draw(g, x_off, y_off);
                if (messageShown) {
                    paintBorder(g);
                }
                break;
            }
            case 200: // exit state
                return;
        }
    }

    /** Draw message panel border */
    private void paintBorder(Graphics g) {
        // A 1-pixel frame inset 5 pixels at the sides and 20 at top and bottom, filled white;
        // showMessage opens the Dialog over the same inner area.
        g.setClip(5, 20, Glass.screenWidth - 10, Glass.screenHeight - 40);
        g.setColor(-7751972);
        g.fillRect(5, 20, Glass.screenWidth - 10, Glass.screenHeight - 40);
        g.setColor(0xffffff);
        g.fillRect(6, 21, Glass.screenWidth - 10 - 2, Glass.screenHeight - 40 - 2);
        g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
        Dialog.scroll(0);
        Dialog.paint(g);
    }

    public static final boolean updateProgress(int percent) {
        // Repaints at once so the loading bar moves during a blocking load; returning false tells
        // the loader to stop.
        progressPercent = percent;
        GameMIDlet.getInstance().repaintNow();
        return !exitRequested;
    }

    /** Draw loading progress bar */
    private void paintLoadingBar(Graphics g) {
        int cy = GameMIDlet.screenHeight >> 1;

        // The bar spans two thirds of the screen; on a 120-pixel screen it is 80 wide, and 50%
        // fills 38 pixels.
        int bar_lng = (GameMIDlet.screenWidth << 1) / 3;

        paintMenuBackground(g);
        int bar_y = cy - 2;
        g.setColor(255, 255, 255); // White
        g.drawRect((GameMIDlet.screenWidth >> 1) - (bar_lng >> 1), bar_y, bar_lng, 5);
        g.fillRect((GameMIDlet.screenWidth >> 1) - (bar_lng >> 1) + 2, bar_y + 2, progressPercent * (bar_lng - 3) / 100, 2);
    }

    public final void handleKeyPressed(int keyCode, int gameAction) {
        // Code 12 means an unmapped key; only inputReceived is set for it.
        int key = mapKey(keyCode, gameAction);
        if (key != 12) {
            switch (currentScreen) {
                // Message-only screens handle the key at once instead of queuing it.
                case 2:
                case 3:
                case 19:
                case 20:
                    handleAction(key);
                    break;
                case 14: // Loading
                    break;
                default:
                    if (currentScreen == 15) {
                        // cheat sequence tracking
                        cheatBits <<= 4;
                        // Each press shifts in four bits, so the int holds the last eight presses;
                        // a match with the fixed pattern turns on the cheat keys.
                        cheatBits |= (keyCode & 0x0F);
                        if (cheatBits == -1718147191) {
                            cheatEnabled = true;
                        }
                    }
                    // Only one press is queued per update; a press that arrives before
                    // processInput has run is not logged.
                    if (awaitingKey) {
                        // Releases lower keyCount even for presses that were not logged, so it can
                        // go below 0.
                        if (keyCount < 0) {
                            keyCount = 0;
                        }
                        if (keyCount < 128) {
                            keyLog[keyCount] = (byte) key;
                        }
                        keyCount++;
                        awaitingKey = false;
                        lastKey = key;
                        hasKeyAction = true;
                    }
                    break;
            }
        }
        inputReceived = true;
    }

    private void handleAction(int key) {
        // Down (4) or fire (8) scroll the text until it reaches its end, fire then dismisses it,
        // key 11 from the commands dismisses at any point, and up (0) scrolls back.
        if (key == 4 || key == 8 || key == 11) {
            if (Dialog.isAtEnd() || key == 11) {
                if (key == 8 || key == 11) {
                    Dialog.dismiss();
                    messageShown = false;
                    switch (currentScreen) {
                        case 2:
                            pendingScreen = 3;
                            break;
                        case 3:
                            pendingScreen = 15;
                            break;
                        case 15:
                            if (menuPhase == 0) {
                                menuPhase = 1;
                            } else if (menuPhase == 2) {
                                sprites[currentSlot].setFrame(1);
                                sprites[nextSlot].setFrame(1);
                                stateTimer = 0;
                                menuPhase = 3;
                            } else if (menuPhase == 4) {
                                pendingScreen = screenSequence[sequenceIndex];
                            }
                            break;
                        case 17:
                            // A win needs at least 180 track units, a little over three of the
                            // five cells; a win marks the slot, counts toward bestScore and
                            // unlocks one more slot.
                            if (confirmStep == 1) {
                                if (trackProgress >= 180) {
                                    slotFilled[selectedSlot] = 1;
                                    bestScore++;
                                    saveBest();
                                    unlockedCount++;
                                    pendingScreen = 20;
                                } else {
                                    pendingScreen = 19;
                                }
                                // The slot's score goes to the board, won or lost, before a loss
                                // resets it.
                                if (!cheatEnabled)
                                    scoreBoard.submitScore(0, new int[]{roundScore, bestScore}, "");
                                if (pendingScreen == 19) {
                                    resetStageCounters();
                                }
                            } else {
                                confirmStep = 1;
                            }
                            break;
                        case 18:
                            // Ignored until the summary has opened at 3000 ms; after the sixth win
                            // the game ends on screen 22 with stage 28 or more, or on screen 21
                            // otherwise.
                            if (stateTimer >= 3000) {
                                if (confirmStep == 1) {
                                    if (unlockedCount == 6) {
                                        if (stageCount >= 28) {
                                            pendingScreen = 22;
                                        } else {
                                            pendingScreen = 21;
                                        }
                                    } else {
                                        resetStageCounters();
                                        saveSettings();
                                        freshGame = false;
                                        pendingScreen = 15;
                                    }
                                } else {
                                    confirmStep = 1;
                                }
                            }
                            break;
                        case 19:
                            pendingScreen = 15;
                            break;
                        case 20:
                            pendingScreen = 18;
                            break;
                        case 21:
                        case 22:
                            // Setting 10 back at 1 sends the next onResume to the summary branch.
                            nextScreen = 2;
                            // Clear the saved game
                            Globals.setSetting(10, 1);
                            deleteSaves();
                            break;
                    }
                    updateCommands();
                }
            } else {
                Dialog.scroll(1);
            }
        } else if (key == 0) {
            Dialog.scroll(-1);
        }
    }

    private void resetStageCounters() {
        // Clears the attempt so the next launch from the carousel starts with the first mini-game
        // and an empty track.
        sequenceIndex = 0;
        trackProgress = 0;
        roundScore = 0;
    }

    public final void handleKeyReleased(int keyCode, int gameAction) {
        this.keyCode = mapKey(keyCode, gameAction);
        // inputPending lets clearInput settle key state after the update once no keys are held.
        inputPending = true;
        if (this.keyCode != 12) {
            if (keyCount > 1) {
                // Drop the released key from the log and fall back to another held key
                int dst = 0;
                // With several keys held, lastKey falls back to the key logged after the released
                // one, or before it if the released key was last.
                for (int j = 0; j < keyCount; j++) {
                    keyLog[dst] = keyLog[j];
                    if (this.keyCode == keyLog[dst]) {
                        if (j == (keyCount - 1)) {
                            lastKey = keyLog[j - 1] & 0xff;
                        } else {
                            lastKey = keyLog[dst + 1] & 0xff;
                        }
                    } else {
                        dst++;
                    }
                }
                awaitingKey = false;
                hasKeyAction = true;
            }
            keyCount--;
        }
    }

    public final void onCommand(Command cmd) {
        switch (currentScreen) {
            // Back during loading stops the load and returns to the menu.
            case 14: // Loading screen
                if (cmd == menuCommand) {
                    exitRequested = true;
                    returnToMenu();
                }
                break;
            case 15:
                if (cmd == menuCommand) {
                    // In phase 2 the back command closes the slot info and returns to browsing; in
                    // other phases it leaves to the menu.
                    if (menuPhase == 2) {
                        Dialog.dismiss();
                        messageShown = false;
                        menuPhase = 1;
                        updateCommands();
                    } else {
                        updateCommands();
                        returnToMenu();
                    }
                } else if (cmd == confirmCommand) {
                    // Confirm in phase 0 works only once the intro message has opened at 1000 ms.
                    if (menuPhase == 0 && stateTimer >= 1000) {
                        if (messageShown) handleAction(11);
                    } else if (menuPhase == 1) {
                        if (messageShown) {
                            handleAction(11);
                        } else if (selectedSlot >= unlockedCount + 2) {
                            showMessage(ResourceStore.getString(117));
                        } else {
                            if (slotFilled[selectedSlot] != 0) {
                                // A won slot shows string 116 followed by its stored outcome; for
                                // example, 0x10003 appends string 58.
                                int values = slotValues[selectedSlot];
                                StringBuffer msg = new StringBuffer().append(ResourceStore.getString(116));
                                if ((values & 0x10000) != 0) {
                                    msg.append(ResourceStore.getString(55 + (values & 0xffff)));
                                } else if ((values & 0x20000) != 0) {
                                    msg.append(ResourceStore.getString(67 + (values & 0xffff)));
                                }
                                showMessage(msg.toString());
                                updateCommands();
                            } else {
                                //info
                                showMessage(ResourceStore.getString(35 + slotOrder[selectedSlot]));
                                if (menuCommand != null) {
                                    commandBar.removeCommand(menuCommand);
                                    menuCommand = null;
                                }
                                menuCommand = new Command(ResourceStore.getString(7), Command.BACK, 1);
                                commandBar.addCommand(menuCommand, null);
                                menuPhase = 2;
                            }
                        }
                    } else if ((menuPhase == 2 || menuPhase == 4)) {
                        if (messageShown) handleAction(11);
                    }
                }
                break;
            case 17:
            case 18:
                if (cmd == menuCommand) {
                    returnToMenu();
                } else if (cmd == confirmCommand) {
                    handleAction(11);
                }
                break;
            default:
                if (cmd == menuCommand) {
                    returnToMenu();
                } else if (cmd == confirmCommand) {
                    if (messageShown) {
                        handleAction(11);
                    }
                }
                break;
        }
    }

    public final int[][] getLevelTable() {
        return levelTable;
    }

    public final String formatValue(int table, int column, int value) {
        // Values in column 3 get a leading ", " so they can follow another value.
        if (column == 3) {
            return new StringBuffer().append(", ").append(value).toString();
        }
        return String.valueOf(value);
    }

    private void clearKeyInput() {
        awaitingKey = true;
        hasKeyAction = false;
        // 12 is the same no-key code that mapKey returns for unmapped keys.
        lastKey = 12;
        keyCount = 0;
    }

    private int mapKey(int keyCode, int gameAction) {
        // Keypad digits arrive as their character codes. Codes 0 to 7 run clockwise from up (2, 3,
        // 6, 9, 8, 7, 4, 1), 5 is fire (8), * is 9 and # is 10.
        switch (keyCode) {
            case '#':
                return 10;
            case '*':
                return 9;
            case '1':
                return 7;
            case '2':
                return 0;
            case '3':
                return 1;
            case '4':
                return 6;
            case '5':
                return 8;
            case '6':
                return 2;
            case '7':
                return 5;
            case '8':
                return 4;
            case '9':
                return 3;
            default:
                // Fallback to Canvas game actions (UP, LEFT, RIGHT, DOWN, FIRE)
                switch (gameAction) {
                    // Other keys fall back to the canvas game actions, mapped to the same codes as
                    // their keypad twins.
                    case Canvas.UP:
                        return 0;
                    case Canvas.LEFT:
                        return 6;
                    case Canvas.RIGHT:
                        return 2;
                    case Canvas.DOWN:
                        return 4;
                    case Canvas.FIRE:
                        return 8;
                    default:
                        return 12;
                }
        }
    }

    protected final void paintMenuBackground(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(-16760451);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        paintStripes(g);
        // The header sprite is drawn at its own vertical offset, centred horizontally.
        sprites[32].draw(g, GameMIDlet.screenWidth >> 1, sprites[32].getOffsetY());
    }

    public final void paintStripes(Graphics g) {
        int split_line = 30;
        int n = (GameMIDlet.screenHeight - split_line) / 12;
        int color = -16760451;
        // Each channel's step is masked into its own byte, so adding it once per band shifts the
        // colour gradually down the screen.
        int step = ((~0xf5f5e1 & 0xff0000) - 0) / n & 0xff0000 | -14080 / n & 0xff00 | -95 / n & 0xff;
        for (int i = split_line; i < GameMIDlet.screenHeight; i += 12) {
            g.setColor(color);
            //bkgnd stripe
            g.fillRect(0, i, GameMIDlet.screenWidth, 12);
            color += step;
        }
    }

    private void setScreen(int screen) {
        // Every screen except 14 passes through loading: currentScreen becomes 14 and targetScreen
        // holds the real screen until advanceScreen finishes.
        currentScreen = screen;
        pendingScreen = 0;
        switch (screen) {
            case 10:
                activeScreen = distanceScreen;
                currentScreen = 14;
                targetScreen = 10;
                break;
            case 11:
                activeScreen = pointsScreen;
                currentScreen = 14;
                targetScreen = 11;
                break;
            case 12:
                activeScreen = rewardScreen;
                currentScreen = 14;
                targetScreen = 12;
                break;
            case 14: // Already loading
                break;
            case 15:
                currentScreen = 14;
                targetScreen = 15;
                for (int i = 0; i < 14; i++) {
                    particles[i] = null;
                }
                stateTimer = 0;
                if (freshGame) {
                    menuPhase = 0;
                } else {
                    menuPhase = 1;
                }

                // Auto-select first empty slot (from left)
                selectedSlot = 0;
                // Picks the leftmost slot that is open and unlocked, or 0 if none is; for example,
                // with unlockedCount 1 and slot 0 won, slot 1 is chosen.
                for (int i = 0; i < 6; i++) {
                    if (slotFilled[i] == 0 && i < unlockedCount + 2) {
                        selectedSlot = i;
                        break;
                    }
                }

                // Set currentSlot and nextSlot based on selectedSlot
                switch (selectedSlot) {
                    case 0:
                        currentSlot = 0;
                        nextSlot = 1;
                        break;
                    case 1:
                        currentSlot = 1;
                        nextSlot = 2;
                        break;
                    case 2:
                        currentSlot = 2;
                        nextSlot = 3;
                        break;
                    case 3:
                        currentSlot = 3;
                        nextSlot = 4;
                        break;
                    case 4:
                        currentSlot = 4;
                        nextSlot = 5;
                        break;
                    case 5:
                        currentSlot = 5;
                        nextSlot = 0;
                        break;
                }
                break;
            case 17:
                stateTimer = 0;
                confirmStep = 0;
                currentScreen = 14;
                targetScreen = 17;
                break;
            case 18:
                stateTimer = 0;
                confirmStep = 0;
                // Each full 56-unit cell adds one stage; trackProgress 170 gives endStage =
                // startStage + 3.
                startStage = stageCount;
                endStage = startStage + trackProgress / 56;
                dropTimers = null;
                dropTimers = new int[5];
                // Cells past the filled ones are marked done (1501), so only the filled cells
                // drop; with three cells, entries 3 and 4 are set.
                for (int i = 4; i > endStage - startStage - 1; i--) {
                    dropTimers[i] = 1501;
                }
                currentScreen = 14;
                targetScreen = 18;
                break;
            default:
                stateTimer = 0;
                currentScreen = 14;
                targetScreen = screen;
                break;
        }
        needsRedraw = true;
        lastFrameTime = System.currentTimeMillis();
    }

    private void updateCommands() {
        // Both commands are removed first so that no stale command is left from the previous
        // screen or phase.
        if (menuCommand != null) {
            commandBar.removeCommand(menuCommand);
            menuCommand = null;
        }
        if (confirmCommand != null) {
            commandBar.removeCommand(confirmCommand);
            confirmCommand = null;
        }
        switch (currentScreen) {
            case 14: // Loading
                break;
            case 15:
                menuCommand = new Command("", Command.BACK, 1);
                // The OK command exists only while browsing, labelled by string 5 over a message
                // and by string 31 otherwise.
                if (menuPhase == 1) {
                    if (messageShown) {
                        confirmCommand = new Command(ResourceStore.getString(5), Command.OK, 1);
                        commandBar.addCommand(confirmCommand, null);
                    } else {
                        confirmCommand = new Command(ResourceStore.getString(31), Command.OK, 1);
                        commandBar.addCommand(confirmCommand, null);
                    }
                }
                commandBar.addCommand(menuCommand, menuBackground);
                break;
            case 17:
            case 18:
                // Before the first dismissal only back is offered; afterwards OK is added to
                // confirm.
                if (confirmStep == 0) {
                    menuCommand = new Command("", Command.BACK, 1);
                    commandBar.addCommand(menuCommand, menuBackground);
                } else if (confirmStep == 1) {
                    confirmCommand = new Command(ResourceStore.getString(5), Command.OK, 1);
                    commandBar.addCommand(confirmCommand, null);
                    menuCommand = new Command("", Command.BACK, 1);
                    commandBar.addCommand(menuCommand, menuBackground);
                }
                break;
            default:
                menuCommand = new Command("", Command.BACK, 1);
                commandBar.addCommand(menuCommand, menuBackground);
                break;
        }
    }

    private void leaveScreen() {
        switch (currentScreen) {
            case 10:
            case 11:
            case 12:
                if (activeScreen != null) {
                    activeScreen.exit();
                    activeScreen = null;
                }
                break;
            default:
                // In classicMode the shared sprite resources are dropped on leaving any screen
                // other than 10 to 12, which is why updateScreenAssets reloads them.
                if (classicMode)
                    Sprite.releaseResources();
                break;
        }
    }

    public final void processInput() {
        // Re-armed before acting, so a key pressed during this handling is queued for the next
        // update.
        hasKeyAction = false;
        awaitingKey = true;
        if (lastKey != -1) {
            if (activeScreen != null) {
                if (messageShown) {
                    handleAction(lastKey);
                    return;
                }

                // Cheat keys raise the mini-game score by a tenth of the table target, or set it
                // to the full target; with a target of 50000, * adds 5000.
                if ((cheatEnabled) && (lastKey == 9)) {
                    // cheat: add a tenth of the target score
                    int tenth = 0;
                    switch (currentScreen) {
                        case 10:
                            tenth = tableValue(24) / 10;
                            break;
                        case 12:
                            tenth = tableValue(1) / 10;
                            break;
                    }
                    activeScreen.score += tenth;
                } else if ((cheatEnabled) && (lastKey == 10)) {
                    // cheat: set the score to the full target
                    switch (currentScreen) {
                        case 10:
                            activeScreen.score = tableValue(24);
                            break;
                        case 12:
                            activeScreen.score = tableValue(1);
                            break;
                    }
                }
                // All other keys go to the mini-game's own handler.
                activeScreen.handleKey(lastKey);
                return;
            }
            switch (currentScreen) {
                case 15:
                    if (messageShown) {
                        handleAction(lastKey);
                        return;
                    }
                    if (menuPhase == 1) {
                        // Right (2) and left (6) move one slot with wrap-around from 0 to 5 and
                        // are ignored while a slide is running.
                        if (lastKey == 2) {
                            if (scrollVelocity == 0) {
                                selectedSlot++;
                                if (selectedSlot >= 6) selectedSlot = 0;

                                // Sync currentSlot and nextSlot
                                switch (selectedSlot) {
                                    case 0:
                                        currentSlot = 0;
                                        nextSlot = 5;
                                        break;
                                    case 1:
                                        currentSlot = 1;
                                        nextSlot = 0;
                                        break;
                                    case 2:
                                        currentSlot = 2;
                                        nextSlot = 1;
                                        break;
                                    case 3:
                                        currentSlot = 3;
                                        nextSlot = 2;
                                        break;
                                    case 4:
                                        currentSlot = 4;
                                        nextSlot = 3;
                                        break;
                                    case 5:
                                        currentSlot = 5;
                                        nextSlot = 4;
                                        break;
                                }

                                // The value ±1 only starts the slide; updateGame grows its size
                                // each step.
                                scrollVelocity = -1;
                            }
                        }
                        if (lastKey == 6) {
                            if (scrollVelocity == 0) {
                                selectedSlot--;
                                if (selectedSlot < 0) selectedSlot = 5;

                                // Sync currentSlot and nextSlot
                                switch (selectedSlot) {
                                    case 0:
                                        currentSlot = 0;
                                        nextSlot = 1;
                                        break;
                                    case 1:
                                        currentSlot = 1;
                                        nextSlot = 2;
                                        break;
                                    case 2:
                                        currentSlot = 2;
                                        nextSlot = 3;
                                        break;
                                    case 3:
                                        currentSlot = 3;
                                        nextSlot = 4;
                                        break;
                                    case 4:
                                        currentSlot = 4;
                                        nextSlot = 5;
                                        break;
                                    case 5:
                                        currentSlot = 5;
                                        nextSlot = 0;
                                        break;
                                }
                                scrollVelocity = 1;
                            }
                        }
                    }
                    break;
                default:
                    if (messageShown) {
                        handleAction(lastKey);
                    }
                    break;
            }
        }
    }

    public final void clearInput() {
        // Nothing is reset until processInput has consumed the key; a full reset waits until no
        // logged key is held.
        if (awaitingKey) {
            if (keyCount <= 0) {
                clearKeyInput();
            }
            inputPending = false;
        }
    }

    public final int nextRandom() {
        // Keeping 28 bits makes the value non-negative, so callers' % n gives 0 to n-1.
        return random.nextInt() & 0xfffffff;
    }

    public final int sine(int angle) {
        // 256 units per turn; for example, sine(64) returns about 65536.
        return sineTable[angle & 0xFF];
    }

    public final int cosine(int angle) {
        // Adding 64 shifts a quarter turn, so cosine(0) reads entry 64.
        return sineTable[(angle + 64) & 0xFF];
    }

    public final void drawNumber(Graphics g, int xPos, int yPos, int value, int mode) {
        String text;

        // Mode 2 shows whole thousands with a leading zero, centred, so 7300 shows as "07"; mode 1
        // appends '%'; mode 3 turns a two-digit number into "a/b", centred horizontally.
        if (mode == 2) {
            int thousands = value / 1000;

            if (thousands < 10) {
                text = new StringBuffer().append("0").append(thousands).toString();
            } else {
                text = String.valueOf(thousands);
            }
            xPos = (Glass.screenWidth >> 1) - ((text.length() * digitSprite.getWidth()) >> 1);
            yPos = (Glass.screenHeight >> 1) - (digitSprite.getHeight() >> 1);
        } else if (mode == 1) {
            text = new StringBuffer().append(Integer.toString(value)).append("%").toString();
        } else if (mode == 3) {
            String str = Integer.toString(value);
            text = new StringBuffer().append(str.charAt(0)).append("/").append(str.charAt(1)).toString();
            xPos = (Glass.screenWidth >> 1) - ((text.length() * digitSprite.getWidth()) >> 1);
        } else {
            text = Integer.toString(value);
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch == '%') {
                digitSprite.setFrame(10);
            } else if (ch == '/') {
                digitSprite.setFrame(11);
            } else {
                digitSprite.setFrame(
                        Integer.parseInt(String.valueOf(ch)));
            }
            digitSprite.draw(g, xPos + digitSprite.getOffsetX(),
                    yPos + digitSprite.getOffsetY());

            // The advance is taken from the width entry of the first frame, the same for every
            // character.
            xPos = xPos + digitSprite.getFrames()[0][3];
        }
    }

    public final void paintGauge(Graphics g, int max) {
        int x = 0;
        int y = 0;
        // While gaugeTimer is 0 the gauge shows the score as a capped percentage of max; for
        // example, score 450 with max 600 shows 75%.
        if (gaugeTimer == 0) {
            // Gauge Points
            int p = (activeScreen.score * 100) / max;
            if (p > 100)
                p = 100;
            if (!classicMode) {
                Image i0 = images[0];
                x = (Glass.screenWidth >> 1) - (i0.getWidth() >> 1);
                y = 2;
                //border
                g.drawImage(i0, x, y, Graphics.TOP | Graphics.LEFT);

                Image i1 = images[1];
                y++;
                x = (Glass.screenWidth >> 1) - (i1.getWidth() >> 1);
                // The bar is clipped to the score's share of its width, and the knob is centred on
                // the bar's end.
                int tX = (activeScreen.score * i1.getWidth() / max);
                g.setClip(x, y, tX, i1.getHeight());
                g.drawImage(i1, x, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(x, y, i1.getWidth(), i1.getHeight());
                Image i2 = images[2];
                x = x + tX - (i2.getWidth() >> 1);
                y++;
                g.drawImage(i2, x, y, Graphics.TOP | Graphics.LEFT);
                x = (Glass.screenWidth >> 1) + (i1.getWidth() >> 1);
            }
            if (classicMode) {
                x = Glass.screenWidth - 3 * digitSprite.getWidth();
                y = digitSprite.getHeight();
            }
            g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
            drawNumber(g, x, y, p, 1);
        } else {
            if (!classicMode) {
                //big black border
                Image ib = images[3];
                int bib_h = ib.getHeight();

                Image i0 = images[0];
                x = (Glass.screenWidth >> 1) - (i0.getWidth() >> 1);
                // After the round the gauge slides down by the height of image 3 over 1000 ms,
                // then shows the remaining charge.
                if (gaugeTimer < 1000)
                    y = 2 + ((bib_h * gaugeTimer) / 1000) + 2;
                else
                    y = 2 + bib_h + 2;
                if (activeScreen.charge >= 0) {
                    g.drawImage(i0, x, y, Graphics.TOP | Graphics.LEFT);

                    Image i1 = images[1];
                    y++;
                    x = (Glass.screenWidth >> 1) - (i1.getWidth() >> 1);
                    int tX = (activeScreen.charge * i1.getWidth() / 100);
                    g.setClip(x, y, tX, i1.getHeight());
                    g.drawImage(i1, x, y, Graphics.TOP | Graphics.LEFT);

                    int i1w = i1.getWidth();
                    g.setClip(x, y, i1w, i1.getHeight() + 1);
                    Image i2 = images[2];
                    x = x + (activeScreen.charge * i1w / 100) - (i2.getWidth() >> 1);
                    y++;
                    g.drawImage(i2, x, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
                    drawNumber(g, (Glass.screenWidth >> 1) + (i1w >> 1), y, activeScreen.charge, 1);
                }
            }
            if (classicMode) {
                int y_pos = digitSprite.getHeight();
                int x_start = Glass.screenWidth - 3 * digitSprite.getWidth();
                Image ib = images[5];
                int ib_w = ib.getWidth();
                int x_pos;
                // In classicMode the charge number slides left by the width of image 5 over the
                // first second.
                if (gaugeTimer < 1000)
                    x_pos = x_start - ((ib_w * gaugeTimer) / 1000);
                else
                    x_pos = x_start - ib_w;
                drawNumber(g, x_pos, y_pos, activeScreen.charge, 1);
            }
            // The track appears once the slide-in is over, while the charge drains into it.
            if (gaugeTimer > 1000)
                paintTrack(g);
        }
        g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
    }

    public final void paintTrack(Graphics g) {
        if (classicMode) {
            // Classic track: a column of five cells at the right edge, revealed top-down in whole
            // cells; trackProgress 130 rounds down to 112, which shows 2 of the 5 cells.
            Image ib = images[5];
            int ib_h = ib.getHeight();
            int ib_w = ib.getWidth();
            int track_h = 5 * ib_h;
            int track_y_offset = 2;
            int p = trackProgress / 56 * 56;
            int track_x_offset = Glass.screenWidth - 2 - ib_w;
            g.setClip(track_x_offset, 2, ib_w, p * track_h / 280);
            for (int i = 0; i < 5; i++) {
                g.drawImage(ib, track_x_offset, track_y_offset, Graphics.TOP | Graphics.LEFT);
                track_y_offset += ib_h;
            }
        }
        if (!classicMode) {
            // Row of five cells centred at the top: one filled image per whole cell, then image 6
            // in the next position; dx and dy centre the smaller image inside a cell of image 3's
            // size.
            Image ib = images[3];
            int ib_w = ib.getWidth();
            int dx = ib.getWidth() - images[5].getWidth() >> 1;
            int dy = ib.getHeight() - images[5].getHeight() >> 1;
            int spaceX = 5 * (ib_w + 1);
            Image filled = images[5];
            int xPos = (Glass.screenWidth >> 1) - (spaceX >> 1);
            for (int i = 0; i < trackProgress / 56; i++) {
                g.drawImage(filled, xPos + dx, 2 + dy, Graphics.TOP | Graphics.LEFT);
                xPos += ib_w + 1;
            }
            g.drawImage(images[6], xPos + dx, 2 + dy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
    }

    public final void advanceGauge(int tick) {
        // Runs at the first call of each round, because entering a mini-game zeroes gaugeTimer.
        if (gaugeTimer == 0) {
            overTimeStart = Integer.MAX_VALUE;
        }
        // Once the charge is gone, messages and finishRound follow at fixed times after
        // overTimeStart, which differ per mini-game.
        if (overTimeStart < Integer.MAX_VALUE) {
            switch (currentScreen) {
                case 10:
                    if (gaugeTimer < (overTimeStart + 1000)) {
                        // Each message fires once, on the tick that reaches or crosses its time.
                        if ((gaugeTimer + tick) >= (overTimeStart + 1000)) {
                            showMessage(ResourceStore.getString(84));
                        }
                    }
                    gaugeTimer += tick;
                    if (gaugeTimer > (overTimeStart + 2000)) {
                        finishRound();
                    }
                    break;
                case 11:
                    if (gaugeTimer < (overTimeStart + 1000)) {
                        if ((gaugeTimer + tick) >= (overTimeStart + 1000)) {
                            if (freshGame) {
                                showMessage(ResourceStore.getString(48));
                            } else {
                                showMessage(ResourceStore.getString(106 + (nextRandom() % 5)));
                            }
                        }
                    }
                    if (gaugeTimer < (overTimeStart + 2000)) {
                        if ((gaugeTimer + tick) >= (overTimeStart + 2000)) {
                            if (freshGame) {
                                showMessage(ResourceStore.getString(49));
                            } else {
                                finishRound();
                            }
                        }
                    }
                    gaugeTimer += tick;
                    if (gaugeTimer > (overTimeStart + 3000)) {
                        finishRound();
                    }
                    break;
                case 12:
                    if (gaugeTimer < (overTimeStart + 1000)) {
                        if ((gaugeTimer + tick) >= (overTimeStart + 1000)) {
                            if (freshGame) {
                                showMessage(ResourceStore.getString(51));
                            } else {
                                showMessage(ResourceStore.getString(111 + (nextRandom() % 5)));
                            }
                        }
                    }
                    gaugeTimer += tick;
                    if (gaugeTimer > (overTimeStart + 2000)) {
                        finishRound();
                    }
                    break;
                default:
                    gaugeTimer += tick;
                    if (gaugeTimer > (overTimeStart + 1000)) {
                        finishRound();
                    }
                    break;
            }
        } else {
            gaugeTimer += tick;
        }

        // Drain the charge into the track
        if (gaugeTimer > 1000) {
            // Each update moves tick >> 4 units from the charge into the track, capped at 280; at
            // a 64 ms tick that is 4 units, so one 56-unit cell takes 14 updates.
            if (overTimeStart == Integer.MAX_VALUE) {
                if (activeScreen.charge > 0) {
                    int drained = tick >> 4;
                    activeScreen.charge -= drained;
                    if (activeScreen.charge <= 0) {
                        activeScreen.charge = 0;
                        // The moment the charge runs out, or is already empty, starts the timed
                        // ending above.
                        overTimeStart = gaugeTimer;
                    }
                    if (trackProgress < 280) {
                        trackProgress += drained;
                        if (trackProgress > 280) {
                            trackProgress = 280;
                        }
                    }
                } else {
                    overTimeStart = gaugeTimer;
                }
            }
        }
    }

    public final void paintBackdrop(Graphics g, int offset, boolean fill, boolean decoration) {
        int k;
        g.setClip(0, 0, Glass.screenWidth, Glass.screenHeight);
        int bkgnd_color = -16760451;
        g.setColor(bkgnd_color);
        g.fillRect(0, 0, Glass.screenWidth, Glass.screenHeight);
        paintStripes(g);

        int y_off = 30;
        Image layerImage = images[9];
        y_off -= layerImage.getHeight();
        k = offset >> 7;
        // Copies repeat every screen width from the shifted start leftwards until they leave the
        // screen, so any offset gives a full row.
        for (; k > -Glass.screenWidth; k -= Glass.screenWidth) {
            g.drawImage(images[8], k + (Glass.screenWidth >> 5), y_off, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[9], k + (Glass.screenWidth >> 2) + (Glass.screenWidth >> 1), y_off, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[10], k + (Glass.screenWidth >> 3) + (Glass.screenWidth >> 1), y_off, Graphics.TOP | Graphics.LEFT);
        }

        if (fill) {
            y_off = GameMIDlet.screenHeight;
            y_off -= images[11].getHeight();
            // The ground layers move faster, shifted right by 5 and 3 bits instead of 7.
            k = offset >> 5;
            for (; k > -Glass.screenWidth; k -= Glass.screenWidth) {
                g.drawImage(images[12], k + (Glass.screenWidth >> 4), y_off - images[12].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[13], k + (Glass.screenWidth >> 3) + (Glass.screenWidth >> 1), y_off - images[13].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        if (fill) {
            layerImage = images[11];
            k = (offset >> 3) + (Glass.screenWidth);
            for (; k > -(layerImage.getWidth()); k -= layerImage.getWidth()) {
                g.drawImage(layerImage, k, y_off, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void finishRound() {
        if (Globals.onlineEnabled) {
            // scaledScore treats the table target as 200, so score / (target / 200) is about 200
            // at the target; screen 11 divides by a fixed 50.
            int scaledScore = 0;
            int roundLength = 0;
            switch (currentScreen) {
                case 10:
                    scaledScore = activeScreen.score / (tableValue(24) / 200);
                    roundLength = tableValue(22);
                    break;
                case 11:
                    scaledScore = activeScreen.score / 50;
                    roundLength = 30000;
                    break;
                case 12:
                    scaledScore = activeScreen.score / (tableValue(1) / 200);
                    roundLength = tableValue(0);
                    break;
            }
            // Larger scaledScore shrinks the subtracted term, so a better score gives a higher result.
            int result = roundLength / 450 - 7 * roundLength / (3600 + 24 * scaledScore);
            if (!cheatEnabled)
                scoreBoard.submitScore(-1, new int[]{result}, "");
        }
        // The round's score adds to roundScore, then the next mini-game starts, or screen 17 after
        // the third.
        roundScore += activeScreen.score;
        sequenceIndex++;
        if (sequenceIndex >= screenSequence.length) {
            pendingScreen = 17;
        } else {
            pendingScreen = screenSequence[sequenceIndex];
        }
    }

    public final void spawnParticles(int n) {
        int i, k;
        // All slots are cleared, then the first n slots are filled, up to 14.
        for (i = 0; i < 14; i++) {
            particles[i] = null;
        }
        k = 0;
        for (i = 0; i < 14; i++) {
            k++;
            particles[i] = new int[4];
            particles[i][0] = ((nextRandom() & screenWidth) << 8);
            particles[i][1] = 0;
            // The low byte holds an x speed index from 0 to 9, read back as -5 to 4; the high half
            // holds a lifetime of 3000 to 5999 ms.
            particles[i][2] |= ((nextRandom() % 10) << 0);
            particles[i][2] |= ((3000 + (nextRandom() % 3000)) << 16);
            if (k == n) {
                return;
            }
        }
    }

    public final void updateParticles(int tick) {
        // Physics: word 2 holds x speed (low byte), y speed (second byte) and remaining time (high half)
        for (int i = 0; i < 14; i++) {
            // A particle whose time runs out is removed; before that its fall speed grows as the
            // time drops, so with 4500 ms left the y speed gains 5.
            if (particles[i] != null) {
                int timeLeft = (particles[i][2] & ~0xffff) >> 16;
                int particle_speed_x = ((particles[i][2] & 0xff) >> 0) - 5;
                int particle_speed_y = (particles[i][2] & 0xff00) >> 8;
                int particle_timer = (timeLeft & 0xffff) - tick;
                if (particle_timer < 0) {
                    particles[i] = null;
                } else {
                    particle_speed_y += ((6000 - particle_timer) / 300);
                    particles[i][0] += particle_speed_x * tick;
                    particles[i][1] += particle_speed_y * tick;
                    particles[i][2] &= 0xffff;
                    particles[i][2] |= particle_timer << 16;
                }
            }
        }
    }

    public final void showMessage(String text) {
        if (confirmCommand != null) {
            commandBar.removeCommand(confirmCommand);
            confirmCommand = null;
        }
        // Any previous confirm command is replaced, so only one dismiss command exists while a
        // message is open.
        confirmCommand = new Command(ResourceStore.getString(5), Command.OK, 1);
        commandBar.addCommand(confirmCommand, null);
        // The text area matches the white panel that paintBorder fills.
        Dialog.open(6, 21, Glass.screenWidth - 10 - 2, Glass.screenHeight - 40 - 2, 0, 1, new int[]{0xff000000, 0x0, 0x0});
        Dialog.setText(text);
        messageShown = true;
    }

    public final void loadTables() {
        // Three resource streams fill rows 0 to 17, 18 to 21 and 22 to 29, six unsigned bytes per
        // row; if a stream fails, its remaining rows stay null.
        tableData = new int[30][];
        try {
            DataInputStream d_is = ResourceStore.openStream(-2147483497);
            for (int i = 0; i < 18; i++) {
                tableData[i] = new int[6];
                for (int k = 0; k < 6; k++) {
                    if ((i == 0) ||
                         (i == 14) ||
                         (i == 16)) {
                        // Some rows are scaled on load: rows 0, 14, 16, 22 and 24 by 1000, row 1
                        // by 100, rows 10 and 25 by 10; for example, byte 45 in row 0 becomes
                        // 45000.
                        tableData[i][k] = (d_is.readByte() & 0xff) * 1000;
                    } else if (i == 1) {
                        tableData[i][k] = (d_is.readByte() & 0xff) * 100;
                    } else if (i == 10) {
                        tableData[i][k] = (d_is.readByte() & 0xff) * 10;
                    } else {
                        tableData[i][k] = d_is.readByte() & 0xff;
                    }
                }
            }
            d_is.close();
        } catch (Exception e) {}
        try {
            DataInputStream d_is = ResourceStore.openStream(-2147483496);
            for (int i = 18; i < 22; i++) {
                tableData[i] = new int[6];
                for (int k = 0; k < 6; k++) {
                    tableData[i][k] = d_is.readByte() & 0xff;
                }
            }
            d_is.close();
        } catch (Exception e) {}
        try {
            DataInputStream d_is = ResourceStore.openStream(-2147483495);
            for (int i = 22; i < 30; i++) {
                tableData[i] = new int[6];
                for (int k = 0; k < 6; k++) {
                    if (i == 22) {
                        tableData[i][k] = (d_is.readByte() & 0xff) * 1000;
                    } else if (i == 24) {
                        tableData[i][k] = (d_is.readByte() & 0xff) * 1000;
                    } else if (i == 25) {
                        tableData[i][k] = (d_is.readByte() & 0xff) * 10;
                    } else {
                        tableData[i][k] = d_is.readByte() & 0xff;
                    }
                }
            }
            d_is.close();
        } catch (Exception e) {}
    }

    public final int tableValue(int pos) {
        // The column is the number of slots won, so targets change as the game moves on.
        return tableData[pos][unlockedCount];
    }

    private void setStageSprite() {
        // The badge frame follows the same thresholds as screen 18: 12, 18, 23 and 28; below 12
        // the frame is left as it is.
        if (stageCount >= 28) {
            sprites[42].setFrame(4);
        } else if (stageCount >= 23) {
            sprites[42].setFrame(3);
        } else if (stageCount >= 18) {
            sprites[42].setFrame(2);
        } else if (stageCount >= 12) {
            sprites[42].setFrame(1);
        }
    }

}
