import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: turns the text sources in the resource folder into the files that ResourceStore
 * reads. Run as "java src/build/ResourceBuilder.java SOURCE_DIR OUTPUT_DIR".
 * <ul>
 * <li>strings-*.txt, in name order, become l0, l1, ...: the locale code, the display name, the
 * byte position of each of the 193 strings, then the strings.</li>
 * <li>settings.txt becomes p: a tag byte and its value per line.</li>
 * <li>tables.txt becomes resources 151-153 of the archive r0, beside the blank placeholder
 * images (2, 3) and the silent tunes (5-9).</li>
 * </ul>
 */
public class ResourceBuilder {

    /**
     * Each locale file always holds exactly this many offsets, so adding a string means raising
     * this and rebuilding every l file.
     */
    static final int STRINGS = 193;
    /**
     * The archive header has one int per resource plus the end offset: (157 + 1) * 4 = 632 bytes.
     */
    static final int RESOURCES = 157;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] texts = src.listFiles((d, n) -> n.startsWith("strings-") && n.endsWith(".txt"));
        // listFiles gives no order, so the sort fixes which source becomes l0, l1 and so on.
        java.util.Arrays.sort(texts);
        for (int i = 0; i < texts.length; i++) {
            write(new File(out, "l" + i), language(lines(texts[i])));
        }
        write(new File(out, "p"), settings(lines(new File(src, "settings.txt"))));
        write(new File(out, "r0"), archive(lines(new File(src, "tables.txt"))));
    }

    /** The lines of a text source without comments and blank lines. */
    static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Only a "#" in the first column makes a comment line; tables.txt also strips trailing
            // "#" comments itself.
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
    }

    /** Lines "code=xx-XX", "name=..." and "N=text"; a missing index is an empty string. */
    static byte[] language(List<String> lines) throws IOException {
        String code = "", name = "";
        String[] strings = new String[STRINGS];
        java.util.Arrays.fill(strings, "");
        for (String line : lines) {
            int eq = line.indexOf('=');
            // A line without "=" makes substring throw, which stops the build.
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1);
            if (key.equals("code")) {
                code = value;
            } else if (key.equals("name")) {
                name = value;
            } else {
                // The index must be 0-192, or the array store throws; a repeated index keeps its
                // last value.
                strings[Integer.parseInt(key)] = value;
            }
        }
        if (code.length() != 5) {
            throw new IOException("the locale code must have five characters: " + code);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.writeUTF(code);
        h.writeUTF(name);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // Offsets count from the start of the file. With "en-GB" (7 bytes as UTF) and "English" (9
        // bytes), the head is 16 bytes and string 0 starts at 16 + 193 * 4 = 788.
        int start = head.size() + STRINGS * 4;
        for (int i = 0; i < STRINGS; i++) {
            // Each offset points at the two-byte length that writeUTF puts before the string, so
            // an empty string still takes 2 bytes.
            h.writeInt(start + body.size());
            b.writeUTF(strings[i]);
        }
        h.write(body.toByteArray());
        return head.toByteArray();
    }

    /** Lines "TAG name=value"; tags 3 and 6 hold a boolean, the others text. */
    static byte[] settings(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (String line : lines) {
            // The tag runs up to the first space and the value follows the first "=", so a line
            // with no space throws. writeByte keeps only the tag's low eight bits.
            int tag = Integer.parseInt(line.substring(0, line.indexOf(' ')));
            String value = line.substring(line.indexOf('=') + 1);
            d.writeByte(tag);
            if (tag == 3 || tag == 6) {
                // Any value other than "true", in any case, is stored as false.
                d.writeBoolean(Boolean.parseBoolean(value));
            } else {
                d.writeUTF(value);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The archive: 158 big-endian ints (the offset of each resource, then the end offset), then
     * the data. Every resource gets at least one byte, since a resource's size runs to the next
     * offset.
     */
    static byte[] archive(List<String> tableLines) throws IOException {
        byte[][] data = new byte[RESOURCES][];
        data[2] = png(12, 12, 0xffc0c0c0);
        data[3] = png(64, 32, 0xffffffff);
        for (int i = 5; i <= 9; i++) {
            data[i] = silentWav();
        }
        // Rows 0-17 go to 151, 18-21 to 152 and 22-29 to 153: six bytes a row, one per level.
        ByteArrayOutputStream[] tables = {new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        int expected = 0;
        for (String line : tableLines) {
            // A row label may carry a colon, as in "7:".
            String[] cells = line.split("#")[0].trim().split("\\s+");
            int row = Integer.parseInt(cells[0].replace(":", ""));
            // The check makes rows strictly 0, 1, 2... in order, each with six numbers.
            if (row != expected++ || cells.length != 7) {
                throw new IOException("table row out of order or not six values: " + line);
            }
            ByteArrayOutputStream t = tables[row < 18 ? 0 : row < 22 ? 1 : 2];
            for (int k = 1; k < 7; k++) {
                // write keeps only the low eight bits, so 256 is stored as 0 and -1 as 255.
                t.write(Integer.parseInt(cells[k]));
            }
        }
        if (expected != 30) {
            throw new IOException("tables.txt must hold rows 0-29");
        }
        for (int i = 0; i < 3; i++) {
            data[151 + i] = tables[i].toByteArray();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The data starts after the header, so resource 0 starts at 632.
        int offset = (RESOURCES + 1) * 4;
        for (int i = 0; i < RESOURCES; i++) {
            if (data[i] == null) {
                // Each empty slot becomes one zero byte, which keeps every offset strictly rising.
                data[i] = new byte[1];
            }
            d.writeInt(offset);
            offset += data[i].length;
        }
        // The end offset gives the reader the size of the last resource.
        d.writeInt(offset);
        for (int i = 0; i < RESOURCES; i++) {
            d.write(data[i]);
        }
        return bytes.toByteArray();
    }

    /** A blank placeholder image of one colour. */
    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A silent placeholder tune: a quarter second of 8 kHz, 8-bit mono PCM at its mid level. */
    static byte[] silentWav() throws IOException {
        // At 8000 samples a second, 2000 samples last 0.25 s.
        int samples = 2000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("RIFF");
        // WAV fields are little-endian and DataOutputStream writes big-endian, hence reverseBytes.
        // The RIFF size is 4 ("WAVE") + 24 (fmt chunk) + 8 (data header) + 2000 = 2036.
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        // The byte rate is 8000 samples * 1 channel * 1 byte.
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // For unsigned 8-bit PCM, 128 is the mid level, so the tune is silent.
            d.write(128);
        }
        return bytes.toByteArray();
    }
}
