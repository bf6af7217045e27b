import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The frame of the game: reads the settings and resources before the game is made, creates the
 * canvas, the sound, the built-in display and the other screens on start, and owns the loop. The
 * loop shows the splash until updateSplash says it is done, then runs the current screen's
 * commands (one a frame), updateGame and processPending and repaints; paint, keys and commands go
 * to the current screen.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable
{
  public static int               screenWidth;

  public static int               screenHeight;

  private static GameMIDlet       instance;

  public Sound                    sound;

  /**
   * The built-in display: main menu, lists, messages and text entry
   */
  public GameDisplay              menu;

  public CommandManager           commandBar;

  public SmsScreen                summaryScreen;

  public LeaderboardController    scoreBoard;

  /**
   * The screen that gets the frames, paint, keys and commands
   */
  GameScreen                      current;

  /**
   * Commands given on the platform's event thread, handed to the current screen by the loop
   */
  private final Vector            commands = new Vector();

  private boolean                 splash = true;

  private boolean                 running;

  private boolean                 paused;

  private long                    lastFrame;

  protected GameMIDlet()
  {
    instance = this;

    // The settings and resources are read before the language check below, which needs both.
    Globals.loadSettings();

    ResourceStore.load();

    // With no language stored, or one whose file is gone, the phone's own or the first is taken.
    int language = Globals.getSetting(2);

    // Setting 2 is also fixed when it is out of range.
    if (language < 0 || language >= ResourceStore.loadLocales().length)
    {
      language = ResourceStore.findLocale();

      Globals.setSetting(2, language < 0 ? 0 : language);

      ResourceStore.selectLocale(Globals.getSetting(2));
    }
  }

  public static GameMIDlet getInstance()
  {
    return instance;
  }

  protected void startApp()
  {
    // startApp runs again after pauseApp; an existing command bar means this is a resume, so
    // nothing is made twice.
    if (commandBar != null)
    {
      resumeGame();

      return;
    }

    commandBar = new CommandManager();

    commandBar.midlet = this;

    commandBar.setActive(true);

    // The size is read from the canvas once, and later layout uses these static fields.
    screenWidth = commandBar.getWidth();

    screenHeight = commandBar.getHeight();

    sound = new Sound();

    Globals.listIcon = Image.createImage(6, 6);

    menu = new GameDisplay(this, commandBar);

    summaryScreen = new SmsScreen();

    summaryScreen.init(this, menu, commandBar);

    scoreBoard = new LeaderboardController();

    scoreBoard.init(this, menu, commandBar);

    // The frame itself is the current screen until the splash ends and menu.show replaces it.
    current = (GameScreen) this;

    initGame();

    refreshSoundForScreen();

    running = true;

    new Thread(this).start();
  }

  protected void pauseApp()
  {
    paused = true;

    sound.stop();
  }

  /**
   * The canvas is shown again after a pause: the frame clock starts anew and the current screen
   * restores itself
   */
  public void resumeGame()
  {
    if (paused)
    {
      paused = false;

      // The clock restarts so the paused time does not arrive as one huge tick.
      lastFrame = System.currentTimeMillis();

      // During the splash nothing is resumed; the splash just goes on.
      if (!splash)
        current.onResume();
    }
  }

  protected void destroyApp(boolean unconditional)
  {
    running = false;

    sound.stop();
  }

  /**
   * Ends the program from the main menu's Exit
   */
  void exit()
  {
    quitGame();

    // destroyApp stops the loop and the sound before the platform is told.
    destroyApp(true);

    notifyDestroyed();
  }

  public void run()
  {
    long start = System.currentTimeMillis();

    lastFrame = start;

    loadSplashImages();

    while (running)
    {
      long now = System.currentTimeMillis();

      // The tick is in ms since the previous frame, paused frames included.
      int tick = (int) (now - lastFrame);

      lastFrame = now;

      try
      {
        if (paused)
        {
          // Nothing runs in the background.
        }
        else if (splash)
        {
          // This gets the ms since the last frame and since the loop began.
          if (!updateSplash(tick, (int) (now - start)))
          {
            splash = false;

            releaseSplashImages();

            menu.show(GameDisplay.MENU);
          }
        }
        else
        {
          // One command a frame, on the loop's thread, before the screen updates and changes.
          if (!commands.isEmpty())
          {
            // Commands are taken oldest first.
            Command c = (Command) commands.elementAt(0);

            commands.removeElementAt(0);

            current.onCommand(c);
          }

          current.updateGame(tick, (int) (now - start));

          // processPending runs after updateGame, so a choice made by key is carried out in the
          // same frame.
          current.processPending();
        }

        // Frames are repainted even while paused.
        repaintNow();
      }
      catch (Throwable t)
      {
        // An exception ends only its own frame; the loop goes on.
        t.printStackTrace();
      }

      try
      {
        // Each frame waits at least 30 ms after its work.
        Thread.sleep(30);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Paints the canvas now, from the loop
   */
  public void repaintNow()
  {
    commandBar.repaint();

    commandBar.serviceRepaints();
  }

  public void paintScreen(Graphics g)
  {
    if (splash)
      paintSplash(g);
    else
      current.paintScreen(g, false);
  }

  public void handleCommand(Command c)
  {
    // The command is queued rather than run, so the screen handles it on the loop's thread.
    commands.addElement(c);
  }

  public void keyPressed(int keyCode)
  {
    // Keys, unlike commands, go straight to the current screen on the event thread.
    current.handleKeyPressed(keyCode, commandBar.getGameAction(keyCode));
  }

  /**
   * Held keys are followed through presses and releases, so a repeat adds nothing
   */
  public void keyRepeated(int keyCode)
  {
  }

  public void keyReleased(int keyCode)
  {
    current.handleKeyReleased(keyCode, commandBar.getGameAction(keyCode));
  }

  protected abstract void initGame();

  protected abstract void quitGame();

  protected abstract void loadSplashImages();

  protected abstract void releaseSplashImages();

  /**
   * One frame of the splash: ms since the last frame and since the start; false when it is done
   */
  protected abstract boolean updateSplash(int elapsed, int now);

  protected abstract void paintSplash(Graphics g);

  protected abstract void paintMenuBackground(Graphics g);

  /**
   * The score board's tables: a row each, the title's string id, then each column's
   */
  public abstract int[][] getLevelTable();

  /**
   * A score board value as the table shows it
   */
  public abstract String formatValue(int table, int column, int value);

  /**
   * Applies the sound setting (3) to the sound
   */
  protected abstract void refreshSoundForScreen();
}
