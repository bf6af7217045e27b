import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The built-in screen. It switches between the screens (2 the main menu, 4 the game, 5 the score
 * board, 6 the SMS summary), shows the main menu, and is the display the score board and the SMS
 * summary drive: a list, a message or text entry in Dialog, with their commands on the soft keys.
 * Text is typed on the phone keypad: letters by repeated presses of 2-9 and a space on 0, or
 * digits.
 */
public final class GameDisplay implements GameScreen
{
  public static final int  MENU        = 2;

  public static final int  GAME        = 4;

  public static final int  SCORE_BOARD = 5;

  public static final int  SUMMARY     = 6;

  private static final String[] KEYPAD  = { " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

  /**
   * A press of the same key within this many ms changes the last letter instead of adding one
   */
  private static final int MULTI_TAP   = 1000;

  private GameMIDlet       midlet;

  private CommandManager   commandBar;

  /**
   * 0 a list, 1 a message, 2 the main menu, 3 text entry
   */
  private int              mode;

  private int              count;

  private boolean          digitsOnly;

  private Command[]        commands;

  private Command          clearCommand;

  private Command          selectCommand;

  /**
   * -1 means no letter is being tapped.
   */
  private int              tapKey      = -1;

  private int              tapCount;

  private int              tapTimer;

  /**
   * Whether the main menu lists the languages
   */
  private boolean          languages;

  /**
   * -1 means no menu entry waits to be carried out.
   */
  private int              chosen      = -1;

  public GameDisplay(GameMIDlet m, CommandManager c)
  {
    midlet = m;

    commandBar = c;
  }

  /**
   * Makes the given screen the current one and shows it
   */
  public void show(int screen)
  {
    GameScreen next;

    switch (screen)
    {
    case MENU:
      next = this;
      break;
    case GAME:
      next = (GameScreen) midlet;
      break;
    case SCORE_BOARD:
      next = midlet.scoreBoard;
      break;
    case SUMMARY:
      next = midlet.summaryScreen;
      break;
    default:
      return;
    }

    // The commands put up through this display (the menu's, or those of the module that drove it)
    // leave with it; the screen shown puts up its own.
    removeCommands();

    // The screen is ready before it gets the frames and keys.
    next.onResume();

    midlet.current = next;
  }

  /**
   * Sets the display's mode and entry count without changing its commands
   */
  public void setMode(int m, int n)
  {
    mode = m;

    count = n;
  }

  /**
   * Puts commands on the soft keys, in place of the ones set before, for a list of n entries
   * (mode 0), a message (1) or text entry (3) of letters (n = 0) or digits (n = 1)
   */
  public void setupScreen(int m, int n, Command[] newCommands)
  {
    removeCommands();

    setMode(m, n);

    commands = newCommands;

    // A new screen always starts a new letter.
    tapKey = -1;

    if (commands != null)
      for (int i = 0; i < commands.length; i++)
        commandBar.addCommand(commands[i], null);

    if (mode == 3)
    {
      // digitsOnly is set only here, for text entry.
      digitsOnly = n == 1;

      showInput();
    }
  }

  private void removeCommands()
  {
    if (commands != null)
      for (int i = 0; i < commands.length; i++)
        commandBar.removeCommand(commands[i]);

    if (clearCommand != null)
      commandBar.removeCommand(clearCommand);

    commands = null;

    clearCommand = null;
  }

  /**
   * Shows the typed text; while there is some, the right soft key clears its last character
   */
  private void showInput()
  {
    String text = Globals.getInputText(0);

    Dialog.setText(text + "_");

    if (text.length() > 0 && clearCommand == null)
    {
      clearCommand = new Command(ResourceStore.getString(16), Command.CANCEL, 1);

      commandBar.addCommand(clearCommand, null);
    }
    else if (text.length() == 0 && clearCommand != null)
    {
      commandBar.removeCommand(clearCommand);

      clearCommand = null;

      // The screen's own right-hand command comes back.
      for (int i = 0; commands != null && i < commands.length; i++)
        if (commands[i].getCommandType() == Command.BACK || commands[i].getCommandType() == Command.CANCEL)
          commandBar.addCommand(commands[i], null);
    }
  }

  private void openMenu()
  {
    String[] entries;

    if (languages)
    {
      entries = ResourceStore.loadLocales();
    }
    else
    {
      // The third entry follows setting 3: string 11 when it is 0, 12 otherwise.
      entries = new String[] { ResourceStore.getString(9), ResourceStore.getString(10),
                               ResourceStore.getString(Globals.getSetting(3) == 0 ? 11 : 12), ResourceStore.getString(13),
                               ResourceStore.getString(14), ResourceStore.getString(15) };
    }

    Dialog.openList(entries.length, null, ResourceStore.getString(languages ? 13 : 1), 0, 0, 0, -1, -1, null);

    for (int i = 0; i < entries.length; i++)
      Dialog.setItem(i, null, entries[i], 0);

    selectCommand = new Command(ResourceStore.getString(4), Command.OK, 1);

    setupScreen(0, entries.length, new Command[] { selectCommand });

    // setupScreen sets mode 0, so mode 2 is set after it to let fire and select choose entries.
    mode = 2;

    // This comes after setupScreen; the language list opens on the stored language.
    Globals.selectedIndex = languages ? Globals.getSetting(2) : 0;
  }

  public void updateGame(int tick, int time)
  {
    // A letter is taken once its key rests long enough.
    if (tapKey >= 0)
    {
      tapTimer += tick;

      // The timer restarts with each letter, so a key that rests over 1000 ms starts a new letter
      // next time.
      if (tapTimer > MULTI_TAP)
        tapKey = -1;
    }
  }

  public void paintScreen(Graphics g, boolean skipBorder)
  {
    midlet.paintMenuBackground(g);

    Dialog.paint(g);
  }

  public void handleKeyPressed(int keyCode, int gameAction)
  {
    if (mode == 3)
    {
      type(keyCode);
    }
    else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
    {
      if (mode == 1)
        Dialog.scroll(-1);
      else if (count > 0)
        Globals.selectedIndex = (Globals.selectedIndex + count - 1) % count;
    }
    else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
    {
      if (mode == 1)
        Dialog.scroll(1);
      else if (count > 0)
        Globals.selectedIndex = (Globals.selectedIndex + 1) % count;
    }
    else if ((gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && mode == 2)
    {
      chosen = Globals.selectedIndex;
    }
  }

  private void type(int keyCode)
  {
    // KEY_NUM0 to KEY_NUM9 are the consecutive codes '0'-'9', so key is the digit pressed.
    int key = keyCode - Canvas.KEY_NUM0;

    if (key < 0 || key > 9)
      return;

    String text = Globals.getInputText(0);

    if (digitsOnly)
    {
      text = text + key;
    }
    else if (KEYPAD[key].length() > 0)
    {
      // Pressing the same key again before it rests changes the last letter to the key's next one.
      if (key == tapKey && text.length() > 0)
      {
        // On 7 ("PQRS"), the fourth press gives S and the fifth wraps back to P.
        tapCount = (tapCount + 1) % KEYPAD[key].length();

        text = text.substring(0, text.length() - 1);
      }
      else
      {
        tapCount = 0;
      }

      text = text + KEYPAD[key].charAt(tapCount);

      tapKey = key;

      tapTimer = 0;
    }

    Globals.setInputText(0, text);

    showInput();
  }

  public void handleKeyReleased(int keyCode, int gameAction)
  {
  }

  public void onCommand(Command c)
  {
    if (c == clearCommand)
    {
      String text = Globals.getInputText(0);

      // clearCommand exists only while there is text, so the cut never runs on an empty string.
      Globals.setInputText(0, text.substring(0, text.length() - 1));

      tapKey = -1;

      showInput();
    }
    else if (c == selectCommand && mode == 2)
    {
      chosen = Globals.selectedIndex;
    }
  }

  public void onResume()
  {
    openMenu();
  }

  /**
   * Carries out the main menu entry that was chosen
   */
  public void processPending()
  {
    int entry = chosen;

    // The choice is cleared before it is carried out, so it runs once.
    chosen = -1;

    if (entry < 0)
      return;

    if (languages)
    {
      ResourceStore.selectLocale(entry);

      // Setting 2 holds the language's index in the list from loadLocales.
      Globals.setSetting(2, entry);

      languages = false;

      openMenu();

      return;
    }

    switch (entry)
    {
    case 0:
      Globals.setSetting(9, 1);
      // show runs the game's onResume with setting 9 at 1.
      show(GAME);
      break;
    case 1:
      Globals.setSetting(9, 0);
      Globals.setSetting(10, 0);
      show(GAME);
      // A later resume continues this game instead of starting another.
      Globals.setSetting(9, 1);
      break;
    case 2:
      Globals.setSetting(3, Globals.getSetting(3) == 0 ? 1 : 0);
      midlet.refreshSoundForScreen();
      openMenu();
      // openMenu resets the highlight to 0; it is kept on the sound entry instead.
      Globals.selectedIndex = 2;
      break;
    case 3:
      languages = true;
      openMenu();
      break;
    case 4:
      Globals.setSetting(11, 1);
      show(SCORE_BOARD);
      break;
    case 5:
      midlet.exit();
      break;
    }
  }
}
