import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one text box and list that every screen shows: a title, then wrapped text that scrolls by
 * pages, or a list whose highlighted entry is Globals.selectedIndex. In texts the two characters
 * backslash and n break a line. The game's message box (the open that takes colours) sits inside
 * a frame the game draws, and stays pending until it is dismissed, so it can be shown again on
 * resume.
 */
public final class Dialog
{
  /**
   * Whether the game's message box is open
   */
  public static boolean messagePending;

  /**
   * The text of the game's message box
   */
  public static String  pendingText;

  private static Font   font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  private static boolean framed;

  private static String  title;

  private static Image   icon;

  private static String[] lines = new String[0];

  private static String[] items;

  private static Image[] itemIcons;

  private static int[]   indents;

  private static Image   itemIcon;

  private static int     x, y, width, height, margin, lineGap;

  private static int     firstLine;

  // Text, title bar and highlight colours of the boxes that draw their own background
  private static final int[] BOX_COLOURS = { 0xffffff, 0x3a4f9a, 0x6f86d6 };

  private static int[]   colours = BOX_COLOURS;

  private static int     background = 0x1c2a5c;

  private Dialog()
  {
  }

  /**
   * Opens a text box with a title. A width or height of -1 takes the screen, less the soft key
   * strip.
   */
  public static void open(Image titleIcon, String titleText, int left, int top, int inset, int w, int h, String text)
  {
    // place must run before setText, because wrapping uses the width and margins it sets.
    place(left, top, w, h, inset, 1);
    framed = false;
    colours = BOX_COLOURS;
    title = titleText;
    icon = titleIcon;
    items = null;
    setText(text == null ? "" : text);
  }

  /**
   * Opens the game's message box inside the frame the game draws, in the given colours (text,
   * title, highlight)
   */
  public static void open(int left, int top, int w, int h, int inset, int gap, int[] textColours)
  {
    place(left, top, w, h, inset, gap);
    framed = true;
    colours = textColours;
    // The message box has no title, so all its rows hold text.
    title = null;
    icon = null;
    items = null;
    messagePending = true;
  }

  /**
   * Opens a list of count entries, each set by setItem
   */
  public static void openList(int count, Image titleIcon, String titleText, int left, int top, int inset, int w, int h, Image entryIcon)
  {
    // Opening through the text box clears items first; the list arrays are then made for count
    // entries.
    open(titleIcon, titleText, left, top, inset, w, h, null);
    items = new String[count];
    itemIcons = new Image[count];
    indents = new int[count];
    itemIcon = entryIcon;
  }

  public static void setItem(int i, Image entryIcon, String text, int indent)
  {
    // i must be below the count given to openList.
    items[i] = text;
    itemIcons[i] = entryIcon;
    indents[i] = indent;
  }

  public static void setText(String text)
  {
    // Only the game's message box keeps its text for showing again on resume.
    if (framed)
      pendingText = text;

    lines = wrap(text, width - 2 * margin);
    firstLine = 0;
  }

  /**
   * Shows the text from the given line on
   */
  public static void setView(int line)
  {
    firstLine = line;
    scroll(0);
  }

  /**
   * Moves one page down (1) or up (-1), or keeps the view inside the text (0)
   */
  public static void scroll(int direction)
  {
    int page = visibleLines();
    // A page moves one line less than the view, so the last line stays as context; a one-line view
    // moves by 1.
    firstLine += direction * (page > 1 ? page - 1 : 1);
    if (firstLine > lines.length - page)
      firstLine = lines.length - page;
    if (firstLine < 0)
      firstLine = 0;
  }

  /**
   * Whether the last line of the text is in view
   */
  public static boolean isAtEnd()
  {
    // Text shorter than a page is always at its end.
    return firstLine + visibleLines() >= lines.length;
  }

  /**
   * Closes the game's message box
   */
  public static void dismiss()
  {
    messagePending = false;
    pendingText = null;
    // Emptying the lines leaves nothing for a later paint to draw.
    lines = new String[0];
  }

  public static void paint(Graphics g)
  {
    int lineHeight = font.getHeight() + lineGap;
    int top = y + margin;
    if (!framed)
    {
      // Down to the bottom of the screen, so that the soft key strip is drawn on a clean ground.
      g.setClip(x, y, width, GameMIDlet.screenHeight - y);
      g.setColor(background);
      g.fillRect(x, y, width, GameMIDlet.screenHeight - y);
    }
    g.setClip(x, y, width, height);
    g.setFont(font);
    if (title != null)
    {
      g.setColor(colours[1]);
      g.fillRect(x, y, width, lineHeight + 2 * margin);
      int left = x + margin;
      if (icon != null)
      {
        g.drawImage(icon, left, top, Graphics.LEFT | Graphics.TOP);
        left += icon.getWidth() + 2;
      }
      g.setColor(colours[0]);
      g.drawString(title, left, top, Graphics.LEFT | Graphics.TOP);
      top += lineHeight + 2 * margin;
    }
    int rows = visibleLines();
    if (items != null)
    {
      // The list scrolls so that the highlighted entry stays in view.
      int first = Globals.selectedIndex - rows + 1;
      if (first < 0)
        first = 0;
      for (int i = first; i < items.length && i < first + rows; i++, top += lineHeight)
      {
        int left = x + margin + indents[i];
        if (i == Globals.selectedIndex)
        {
          g.setColor(colours[2]);
          g.fillRect(x, top, width, lineHeight);
        }
        Image entryIcon = itemIcons[i] != null ? itemIcons[i] : itemIcon;
        if (entryIcon != null)
        {
          g.drawImage(entryIcon, left, top + lineHeight / 2, Graphics.LEFT | Graphics.VCENTER);
          left += entryIcon.getWidth() + 2;
        }
        g.setColor(colours[0]);
        if (items[i] != null)
          g.drawString(items[i], left, top, Graphics.LEFT | Graphics.TOP);
      }
    }
    else
    {
      g.setColor(colours[0]);
      for (int i = firstLine; i < lines.length && i < firstLine + rows; i++, top += lineHeight)
        g.drawString(lines[i], x + margin, top, Graphics.LEFT | Graphics.TOP);
    }
    // The full-screen clip is restored, so later drawing is not cut to the box.
    g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
  }

  private static void place(int left, int top, int w, int h, int inset, int gap)
  {
    x = left;
    y = top;
    width = w < 0 ? GameMIDlet.screenWidth : w;
    // The soft key labels take the bottom strip of the screen.
    height = h < 0 ? GameMIDlet.screenHeight - font.getHeight() - 6 : h;
    margin = 2 + inset;
    lineGap = gap;
    firstLine = 0;
  }

  private static int visibleLines()
  {
    int lineHeight = font.getHeight() + lineGap;
    int rows = (height - 2 * margin) / lineHeight;
    // The title takes one row.
    return title != null ? rows - 1 : rows;
  }

  /**
   * Breaks the text at each backslash-n pair and wraps it into lines no wider than w
   */
  private static String[] wrap(String text, int w)
  {
    java.util.Vector out = new java.util.Vector();
    int start = 0;
    // The "<=" gives a last, empty line after a trailing break, and one empty line for empty text.
    while (start <= text.length())
    {
      int end = text.indexOf("\\n", start);
      if (end < 0)
        end = text.length();
      String paragraph = text.substring(start, end);
      // Each line takes as many words as fit; a word wider than the box stands alone.
      while (font.stringWidth(paragraph) > w)
      {
        int cut = paragraph.length();
        // This backs up to a space such that the text before it fits; cut - 1 is that space, which
        // is dropped.
        while (cut > 0 && (paragraph.charAt(cut - 1) != ' ' || font.stringWidth(paragraph.substring(0, cut - 1)) > w))
          cut--;
        if (cut == 0)
          cut = paragraph.indexOf(' ') + 1;
        if (cut == 0)
          break;
        out.addElement(paragraph.substring(0, cut - 1));
        paragraph = paragraph.substring(cut);
      }
      out.addElement(paragraph);
      // This skips the two characters of the break.
      start = end + 2;
    }
    String[] result = new String[out.size()];
    out.copyInto(result);
    return result;
  }
}
