/*
 * Drives one MIDlet instance through a whole benchmark run in fixed name order, so each test
 * starts from the state the previous one left. test1 acts while the benchmark is still going,
 * test2 waits for it to finish, and the later tests use that finished result. A separate JVM runs
 * the results server, and the upload tests reach it through the HTTPS proxy system properties; its
 * answers are checked on the Uploading form and its stored records in a text file. test6 stops
 * that server, so it must stay last.
 */
package ZaltaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One benchmark run, as a user drives it: Start, Upload result and Restart while it runs, the Results
 * form when it ends, then uploads of that result over HTTPS to the results-server stand-in through the proxy
 * setting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BenchmarkTest {
    /**
     * Shared by every test and started only once, in startMidletAndServer.
     */
    private static ZaltaRixMidlet midlet;
    private static Process server;
    /**
     * The server is given this path and writes the uploads it stores there; test4 and test5 count
     * its lines.
     */
    private static Path uploads = Paths.get("target", "uploads-test.txt");

    @BeforeClass
    public static void startMidletAndServer() throws Exception {
        midlet = Emulator.start();
        // Deleted first so the line counts in test4 and test5 see only this run's uploads.
        Files.deleteIfExists(uploads);
        // Runs the server source with this JVM's java launcher, passing "0" and the uploads file;
        // merging stderr into stdout means the first line read can come from either stream.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/ResultsServer.java", "0", uploads.toString()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no upload is attempted before that
        // line appears.
        String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("https.proxyHost", "localhost");
        // Takes the digits from text such as "... port 43210, ..." and uses them as the proxy
        // port.
        System.setProperty("https.proxyPort", listening.replaceAll(".*port (\\d+),.*", "$1"));
        // The trust store lies beside the uploads file in target, and through it HTTPS accepts the
        // server's certificate.
        System.setProperty("javax.net.ssl.trustStore", uploads.resolveSibling("benchsite.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "benchsite");
    }

    @AfterClass
    public static void stopServer() {
        // Also stops the server when test6 did not get as far as destroying it.
        server.destroy();
    }

    @Test
    public void test1UploadResultWhileRunningOffersRestartThatRunsAgain() throws Exception {
        midlet.commandAction(midlet.startCommand, midlet.mainForm);
        Emulator.await("the canvas", 5000, () -> midlet.display.getCurrent() == midlet.benchmarkCanvas);
        // Waits up to 30 s for the canvas state to reach 3, which this test's message takes as the
        // texturing test.
        Emulator.await("the texturing test", 30000, () -> midlet.benchmarkCanvas.state >= 3);
        Emulator.await("the black background with the white live counter", 5000, BenchmarkTest::canvasShowsCounter);

        // With no finished result yet, Upload result shows a notice that offers Back and Restart
        // instead of the upload fields.
        midlet.commandAction(midlet.uploadResultCommand, midlet.benchmarkCanvas);
        Form upload = Emulator.awaitForm(midlet, "Upload results");
        assertTrue(Emulator.text(upload).contains("You don't have finished JBenchmark results"));
        assertEquals("Back,Restart", Emulator.commands(upload));
        midlet.commandAction(midlet.backCommand, upload);
        Emulator.await("the running canvas", 5000, () -> midlet.display.getCurrent() == midlet.benchmarkCanvas);

        midlet.commandAction(midlet.uploadResultCommand, midlet.benchmarkCanvas);
        upload = Emulator.awaitForm(midlet, "Upload results");
        midlet.commandAction(midlet.restartCommand, upload);
        // Restart sets the state back to 1 or below; test2 then waits for this second run to
        // finish.
        Emulator.await("the triangle test again", 5000, () -> midlet.benchmarkCanvas.state <= 1);
        Emulator.await("the canvas after Restart", 5000, () -> midlet.display.getCurrent() == midlet.benchmarkCanvas);
    }

    @Test
    public void test2RunEndsOnTheResultsForm() throws Exception {
        // Allows up to 150 s for the run restarted in test1 to finish.
        Emulator.await("the end of the run", 150000, () -> midlet.result.finished);
        Form results = Emulator.awaitForm(midlet, "Results");
        assertTrue(midlet.result.trianglesPerSecond > 0 && midlet.result.ktexelsPerSecond > 0);
        assertTrue(midlet.result.lowQualityScore > 0 && midlet.result.highQualityScore > 0);

        String text = Emulator.text(results);
        // The Results text must hold these lines in exactly this order and spacing, with a blank
        // line before the version.
        assertTrue(text, text.contains("ZaltaRix HQ: " + midlet.result.highQualityScore + "\nZaltaRix LQ: "
                + midlet.result.lowQualityScore + "\nTriangles ps: " + midlet.result.trianglesPerSecond
                + "\nKTexels ps: " + midlet.result.ktexelsPerSecond + "\n\nJBenchmark version: 3.0"
                + "\nScreen (canvas) width: " + midlet.benchmarkCanvas.getWidth()));
        // 256 is the maxTextureDimension that Graphics3D.getProperties reports in this test setup.
        assertTrue(text, text.contains("Max Texture Dimension: 256"));
        assertTrue(text, text.contains("Color screen: " + midlet.result.hasColor + "\nNumber of colors: " + midlet.result.numColors));
        assertTrue(Emulator.commands(results).contains("Upload result"));
    }

    @Test
    public void test3PlasmaTextureCoversTheWholeTexture() {
        // a mutable image starts white, a colour that colorForValue never gives
        for(int pixel : pixels(midlet.benchmarkCanvas.createTextureImage())) {
            // Masking off the alpha byte compares only RGB, so a white pixel fails the test
            // whatever its alpha.
            assertNotEquals(0xffffff, pixel & 0xffffff);
        }
    }

    @Test
    public void test4UploadSendsTheResultAndShowsTheAnswer() throws Exception {
        Form uploading = upload("Test phone", "tester", "secret");
        String expected = "Thank you, tester! Stored the results of Test phone: Triangles ps "
                + midlet.result.trianglesPerSecond + ", KTexels ps " + midlet.result.ktexelsPerSecond;
        // The answer reaches the form only after the HTTPS round trip, so the text is polled
        // rather than checked once.
        Emulator.await("the server's answer", 10000, () -> Emulator.text(uploading).contains(expected));
        List<String> lines = Files.readAllLines(uploads);
        // Exactly one stored line, because this is the first upload since the file was deleted.
        assertEquals(1, lines.size());
        // The stored record goes straight from login to version, so the server keeps no password
        // in it.
        assertTrue(lines.get(0), lines.get(0).contains("deviceName=Test phone, login=tester, version=3.0, trianglesPerSecond="
                + midlet.result.trianglesPerSecond));
    }

    @Test
    public void test5UploadWithoutLoginIsRefused() throws Exception {
        // null keeps the device name from test4; the empty login must be refused by the server.
        Form uploading = upload(null, "", "secret");
        Emulator.await("the refusal", 10000, () -> Emulator.text(uploading).contains("login and password are required"));
        // Still one line: the refused upload is not stored.
        assertEquals(1, Files.readAllLines(uploads).size());
    }

    @Test
    public void test6UploadWithNoServerSaysWhy() throws Exception {
        server.destroy();
        // Waiting for the process to exit makes the connection fail for certain instead of racing
        // the shutdown.
        server.waitFor();
        Form uploading = upload(null, "tester", "secret");
        // Matches the text that ResultUploader's catch builds from the exception's toString.
        Emulator.await("the failure", 10000, () -> Emulator.text(uploading).contains("Upload failed: java.net.ConnectException"));
    }

    private static boolean canvasShowsCounter() {
        Image screen = Image.createImage(midlet.benchmarkCanvas.getWidth(), midlet.benchmarkCanvas.getHeight());
        midlet.benchmarkCanvas.paint(screen.getGraphics());
        int[] pixels = pixels(screen);
        int black = 0, white = 0;
        for(int pixel : pixels) {
            black += (pixel & 0xffffff) == 0 ? 1 : 0;
            white += (pixel & 0xffffff) == 0xffffff ? 1 : 0;
        }
        // Needs more than half the pixels pure black and at least one pure white; a 240x320
        // canvas, for example, needs over 38400 black pixels.
        return black > pixels.length / 2 && white > 0;
    }

    private static int[] pixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // A scan length equal to the width packs the rows back to back, so pixel (x, y) sits at y
        // * width + x.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /**
     * Opens Upload result on the Results form, checks that its fields come from the result, types into
     * them (null keeps a field as it is) and presses Upload.
     */
    private static Form upload(String deviceName, String login, String password) throws Exception {
        midlet.commandAction(midlet.uploadResultCommand, midlet.mainForm);
        Form form = Emulator.awaitForm(midlet, "Upload results");
        // With a finished result the form offers Back and Upload, unlike the Back and Restart of
        // test1.
        assertEquals("Back,Upload", Emulator.commands(form));
        TextField[] fields = {(TextField) form.get(0), (TextField) form.get(1), (TextField) form.get(2)};
        assertEquals("Device name", fields[0].getLabel());
        assertEquals("Password (required)", fields[2].getLabel());
        assertTrue((fields[2].getConstraints() & TextField.PASSWORD) != 0);
        String[] typed = {deviceName, login, password};
        String[] fromResult = {midlet.result.deviceName, midlet.result.login, midlet.result.password};
        for(int i = 0; i < 3; i++) {
            // Each field must show the result's value, with null shown as empty; for test5 to
            // pass, the values typed in test4 must have been copied back into the result.
            assertEquals(fromResult[i] == null ? "" : fromResult[i], fields[i].getString());
            if(typed[i] != null) {
                fields[i].setString(typed[i]);
            }
        }

        midlet.commandAction(midlet.uploadCommand, form);
        Form uploading = Emulator.awaitForm(midlet, "Uploading");
        // The Uploading form must show at least one command while the upload runs.
        assertFalse(Emulator.commands(uploading).isEmpty());
        return uploading;
    }
}
