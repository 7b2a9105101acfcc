/*
 * Runs a 3D graphics benchmark as a MIDlet and presents, records and uploads its results. The
 * constructor builds a welcome form with its menu, creates the shared result record and the
 * canvas, and stores display capabilities in the result. Start shows the canvas and runs it on a
 * background thread through startTest. Once a run is over, stopbenchmark refills the same main
 * form as a results page and adds an upload command. Every command arrives in commandAction, which
 * builds short-lived forms for help, about, credits and upload, and hands a finished result to an
 * uploader thread.
 */
package ZaltaRix;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;

import unnamed.BenchmarkCanvas;
import unnamed.BenchmarkResult;
import unnamed.ResultUploader;

public class ZaltaRixMidlet extends MIDlet implements CommandListener
{
    /**
     * Created once in the constructor and reused for every run. It is both the Displayable shown
     * during the test and the Runnable given to benchmarkThread.
     */
    public BenchmarkCanvas benchmarkCanvas;

    /**
     * One form serves as the welcome screen and, after stopbenchmark clears and refills it, as the
     * results page. Back returns here whenever the canvas is not running.
     */
    public Form mainForm;
    public Display display;

    /**
     * commandAction compares commands by identity, so each one must stay the single instance
     * created in the constructor.
     */
    public Command exitCommand;
    public Command restartCommand;
    public Command uploadCommand;
    public Command creditsCommand;
    public Command uploadResultCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command backCommand;
    public Command startCommand;

    /**
     * These fields are recreated each time the upload form opens with a finished result. The
     * Upload command reads them back, so they must exist before Upload can be chosen.
     */
    public TextField deviceNameField;
    public TextField loginField;
    public TextField passwordField;

    // results

    public BenchmarkResult result;
    /**
     * startTest starts a new thread only while this is null. exitMIDlet and stopbenchmark set it
     * back to null, which drops the reference but does not stop the thread.
     */
    public Thread benchmarkThread;

    public boolean ready = true;

    public ZaltaRixMidlet ()
    {

        // The Display must be obtained before the form is built, because the constructor itself
        // calls setCurrent.
        display = Display.getDisplay (this);

        // Main form

        mainForm = new Form("Wellcome!");

        // If the image fails to load, the exception is swallowed and the form still shows its
        // text.
        try {
            mainForm.append (new ImageItem ("", Image.createImage ("/ZaltaRix/zaltarix128.png"), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, ""));
        } catch (Exception e) {}

        StringItem stringItem = new StringItem ("", "\nChoose \"Start\" from Menu to run the test.");
        stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
        mainForm.append(stringItem);

        // startApp is empty, so this is the only place the first screen is made current.
        display.setCurrent(mainForm);

        // commands
        exitCommand = new Command ("Exit", Command.EXIT, 1);
        // Under MIDP a lower priority number marks a more important command. Start, Restart and
        // the upload commands use 1; Help, About and Credits use 2.
        restartCommand = new Command ("Restart", Command.SCREEN, 1);
        startCommand = new Command ("Start", Command.SCREEN, 1);
        uploadCommand = new Command ("Upload", Command.SCREEN, 1);
        uploadResultCommand = new Command ("Upload result", Command.SCREEN, 1);
        helpCommand = new Command ("Help", Command.SCREEN, 2);
        aboutCommand = new Command ("About", Command.SCREEN, 2);
        creditsCommand = new Command ("Credits", Command.SCREEN, 2);
        backCommand = new Command ("Back", Command.BACK, 1);

        // The upload-result command is left off here. stopbenchmark adds it once results exist.
        mainForm.addCommand (startCommand);
        mainForm.addCommand (exitCommand);

        mainForm.addCommand (helpCommand);
        mainForm.addCommand (aboutCommand);
        mainForm.addCommand (creditsCommand);

        mainForm.setCommandListener (this);

        // The result record is shared by the canvas (through this MIDlet), the results page and
        // the uploader.
        result = new BenchmarkResult();
        benchmarkCanvas = new BenchmarkCanvas (this);

        // Display capabilities are captured once, before any run, and are shown later on the
        // results page.
        result.hasColor = display.isColor();
        result.alphaLevels = display.numAlphaLevels();
        result.numColors = display.numColors();
        result.doubleBuffered = benchmarkCanvas.isDoubleBuffered();

        // This is read from the application descriptor. If the attribute is absent the value is
        // null, and the results page prints it as "null".
        result.version = getAppProperty ("MIDlet-Version");
    }

    public void startApp () {}

    public void pauseApp () {}

    public void destroyApp (boolean unconditional) {}

    /**
     * destroyApp does nothing in this class, so exiting only drops the thread reference, requests
     * a collection and then tells the platform the MIDlet has ended.
     */
    public void exitMIDlet ()
    {
        if (benchmarkThread != null)
            benchmarkThread = null;

        System.gc();
        destroyApp (true);

        notifyDestroyed ();
    }

    /**
     * deleteAll removes the welcome image and text, because the results page reuses mainForm
     * rather than building a new form.
     */
    public void stopbenchmark ()
    {
        mainForm.deleteAll ();
        mainForm.setTitle ("Results");

        // Headers are bold StringItems and values are plain appended strings. The embedded
        // newlines put each label and value on its own line.
        appendHeader ("Performance\n");

        mainForm.append ("ZaltaRix HQ: ");
        mainForm.append (String.valueOf (result.highQualityScore));
        mainForm.append ("\nZaltaRix LQ: ");
        mainForm.append (String.valueOf (result.lowQualityScore));

        mainForm.append ("\nTriangles ps: ");
        mainForm.append (String.valueOf (result.trianglesPerSecond));


        mainForm.append ("\nKTexels ps: ");
        mainForm.append (String.valueOf (result.ktexelsPerSecond));

        mainForm.append ("\n\nJBenchmark version: ");
        mainForm.append (String.valueOf (result.version));

        mainForm.append ("\nScreen (canvas) width: ");
        mainForm.append (String.valueOf (result.canvasWidth));
        mainForm.append ("\nScreen (canvas) height: ");
        mainForm.append (String.valueOf (result.canvasHeight));

        appendHeader ("\n\n3D subsystem: ");

        mainForm.append ("\nM3G Version: ");
        mainForm.append (String.valueOf (System.getProperty ("microedition.m3g.version")));

        // The table holds the M3G implementation's properties. A key the implementation does not
        // report gives null, which String.valueOf prints as "null".
        Hashtable h = Graphics3D.getProperties ();

        mainForm.append ("\nAntialiasing: ");
        mainForm.append (String.valueOf (h.get ("supportAntialiasing")));

        mainForm.append ("\nTrue color: ");
        mainForm.append (String.valueOf (h.get ("supportTrueColor")));

        mainForm.append ("\nDithering: ");
        mainForm.append (String.valueOf (h.get ("supportDithering")));

        mainForm.append ("\nMipmapping: ");
        mainForm.append (String.valueOf (h.get ("supportMipmapping")));

        mainForm.append ("\nPerpective Correction: ");
        mainForm.append (String.valueOf (h.get ("supportPerspectiveCorrection")));

        mainForm.append ("\nLocal Camera Lighting: ");
        mainForm.append (String.valueOf (h.get ("supportLocalCameraLighting")));


        mainForm.append ("\nMax Lights: ");
        mainForm.append (String.valueOf (h.get ("maxLights")));

        mainForm.append ("\nMax Viewport Dimension: ");
        mainForm.append (String.valueOf (h.get ("maxViewportDimension")));

        mainForm.append ("\nMax Texture Dimension: ");
        mainForm.append (String.valueOf (h.get ("maxTextureDimension")));

        mainForm.append ("\nMax Sprite Crop Dimension: ");
        mainForm.append (String.valueOf (h.get ("maxSpriteCropDimension")));

        mainForm.append ("\nMax Transforms Per Vertex: ");
        mainForm.append (String.valueOf (h.get ("maxTransformsPerVertex")));

        mainForm.append ("\nNumber of Texture Units: ");
        mainForm.append (String.valueOf (h.get ("numTextureUnits")));

        appendHeader ("\n\nOther properties: ");

        mainForm.append ("\nColor screen: ");
        mainForm.append (String.valueOf (result.hasColor));

        mainForm.append ("\nNumber of colors: ");
        mainForm.append (String.valueOf (result.numColors));

        mainForm.append ("\nTransparency (Alpha level): ");
        mainForm.append (String.valueOf (result.alphaLevels));

        mainForm.append ("\nDouble buffer: ");
        mainForm.append (String.valueOf (result.doubleBuffered));

        mainForm.append ("\nTotal memory: ");
        // Memory figures are read when the page is built after the run, not taken from the result
        // record.
        mainForm.append (String.valueOf (Runtime.getRuntime ().totalMemory ()));

        mainForm.append ("\nFree memory: ");
        mainForm.append (String.valueOf (Runtime.getRuntime ().freeMemory ()));

        mainForm.append ("\n\nMicroedition Configuration: ");
        mainForm.append (String.valueOf (System.getProperty ("microedition.configuration")));

        mainForm.append ("\nMicroedition Profiles: ");
        mainForm.append (String.valueOf (System.getProperty ("microedition.profiles")));

        mainForm.append ("\nMicroedition Platform: ");
        mainForm.append (String.valueOf (System.getProperty ("microedition.platform")));

        mainForm.append ("\nMicroedition Encoding: ");
        mainForm.append (String.valueOf (System.getProperty ("microedition.encoding")));

        mainForm.append ("\nMicroedition Locale: ");
        mainForm.append (String.valueOf (System.getProperty ("microedition.locale")));

        mainForm.append ("\nMicroedition Communication Ports: ");
        mainForm.append (String.valueOf (System.getProperty ("microedition.commports")));

        mainForm.append ("\nMicroedition Hostname: ");
        mainForm.append (String.valueOf (System.getProperty ("microedition.hostname")));

        // Removing a command that is not on the form has no effect, and adding one already present
        // does not duplicate it. A second run therefore leaves a single upload-result command.
        mainForm.removeCommand (backCommand);
        mainForm.addCommand (uploadResultCommand);

        if (benchmarkThread != null)
            benchmarkThread = null;

        System.gc ();
    }

    /**
     * Puts a small bold system-font line on mainForm to separate the sections of the results page.
     */
    private void appendHeader (String text)
    {
        StringItem header = new StringItem (null, text);
        header.setFont (Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        mainForm.append (header);
    }

    /**
     * running is set and the canvas is reset before any thread starts, so the thread begins from
     * fresh state. finished is cleared so the upload screen offers Restart until the result is
     * marked finished again. If a thread reference already exists, as when Restart is chosen, no
     * new thread is started.
     */
    public void startTest()
    {
        benchmarkCanvas.running = true;
        benchmarkCanvas.reset();

        result.finished = false;

        if (benchmarkThread == null)
        {
            benchmarkThread = new Thread (benchmarkCanvas);
            benchmarkThread.start ();
        }
    }

    /**
     * Dispatches on the command's identity; the Displayable argument is not used. Back from any
     * secondary form returns either to the running test or to mainForm.
     */
    public void commandAction (Command command, Displayable displayable)
    {
        if ( command == exitCommand )
        {
            exitMIDlet ();
        }
        else if ( command == startCommand )
        {
            display.setCurrent (benchmarkCanvas);
            startTest();
        }
        else if ( command == restartCommand )
        {
            // Restart works like Start but first requests a collection.
            System.gc ();
            display.setCurrent (benchmarkCanvas);
            startTest();
        }
        else if ( command == helpCommand )
        {
            // Help, About and Credits build a new form on every selection and give it only Back,
            // which leads back through this listener.
            Form helpForm = new Form ("Help");
            helpForm.append ("ZaltaRix measures your Java enabled device's 3D graphical performance...\n\n");
            helpForm.append ("After you finished the test you can upload your results to www.benchsite.example so everybody can see, how fast your device is!");
            helpForm.setCommandListener (this);
            helpForm.addCommand (backCommand);
            display.setCurrent (helpForm);
        }
        else if ( command == uploadResultCommand )
        {
            // The upload form becomes current first and is filled afterwards. Its content depends
            // on whether a finished result exists.
            Form uploadForm = new Form ("Upload results");
            uploadForm.setCommandListener (this);
            uploadForm.addCommand (backCommand);
            display.setCurrent (uploadForm);

            if (result != null && result.finished)
            {
                // The fields are prefilled with the values entered last time, so a failed upload
                // can be retried without retyping them.
                deviceNameField = new TextField ("Device name", result.deviceName, 20, TextField.ANY);
                loginField = new TextField ("Benchsite.example Login (required)", result.login, 20, TextField.ANY);
                passwordField = new TextField ("Password (required)", result.password, 20, TextField.ANY);
                // Replacing ANY with PASSWORD masks the characters as they are typed.
                passwordField.setConstraints (TextField.PASSWORD);

                uploadForm.append (deviceNameField);
                uploadForm.append (loginField);
                uploadForm.append (passwordField);

                uploadForm.addCommand (this.uploadCommand);
            }
            else
            {
                // Without a finished result the form offers Restart, plus Back to return to the
                // canvas if it is still running.
                uploadForm.addCommand (restartCommand);
                uploadForm.append ("You don't have finished JBenchmark results.\nPress Back to continue the running JBenchmark, or press Restart to run a new test.");
                uploadForm.append ("\n\nNote: restarting will lead to better result.");
                uploadForm.addCommand (backCommand);
            }
        }
        else if ( command == backCommand )
        {
            // Back resumes the canvas while its running flag is set, so leaving Help during a test
            // goes back to the test.
            if (benchmarkCanvas != null && benchmarkCanvas.running)
                display.setCurrent (benchmarkCanvas);
            else
                display.setCurrent (mainForm);
        }
        else if ( command == uploadCommand )
        {
            // The typed values are copied into the result before the upload starts, so the
            // uploader and later visits to the upload form both see them.
            result.deviceName = deviceNameField.getString();
            result.login = loginField.getString();
            result.password = passwordField.getString();

            Form uploadingForm = new Form ("Uploading");

            uploadingForm.setCommandListener (this);
            uploadingForm.addCommand (backCommand);

            display.setCurrent (uploadingForm);

            // The uploader runs on its own thread, so network I/O does not block command handling.
            // It is given the form being shown. Back from that form does not stop the thread.
            if (result != null && result.finished)
            {
                try
                {
                    new Thread (new ResultUploader (result, uploadingForm, "https://www.benchsite.example/upload3.jsp")).start();
                }
                catch (Exception e)
                {
                    // A failure to build or start the uploader is only printed, and the Uploading
                    // form stays on screen.
                    e.printStackTrace();
                }
            }
        }
        else if ( command == aboutCommand )
        {
            Form aboutForm = new Form ("About ZaltaRix");
            try
            {
                aboutForm.append (new ImageItem ("", Image.createImage ("/ZaltaRix/zaltarix128.png"), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, ""));
            }
            catch (Exception e) {}
            aboutForm.append ("ZaltaRix (JBenchmark 3.0)\n\n");
            aboutForm.append ("Visit\nhttp:\\\\wap.benchsite.example\n(from your mobile phone)\n");
            aboutForm.append ("or\nhttp:\\\\www.benchsite.example\n(from PC)\nfor more information.\n\n");
            aboutForm.append ("Copyright 2005 Example Studio LP.\nAll rights reserved.\n");
            aboutForm.setCommandListener (this);
            aboutForm.addCommand (backCommand);
            display.setCurrent (aboutForm);
        }
        else if ( command == creditsCommand )
        {
            // The Credits screen reuses the variable name aboutForm, but it is a separate new form
            // titled Credits.
            Form aboutForm = new Form("Credits");
            try
            {
                aboutForm.append (new ImageItem ("", Image.createImage ("/ZaltaRix/zaltarix128.png"), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, ""));
            }
            catch (Exception e) {}

            aboutForm.append ("JBenchmark team\n");
            aboutForm.append ("Chief programmer: Adam Example\n");
            aboutForm.append ("Server side: Bela Sample\n");
            aboutForm.append ("Design: Clara Demo\n");
            aboutForm.append ("Legal work: Dan Placeholder\n\n");

            aboutForm.append ("Borrowed materials\n");
            aboutForm.append ("Original Wtech2 Quake map: Mapper One of Mapteam\n");
            aboutForm.append ("Original Soldier model: Evan Modeler\n");
            aboutForm.append ("Textures: Quake Retexture Project\n\n");

            aboutForm.append ("Special thanks\n");
            aboutForm.append ("Frank Example, Intel\n");
            aboutForm.append ("George Sample, Hybrid Graphics\n");
            aboutForm.append ("Helen Demo, Alias\n");
            aboutForm.append ("Ivan Placeholder, Nokia\n");
            aboutForm.append ("John Tester, SonyEricsson\n");
            aboutForm.append ("Karl Sample, Aplix\n");
            aboutForm.append ("Leo Example, Superscape\n");
            aboutForm.append ("Mark Demo, Tao\n");

            aboutForm.setCommandListener (this);
            aboutForm.addCommand (backCommand);
            display.setCurrent (aboutForm);
        }

        // A garbage collection is requested after every command, including Exit.
        System.gc();
    }
}
