import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The resource archives, read from two archives written here over the build's r0, for this
 * class's JVM only.
 */
public class ResourceStoreTest {

    static void write(File f, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    @Test
    public void theLastResourceOfASecondArchiveRunsToTheEndOfItsFile() throws Exception {
        // r0: the header, then resources 0-154 of a byte each; r1: resources 155 and 156.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r0 = new DataOutputStream(bytes);
        // The header is 155 + 3 ints, 632 bytes, so resource i of a byte each starts at 632 + i.
        for (int i = 0; i < 155; i++) {
            r0.writeInt(632 + i);
        }
        // Offsets of 155 and 156 in r1 (0 and 3), then 787, where r0's resources end.
        r0.writeInt(0);
        r0.writeInt(3);
        r0.writeInt(632 + 155);
        r0.write(new byte[155]);
        File first = new File("target/test-classes/r0");
        File second = new File("target/test-classes/r1");
        write(first, bytes.toByteArray());
        write(second, new byte[] {1, 2, 3, 4, 5, 6, 7});
        try {
            ResourceStore.load();
            assertArrayEquals(new byte[] {1, 2, 3}, ResourceStore.readBytes(155 | 1 << 16));
            // 156 has no end offset, so it runs from byte 3 to the file's end: 4 bytes.
            assertArrayEquals(new byte[] {4, 5, 6, 7}, ResourceStore.readBytes(156 | 1 << 16));
        } finally {
            first.delete();
            second.delete();
        }
    }
}
