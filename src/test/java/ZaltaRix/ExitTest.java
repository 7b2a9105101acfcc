package ZaltaRix;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * This test starts its own MIDlet, since the host runs one per JVM.
 */
public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        ZaltaRixMidlet midlet = Emulator.start();
        midlet.commandAction(midlet.exitCommand, midlet.mainForm);
        // the host hands the display back to its launcher once the MIDlet is destroyed
        Emulator.await("the launcher", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
