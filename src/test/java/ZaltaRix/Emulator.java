package ZaltaRix;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet with its descriptor in MicroEmulator's headless host, in this JVM (one MIDlet a JVM),
 * and reads what its screens show.
 */
public class Emulator {
    /**
     * This runs MicroEmulator in this JVM. --usesystemclassloader loads the MIDlet from the test
     * classpath, and --propertiesjad supplies descriptor properties such as MIDlet-Version.
     */
    public static ZaltaRixMidlet start() {
        Headless.main(new String[] {"--usesystemclassloader", "ZaltaRix.ZaltaRixMidlet", "--propertiesjad", "src/main/jad/ZaltaRix.jad"});
        return (ZaltaRixMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * This polls every 50 ms. Past millis, it throws an AssertionError naming what it waited for,
     * so a hang fails with a readable reason.
     */
    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the display shows a form titled title, and returns it.
     */
    public static Form awaitForm(ZaltaRixMidlet midlet, String title) throws InterruptedException {
        await("the form " + title, 5000, () -> midlet.display.getCurrent() instanceof Form
                && title.equals(midlet.display.getCurrent().getTitle()));
        return (Form) midlet.display.getCurrent();
    }

    /**
     * Only StringItems are read, and text appended to a Form becomes one. Images and TextFields
     * are skipped.
     */
    public static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for(int i = 0; i < form.size(); i++) {
            if(form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    /**
     * The labels of the commands on a screen, in the order they were added (MIDP has no getter for them).
     */
    public static String commands(Displayable screen) throws Exception {
        // getCommands is not public on the emulator's Displayable, so it is reached by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        StringBuilder labels = new StringBuilder();
        for(Object command : (Vector<?>) getCommands.invoke(screen)) {
            labels.append(labels.length() == 0 ? "" : ",").append(((Command) command).getLabel());
        }
        return labels.toString();
    }
}
