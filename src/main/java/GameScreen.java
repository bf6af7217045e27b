import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameMIDlet's loop drives while it is the current one: the game, the main menu
 * (GameDisplay), the score board and the SMS summary.
 */
public interface GameScreen
{
  /**
   * One frame of the loop: ms since the last frame, and ms since the start
   */
  void updateGame(int tick, int time);

  void paintScreen(Graphics g, boolean skipBorder);

  /**
   * A screen gets both the raw key code and its game action, so it can act on the digit keys or on
   * the arrows.
   */
  void handleKeyPressed(int keyCode, int gameAction);

  void handleKeyReleased(int keyCode, int gameAction);

  void onCommand(Command c);

  /**
   * The screen is shown, or the application comes back from the background
   */
  void onResume();

  /**
   * Applies a change of screen that was requested during the frame
   */
  void processPending();
}
