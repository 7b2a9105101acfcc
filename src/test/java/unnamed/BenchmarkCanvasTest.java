package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

import org.junit.BeforeClass;
import org.junit.Test;

import ZaltaRix.Emulator;

/**
 * The rules that the timed tests rest on, through the MIDlet's own canvas on the M3G stand-in's scene.
 */
public class BenchmarkCanvasTest {
    /**
     * Shared by all tests, whose order JUnit does not fix, so each test sets the bounds and scene
     * it relies on.
     */
    private static BenchmarkCanvas canvas;

    @BeforeClass
    public static void startMidlet() {
        canvas = Emulator.start().benchmarkCanvas;
    }

    @Test
    public void colorForValueGivesEachBranchItsChannels() {
        assertColor(0.25f, 127, 25, 127); // the comment's example: below 0.3
        assertColor(0.375f, 191, 38, 63); // green rising from 0.3
        assertColor(0.625f, 191, 165, 63); // red falling and blue rising from 0.5
        assertColor(0.875f, 63, 216, 191); // green falling from 0.8
    }

    private void assertColor(float value, int red, int green, int blue) {
        ColorSample color = canvas.colorForValue(value);
        // One string, so a failure shows all three channels together.
        assertEquals(red + "," + green + "," + blue, color.red + "," + color.green + "," + color.blue);
    }

    @Test
    public void boundsAndScopesMapMeshesOntoTheGrid() throws Exception {
        setBounds(0, 0, 0, 0); // as on a new canvas
        canvas.loadLowScene();
        // the scene's one mesh spans -128..127 times 1/128 on X and Z: the bounds are its box
        assertEquals("-1.0,0.9921875,-1.0,0.9921875", canvas.minX + "," + canvas.maxX + "," + canvas.minZ + "," + canvas.maxZ);
        Mesh mesh = (Mesh) canvas.findObjectById(111);
        // its far edges lie on the maxima, which are pulled back into the last cells: all 4 x 8 cells
        assertEquals(0xffffffff, mesh.getScope());

        setBounds(-4, 4, -8, 8); // cells 2 wide and 2 deep
        mesh.translate(2, 0, 3); // X 1..2.99 and Z 2..3.99: cells x 2..3 of row z 5
        // Moving the mesh leaves its scope as it was, so it has to be prepared again.
        canvas.prepareNode(mesh);
        // Cell x, z is bit z * 4 + x: row 5 with columns 2 and 3 gives bits 22 and 23.
        assertEquals(1 << 22 | 1 << 23, mesh.getScope());
    }

    @Test
    public void renderSceneFpsScopesTheCellsAheadOfATurnedCameraRig() throws Exception {
        canvas.loadLowScene();
        setBounds(-4, 4, -8, 8); // the camera at the origin is in cell x 2, z 4
        World world = (World) ((Mesh) canvas.findObjectById(111)).getParent();
        Camera camera = world.getActiveCamera();
        // Only the rig turns; the camera's own orientation stays at identity.
        camera.getParent().postRotate(90, 0, 1, 0);

        canvas.renderSceneFps(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());

        assertEquals(2, canvas.facingOctant);
        int ahead = 0; // octant 2: rows z 3..5, columns x 1..2
        for(int z = 3; z <= 5; z++) {
            // Columns 1 and 2 of row z: rows 3..5 set bits 13, 14, 17, 18, 21 and 22.
            ahead |= 3 << (z * 4 + 1);
        }
        assertEquals(ahead, camera.getScope());
        // In M3G a light reaches, and a camera sees, only nodes whose scope shares a bit with
        // theirs.
        for(int i = 0; i < world.getChildCount(); i++) {
            if(world.getChild(i) instanceof Light) {
                assertEquals(ahead, world.getChild(i).getScope());
            }
        }
    }

    private void setBounds(float minX, float maxX, float minZ, float maxZ) {
        canvas.minX = minX;
        canvas.maxX = maxX;
        canvas.minZ = minZ;
        canvas.maxZ = maxZ;
    }
}
