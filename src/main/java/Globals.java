import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Settings, record streams and the values shared by the screens. Settings 2 (language) and 3
 * (sound, 0 = on) last across runs in the record "g"; 9 continue (1) or new game (0), 10 no game
 * saved (1), 11 score board opened from the menu (1) last for the run. The named settings come
 * from the resource "p" (ResourceStore.readProperties).
 */
public final class Globals
{
  public static String   serverUrl;

  public static String   clientInfo;

  public static boolean  onlineEnabled;

  public static String   deviceInfo;

  public static String   inputDefault;

  public static boolean  summaryEnabled;

  public static String   tag7Text;

  public static String   tag8Text;

  /**
   * The entry that the open list highlights
   */
  public static int      selectedIndex;

  /**
   * The icon before each item of a list
   */
  public static Image    listIcon;

  private static int[]    settings;

  private static String[] inputTexts = { "", "" };

  private static String   outputName;

  private static ByteArrayOutputStream output;

  private Globals()
  {
  }

  /**
   * Reads the settings that last across runs
   */
  public static void loadSettings()
  {
    // No language stored yet (-1) and sound on (0) until the record says otherwise.
    settings = new int[] { 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // With no store "g", in is null and the first read fails into the catch, so the defaults above
    // stay.
    DataInputStream in = openInput("g");

    try
    {
      // The record holds the language and then the sound setting; setSetting writes them in this
      // same order.
      settings[2] = in.readInt();

      settings[3] = in.readInt();
    }
    catch (Exception e)
    {
    }

    // Nothing was opened for writing here, so this only ends the access.
    closeStore();
  }

  public static int getSetting(int i)
  {
    return settings[i];
  }

  public static void setSetting(int i, int value)
  {
    settings[i] = value;

    // The record "g" holds both lasting settings, so a change to either one rewrites both. Other
    // settings stay in memory for the run.
    if (i == 2 || i == 3)
    {
      DataOutputStream out = openOutput("g");

      try
      {
        out.writeInt(settings[2]);

        out.writeInt(settings[3]);
      }
      catch (Exception e)
      {
      }

      closeStore();
    }
  }

  /**
   * Opens the first record of the named store for reading, or gives null when there is none
   */
  public static DataInputStream openInput(String name)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore(name, false);

      // Record ids start at 1, so this is the store's first record. An empty record gives an empty
      // stream, and its first read throws.
      byte[] data = rs.getRecord(1);

      rs.closeRecordStore();

      return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Collects what is written until closeStore saves it as the first record of the named store
   */
  public static DataOutputStream openOutput(String name)
  {
    outputName = name;

    output = new ByteArrayOutputStream();

    return new DataOutputStream(output);
  }

  /**
   * Saves what openOutput collected; after a read it only ends the access
   */
  public static void closeStore()
  {
    if (output == null)
      return;

    byte[] data = output.toByteArray();

    // The buffer is dropped before the save, so a save that fails is lost and never retried.
    output = null;

    try
    {
      RecordStore rs = RecordStore.openRecordStore(outputName, true);

      // In a new store the first added record gets id 1, the same id that openInput reads.
      if (rs.getNumRecords() == 0)
        rs.addRecord(data, 0, data.length);
      else
        rs.setRecord(1, data, 0, data.length);

      rs.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  public static String getInputText(int i)
  {
    return inputTexts[i];
  }

  public static void setInputText(int i, String text)
  {
    inputTexts[i] = text;
  }
}
