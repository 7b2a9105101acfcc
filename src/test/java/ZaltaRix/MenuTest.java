/*
 * Checks the first screen and the three information screens of a freshly started MIDlet. Each
 * information screen is opened through its command on the main form and left again with Back. The
 * MIDlet is started once for the class, and checkScreen always ends back on the welcome form, so
 * the tests pass in either order.
 */
package ZaltaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static ZaltaRixMidlet midlet;

    @BeforeClass
    public static void startMidlet() {
        midlet = Emulator.start();
    }

    @Test
    public void startShowsTheWelcomeFormWithLogoAndMenu() throws Exception {
        // Matches the title exactly as the main form carries it.
        Form welcome = Emulator.awaitForm(midlet, "Wellcome!");
        assertSame(midlet.mainForm, welcome);
        assertNotNull(((ImageItem) welcome.get(0)).getImage());
        assertTrue(Emulator.text(welcome).contains("Choose \"Start\" from Menu"));
        assertEquals("Start,Exit,Help,About,Credits", Emulator.commands(welcome));
    }

    @Test
    public void helpAboutAndCreditsOpenWithTheirTextAndBackReturns() throws Exception {
        checkScreen(midlet.helpCommand, "Help", "upload your results", false);
        checkScreen(midlet.aboutCommand, "About ZaltaRix", "JBenchmark 3.0", true);
        checkScreen(midlet.creditsCommand, "Credits", "Borrowed materials", true);
    }

    private void checkScreen(Command command, String title, String text, boolean logo) throws Exception {
        midlet.commandAction(command, midlet.mainForm);
        Form form = Emulator.awaitForm(midlet, title);
        assertTrue(title, Emulator.text(form).contains(text));
        // logo is true only when the first item is an ImageItem holding an image; Help expects
        // none.
        assertEquals(title, logo, form.get(0) instanceof ImageItem && ((ImageItem) form.get(0)).getImage() != null);
        assertEquals("Back", Emulator.commands(form));

        midlet.commandAction(midlet.backCommand, form);
        // Waiting for the welcome form confirms that Back returned there before the next screen is
        // opened.
        Emulator.awaitForm(midlet, "Wellcome!");
    }
}
