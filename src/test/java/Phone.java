import java.io.File;
import java.lang.reflect.Field;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs Glass in MicroEmulator inside the test's JVM, with the phone's device file
 * and the JAD, and presses the phone's buttons as a user would. The record stores live in files
 * under target/home, so that a restart keeps them.
 */
final class Phone {

    /**
     * user.home is set here, so MicroEmulator's file record stores go under target/home.
     */
    static final File HOME = new File("target/home");

    private Phone() {
    }

    /** Starts the program on a phone with empty record stores and waits for the main menu. */
    static Glass start() throws Exception {
        // The record stores are kept under .microemulator; deleting it leaves them empty.
        deleteTree(new File(HOME, ".microemulator"));
        return restart();
    }

    /** Starts the program again, keeping the record stores, and waits for the main menu. */
    static Glass restart() throws Exception {
        System.setProperty("user.home", HOME.getAbsolutePath());
        // The running instance is destroyed before a new one starts.
        GameMIDlet old = GameMIDlet.getInstance();
        if (old != null) {
            old.destroyApp(true);
        }
        // "--rms file" keeps the record stores in files, which is why a restart keeps them.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device",
            "org/microemu/device/default/glass-phone.xml", "Glass", "--propertiesjad", "Glass.jad"});
        // The new instance must differ from the old one, so the previous instance's menu does not
        // count.
        waitFor("the main menu", () -> GameMIDlet.getInstance() != old && GameMIDlet.getInstance().current == GameMIDlet.getInstance().menu);
        return (Glass) GameMIDlet.getInstance();
    }

    /** Presses and releases a button of the phone: SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9. */
    static void press(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // A digit key also types its digit where a text field has the focus.
        input.buttonPressed(button(name), name.length() == 1 ? name.charAt(0) : '\0');
        // The button is held 40 ms before it is released.
        Thread.sleep(40);
        input.buttonReleased(button(name), '\0');
        // A few frames of the loop pass before the next press.
        Thread.sleep(150);
    }

    /** Presses a button and keeps it down. */
    static void hold(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button(name), '\0');
        Thread.sleep(150);
    }

    static void release(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonReleased(button(name), '\0');
        Thread.sleep(150);
    }

    private static J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getName().equals(name)) {
                return (J2SEButton) o;
            }
        }
        // An unknown button name throws.
        throw new IllegalArgumentException(name);
    }

    /** Moves the main menu's highlight to the entry and selects it. */
    static void choose(int entry) throws Exception {
        while (Globals.selectedIndex != entry) {
            press("DOWN");
        }
        press("SOFT1");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 15, condition);
    }

    static void waitFor(String what, int seconds, Condition condition) throws Exception {
        // Uses long arithmetic, so a large seconds value cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The condition is checked every 50 ms.
            Thread.sleep(50);
        }
    }

    static Glass game() {
        return (Glass) GameMIDlet.getInstance();
    }

    /** The game's own screen number (Glass.currentScreen). */
    static int screen() throws Exception {
        return (Integer) field(game(), "currentScreen");
    }

    /** A field of the game that only the game itself reads. */
    static Object field(Object owner, String name) throws Exception {
        // A Class as owner means a static field, read with a null instance.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // getDeclaredField sees only a class's own fields, so the search climbs the superclasses;
        // if no class declares the name, type becomes null and the loop throws
        // NullPointerException.
        while (!hasField(type, name)) {
            type = type.getSuperclass();
        }
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field f : type.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing one, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first, because File.delete does not remove a directory that still has
        // entries.
        f.delete();
    }
}
