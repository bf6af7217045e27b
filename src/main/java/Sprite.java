import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture of the game with its frames and animations. The art is missing, so every sprite and
 * every loadImage result is a blank placeholder of one fixed size, kept by its id: it has one
 * frame, which every frame index draws, and animations of a fixed length.
 */
public final class Sprite
{
  private static final int  SIZE     = 16;

  /**
   * Length of every animation, in ms
   */
  private static final int  DURATION = 600;

  private static Hashtable  images;

  public int                frame;

  public int                animation;

  private Image             image;

  private int               time;

  private boolean           loop;

  // One frame: image, x and y in it, then width and height.
  private int[][]           frames   = { { 0, 0, 0, SIZE, SIZE } };

  /**
   * A sprite of the given kind (0 a figure, 1 a piece of scenery) whose data has the given id
   */
  public Sprite(int type, int id)
  {
    // The kind is not used; only the id picks the image.
    image = loadImage(id);
  }

  /**
   * The image with the given id; a blank placeholder, made once for each id
   */
  public static Image loadImage(int id)
  {
    // Made on first use and again after releaseResources.
    if (images == null)
      loadResources();

    Integer key = new Integer(id);

    Image i = (Image) images.get(key);

    // Each id gets one image, shared by every sprite with that id.
    if (i == null)
    {
      i = Image.createImage(SIZE, SIZE);

      images.put(key, i);
    }

    return i;
  }

  /**
   * Prepares the store of shared images
   */
  public static void loadResources()
  {
    images = new Hashtable();
  }

  /**
   * Frees the shared images, Glass's included; they are made again when next asked for
   */
  public static void releaseResources()
  {
    // Sprites made before this keep their images; later ones get new blank ones.
    images = null;

    Glass.images = null;
  }

  /**
   * Draws the current frame with its reference point, the middle of the frame, at x and y
   */
  public void draw(Graphics g, int x, int y)
  {
    // Draws centred on x and y: at x 100 the image's left edge is at 92.
    g.drawImage(image, x - getOffsetX(), y - getOffsetY(), Graphics.LEFT | Graphics.TOP);
  }

  public void setFrame(int f)
  {
    frame = f;
  }

  /**
   * Shows the given animation from its start
   */
  public void setAnimation(int a)
  {
    // Keeps loop as it is; only startAnimation sets it.
    animation = a;

    time = 0;
  }

  public void startAnimation(int a, boolean looping, boolean restart)
  {
    animation = a;

    loop = looping;

    // With restart false, a repeated call keeps the animation going without a jump.
    if (restart)
      time = 0;
  }

  public void update(int ms)
  {
    time += ms;

    // A looping time wraps: 550 plus 100 becomes 50. A one-off time keeps growing until hasEnded.
    if (loop)
      time %= DURATION;
  }

  /**
   * Whether an animation that does not loop has ended
   */
  public boolean hasEnded()
  {
    return !loop && time >= DURATION;
  }

  public int getDuration()
  {
    return DURATION;
  }

  public int getWidth()
  {
    return SIZE;
  }

  public int getHeight()
  {
    return SIZE;
  }

  public int getOffsetX()
  {
    return SIZE / 2;
  }

  public int getOffsetY()
  {
    return SIZE / 2;
  }

  public int[][] getFrames()
  {
    return frames;
  }
}
