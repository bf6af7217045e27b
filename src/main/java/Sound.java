import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the tunes (resources 5-9) through the phone's media player. A phone without a working
 * sound device plays nothing, and the game goes on.
 */
public final class Sound
{
  public boolean enabled = true;

  /**
   * The resource id of the tune that plays, -1 for none; it counts as playing even where the
   * phone has no sound device
   */
  int            tune   = -1;

  private Player player;

  /**
   * Plays the tune with the given resource id, loops times or for ever (-1), in place of the one
   * playing
   */
  public void play(int id, int loops)
  {
    // While sound is off, the request is dropped and tune keeps its value.
    if (!enabled)
      return;

    stop();

    // Set before the player is made, so a phone without a sound device still reports this tune.
    tune = id;

    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(ResourceStore.readBytes(id)), "audio/x-wav");

      player.setLoopCount(loops);

      player.start();
    }
    catch (Throwable t)
    {
      player = null;
    }
  }

  public void stop()
  {
    tune = -1;

    if (player != null)
    {
      try
      {
        player.close();
      }
      catch (Throwable t)
      {
      }

      player = null;
    }
  }

  public void setEnabled(boolean on)
  {
    enabled = on;

    if (!on)
      stop();
  }
}
