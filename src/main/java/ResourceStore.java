/*
 * Loads images, byte blobs and localized strings packed into resource files, using the table of
 * 158 offsets at the start of "r0". load() must run first: it creates the instance that every
 * getResourceAsStream call uses, caches all images and blobs, and reads the strings of the stored
 * locale. Archive reads share one forward-only stream. streamPos records where it stands, so a
 * later resource in the same archive is reached by skipping ahead, not by reopening. Strings use a
 * second stream over the locale file "l<n>", tracked in the same way by stringPos.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceStore
{
  /**
   * Exists only to supply a Class for getResourceAsStream; created by load.
   */
  private static ResourceStore       instance      = null;

  /**
   * Entries 0-4 are images, 5-156 blobs, 157 the end of the first archive. A zero starts the next
   * archive, and a negative entry is minus the size of a resource stored in its own file.
   */
  private static int[]               offsets;

  /**
   * Byte position of each string in the current locale file, filled by selectLocale.
   */
  private static int[]               fileOffsets;

  /**
   * Byte position of stream within activeResource; -2 means no position can be reused.
   */
  private static int                 streamPos     = -2;

  private static DataInputStream     stream;

  private static String              activeResource;

  /**
   * Index of the string that stringStream is positioned at, or -2.
   */
  private static int                 stringPos     = -2;

  private static DataInputStream     stringStream;

  private static Image[]             images;

  private static String[]            strings;

  private static byte[][]            blobs;

  // Resource ids: bits 0-14 hold the index, bits 16-30 the archive number,
  // bit 31 marks a resource stored in a file of its own
  private static int                 ownFileFlag   = 0x80000000;

  private static String[]            locales       = null;

  private static String[]            localeCodes   = null;

  private static int                 locale        = 0;

  private static final int           archiveShift  = 16;

  private static final int           indexMask     = 0x7fff;

  private ResourceStore()
  {
  }

  /**
   * Errors are swallowed, so a failed load leaves whatever was read so far.
   */
  public static final void load()
  {
    if (instance == null)
      instance = new ResourceStore();

    try
    {
      readProperties();

      activeResource = "r0";

      InputStream raw = instance.getClass().getResourceAsStream(activeResource);

      stream = new DataInputStream(raw);

      offsets = new int[158];

      for (int i = 0; i < offsets.length; i++)
        offsets[i] = stream.readInt();

      // The table is 158 ints of 4 bytes, so the stream now stands at byte 632.
      streamPos = offsets.length * 4;

      // Counts zero entries. If offsets[3] is 0, resource 3 and those after it, up to the next
      // zero, get archive 1 in bits 16-30.
      int extFileId = 0;

      images = new Image[5];

      for (int i = 0; i < images.length; i++)
        if (offsets[i] >= 0)
        {
          if (offsets[i] == 0)
            extFileId++;

          images[i] = getImage(i | (extFileId << archiveShift));
        }

      blobs = new byte[152][];

      for (int i = 5; i < 157; i++)
        if (offsets[i] >= 0)
        {
          if (offsets[i] == 0)
            extFileId++;

          blobs[i - 5] = readBytes(i | (extFileId << archiveShift));
        }

      // Own-file resources are read in a second pass because each of them sets streamPos to -2,
      // which would force the archive reads above to reopen their file.
      for (int i = 0; i < 5; i++)
        if (offsets[i] < 0)
          images[i] = getImage(i | ownFileFlag);

      for (int i = 5; i < 157; i++)
        if (offsets[i] < 0)
          blobs[i - 5] = readBytes(i | ownFileFlag);

      stringPos = -2;

      strings = new String[193];

      fileOffsets = new int[strings.length];

      // Setting 2 supplies the locale index.
      selectLocale(Globals.getSetting(2));
    }
    catch (Exception e)
    {
    }
  }

  public static final byte[] readBytes(int id)
  {
    byte[] data = null;

    if (id == -1)
      return data;

    // Blobs cached by load are returned without any I/O.
    if ((id & indexMask) >= 5)
      data = blobs[(id & indexMask) - 5];

    if (data == null)
    {
      DataInputStream s = null;

      try
      {
        // Clearing bit 31 first keeps the arithmetic shift from going negative: 0x80000007 gives 0
        // instead of -32768.
        int fileId = (id & ~ownFileFlag) >> archiveShift;

        // The shared stream is reused only for a resource at or past its position in the same
        // archive. With streamPos 632 and an offset of 1000, it skips 368 bytes.
        if (streamPos != -2 && offsets[id & indexMask] >= streamPos && activeResource.equals("r" + fileId) && ((id & ownFileFlag) == 0))
        {
          int i;

          s = stream;

          i = offsets[id & indexMask] - streamPos;

          skipFully(s, i);
        }
        else
        {
          if (stream != null)
          {
            stream.close();
            stream = null;
          }

          // Set before openStream, so a following archive read from this file can reuse the
          // stream.
          activeResource = "r" + fileId;

          s = openStream(id);
        }

        data = new byte[getSize(id)];

        s.readFully(data);

        if ((id & ownFileFlag) == 0)
        {
          // Only archive streams are kept. The position becomes the end of this resource, ready
          // for the next one in order.
          streamPos = offsets[id & indexMask] + data.length;

          stream = s;
        }
        else
        {
          streamPos = -2;

          s.close();
        }
      }
      catch (Exception e)
      {
        // A read that fails closes its stream, and the next read reopens.
        streamPos = -2;

        try
        {
          if (s != null)
            s.close();
        }
        catch (Exception closing)
        {
        }
      }
    }

    return data;
  }

  /**
   * Returns a stream at the start of the resource: a cached blob in memory, a file named by the
   * index, or the archive skipped to its offset. Setting streamPos to -2 stops the next readBytes
   * from reusing the shared stream.
   */
  public static final DataInputStream openStream(int id)
  {
    DataInputStream s = null;

    if (id == -1)
    {
      streamPos = -2;

      return s;
    }

    try
    {
      if ((id & indexMask) >= 5)
      {
        int i = (id & indexMask) - 5;

        if (blobs[i] != null)
          s = new DataInputStream(new ByteArrayInputStream(blobs[i]));
      }

      if (s == null)
      {
        String file;

        if ((id & ownFileFlag) != 0)
        {
          // An own-file resource is named by its index in decimal, so 0x80000007 opens "7".
          file = "" + (id & indexMask);
        }
        else
        {
          int fileId = (id & ~ownFileFlag) >> archiveShift;

          file = "r" + fileId;
        }

        InputStream raw = instance.getClass().getResourceAsStream(file);

        s = new DataInputStream(raw);

        if ((id & ownFileFlag) == 0)
          skipFully(s, offsets[id & indexMask]);
      }
    }
    catch (Exception e)
    {
    }

    streamPos = -2;

    return s;
  }

  public static final Image getImage(int id)
  {
    Image i = null;

    if (id == -1)
      return i;

    // A cached image is returned as is. If the read or the decode fails, the result is null.
    if ((i = images[id & indexMask]) == null)
    {
      byte[] data = readBytes(id);

      try
      {
        i = Image.createImage(data, 0, data.length);
      }
      catch (Exception e)
      {
      }
    }

    return i;
  }

  public static final int getSize(int id) throws IOException
  {
    int size = 0;

    if (id == -1)
      return size;

    int offset = id & indexMask;

    if ((id & ownFileFlag) == 0)
    {
      int i = offset + 1;

      // Own-file entries are passed over to find the next archive entry.
      while (offsets[i] < 0)
        i++;

      // When the next offset is not larger, a new archive has started. The first archive's end
      // entry at 157 is used instead: offsets 100 and 0 with an end entry of 400 give 400 - 100 =
      // 300. A later archive has no end entry, so its last resource runs to the end of its file.
      int fileId = (id & ~ownFileFlag) >> archiveShift;

      if (i < 157 && offsets[i] > offsets[offset])
        size = offsets[i] - offsets[offset];
      else if (fileId == 0)
        size = offsets[157] - offsets[offset];
      else
      {
        InputStream raw = instance.getClass().getResourceAsStream("r" + fileId);

        byte[] buffer = new byte[256];

        int n;

        // Counts the whole file and subtracts the start offset. An offset of 500 in a 1200-byte
        // file gives 700.
        size = -offsets[offset];

        while ((n = raw.read(buffer)) > 0)
          size += n;

        raw.close();
      }
    }
    else
    {
      // An own-file entry holds minus its size, so -300 gives 300.
      size = -offsets[offset];
    }

    return size;
  }

  public static final void closeStreams()
  {
    try
    {
      if (stream != null)
      {
        // Resetting the positions makes the next read reopen its file.
        streamPos = -2;

        stream.close();

        stream = null;
      }

      if (stringStream != null)
      {
        stringPos = -2;

        stringStream.close();

        stringStream = null;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Probes "l0", "l1" and so on until one is missing. Each file starts with a code and a display
   * name, both as UTF strings. Only the first two characters of each code are kept.
   */
  public static final String[] loadLocales()
  {
    if (locales == null)
    {
      Vector names = new Vector();

      Vector codes = new Vector();

      try
      {
        InputStream raw;

        if (stringStream != null)
          stringStream.close();

        for (int i = 0; (raw = instance.getClass().getResourceAsStream("l" + i)) != null; i++)
        {
          stringStream = new DataInputStream(raw);

          codes.addElement(stringStream.readUTF());

          names.addElement(stringStream.readUTF());

          stringStream.close();

          stringStream = null;
        }
      }
      catch (IOException e)
      {
      }

      locales = new String[names.size()];

      for (int i = 0; i < locales.length; i++)
        locales[i] = (String) names.elementAt(i);

      localeCodes = new String[codes.size()];

      for (int i = 0; i < localeCodes.length; i++)
        localeCodes[i] = ((String) codes.elementAt(i)).substring(0, 2);

      // stringStream was closed in the loop, so no string position stays valid.
      stringPos = -2;
    }

    return locales;
  }

  /**
   * Matches the first two characters of microedition.locale against each file's code, so "de-DE"
   * matches a file whose code starts with "de". Returns -1 if no file matches or the property is
   * absent.
   */
  public static final int findLocale()
  {
    int l = -1;

    try
    {
      String micro = System.getProperty("microedition.locale");

      if (micro != null)
      {
        InputStream raw;

        int i = 0;

        if (stringStream != null)
          stringStream.close();

        for (; (raw = instance.getClass().getResourceAsStream("l" + i)) != null; i++)
        {
          stringStream = new DataInputStream(raw);

          String localeCode = stringStream.readUTF();

          stringStream.close();

          stringStream = null;

          if (localeCode.substring(0, 2).equals(micro.substring(0, 2)))
          {
            l = i;

            break;
          }
        }
      }

      stringPos = -2;
    }
    catch (Exception e)
    {
    }

    return l;
  }

  public static final void selectLocale(int l)
  {
    try
    {
      InputStream raw;

      // A missing file leaves the current locale in place.
      if ((raw = instance.getClass().getResourceAsStream("l" + l)) == null)
        return;

      if (stringStream != null)
        stringStream.close();

      stringStream = new DataInputStream(raw);

      // The header is 7 bytes and a UTF string, then one int per string, then every string in
      // order.
      skipFully(stringStream, 7);

      stringStream.readUTF();

      for (int i = 0; i < fileOffsets.length; i++)
        fileOffsets[i] = stringStream.readInt();

      // Reading every string fills the cache, so getFormattedString touches the stream only for
      // entries that are still null.
      for (int i = 0; i < strings.length; i++)
        strings[i] = stringStream.readUTF();

      stringPos = -2;

      locale = l;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Skips n bytes. skipBytes may skip fewer, so it is called until all are skipped; where it skips
   * none, one byte is read instead, which throws an EOFException at the end of the file.
   */
  private static void skipFully(DataInputStream s, int n) throws IOException
  {
    while (n > 0)
    {
      int skipped = s.skipBytes(n);

      if (skipped == 0)
      {
        s.readByte();

        skipped = 1;
      }

      n -= skipped;
    }
  }

  /**
   * Replaces only the first match: replace("%U of %U", "%U", "3") gives "3 of %U".
   */
  private static String replace(String txt, String from, String to)
  {
    int i;

    if ((i = txt.indexOf(from)) >= 0)
      return txt.substring(0, i) + to + txt.substring(i + from.length());

    return txt;
  }

  public static final synchronized String getString(int s)
  {
    return getFormattedString(s, null);
  }

  /**
   * Synchronized together with getString, so that two callers cannot move stringStream between a
   * skip and its read.
   */
  public static final synchronized String getFormattedString(int s, String[] tokens)
  {
    String txt = null;

    if (s == -1)
      return txt;

    try
    {
      if ((txt = strings[s]) == null)
      {
        // The stream is reopened when its position is unknown or lies past the wanted string.
        if (stringPos == -2 || s < stringPos)
        {
          if (stringStream != null)
          {
            stringStream.close();

            stringStream = null;
          }

          InputStream raw = instance.getClass().getResourceAsStream("l" + locale);

          stringStream = new DataInputStream(raw);

          skipFully(stringStream, fileOffsets[s]);
        }
        else
        {
          // Skips forward from the current string. With stringPos 10 and s 12, this passes the
          // bytes of strings 10 and 11.
          skipFully(stringStream, fileOffsets[s] - fileOffsets[stringPos]);
        }

        txt = stringStream.readUTF();

        // Index 192 is the last of the 193 strings, so after it no next position exists.
        if (s < 192)
        {
          stringPos = s + 1;
        }
        else
        {
          stringPos = -2;
        }

        strings[s] = txt;
      }

      if (tokens != null)
      {
        // A single token fills "%U". Several tokens fill "%0U", "%1U" and so on, the first match
        // of each.
        if (tokens.length == 1)
        {
          txt = replace(txt, "%U", tokens[0]);
        }
        else
          for (int i = 0; i < tokens.length; i++)
            txt = replace(txt, "%" + i + "U", tokens[i]);
      }
    }
    catch (Exception e)
    {
    }

    return txt;
  }

  /**
   * The codes are read on first use.
   */
  public static final String[] getLocaleCodes()
  {
    if (localeCodes == null)
      loadLocales();

    return localeCodes;
  }

  /**
   * Reads tag/value pairs from "p" until the end of the file, which ends with an EOFException. An
   * unknown tag reads no value, so its value bytes are taken as the next tags. Any other I/O error
   * ends the reading early, and the file is closed in either case.
   */
  private static void readProperties()
  {
    InputStream raw;

    if ((raw = instance.getClass().getResourceAsStream("p")) != null)
    {
      DataInputStream s = new DataInputStream(raw);

      try
      {
        while (true)
        {
          switch (s.readByte())
          {
          case 1:
            Globals.serverUrl = s.readUTF();

            break;

          case 2:
            Globals.clientInfo = s.readUTF();

            break;

          case 3:
            Globals.onlineEnabled = s.readBoolean();

            break;
            
          case 4:
            Globals.deviceInfo = s.readUTF();

            break;

          case 5:
            Globals.inputDefault = s.readUTF();

            break;

          case 6:
            Globals.summaryEnabled = s.readBoolean();

            break;
            
          case 7:
            Globals.tag7Text = s.readUTF();

            break;

          case 8:
            Globals.tag8Text = s.readUTF();

            break;
          }
        }
      }
      catch (EOFException e)
      {
      }
      catch (IOException e)
      {
        return;
      }
      finally
      {
        try
        {
          s.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }
}
