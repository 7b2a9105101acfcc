/*
 * Drives the benchmark on a full-screen M3G canvas from one run() loop, which steps an integer
 * state through set-up and timed render phases. Each set-up shows a progress screen, loads an .m3g
 * scene or builds a plasma texture, and zeroes the shared frameCount/startTime/elapsedTime
 * counters. Each render phase draws frames until its time limit and then stores a score. For the
 * map scenes, extendBounds first measures the X/Z extent of the meshes, prepareNode then gives
 * each mesh a bit mask over a 4×8 grid, and every frame renderSceneFps narrows the camera and
 * light scopes to the cells around the camera. Load failures store -1 and skip ahead.
 */
package unnamed;

import ZaltaRix.ZaltaRixMidlet;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Runs four timed benchmarks in order on one thread (triangles, texels, low-quality map,
 * high-quality map) and writes each score into midlet.result.
 */
public class BenchmarkCanvas extends GameCanvas implements Runnable {
    // runtime variables
    public long frameCount; // number of frames rendered
    public long startTime; // system.currentTimeMillis() at start of a specific benchmark
    public long elapsedTime; // system.currentTimeMillis() - startTime

    /**
     * Selects the run() stage: even values 0, 2, 4, 6 set up a test, odd values 1, 3, 5, 7 render
     * it, and 8 ends the loop.
     */
    public int state = 0; // run state
    public boolean initialised = false;

    private Display display; // display
    private Graphics3D graphics3D; // Graphics3D instance
    private Graphics canvasGraphics; // main graphics
    /**
     * Line spacing for the progress screen: default font height plus one pixel.
     */
    public int lineHeight = Font.getDefaultFont().getHeight() + 1;

    /**
     * Power-of-two texture size chosen in setupTexturingTest; their product is also the texel
     * count per frame used in the KTexels score.
     */
    public int textureWidth, textureHeight; // texture test related variables

    /**
     * Root objects returned by Loader.load; index 0 is cast to World for every scene, and
     * findObjectById searches them.
     */
    private Object3D[] sceneObjects; // contents of the scene
    private World world; // the scene
    /**
     * Assigned from the world's active camera in updateAspect, so set-up methods call updateAspect
     * before moving it.
     */
    private Camera camera; // the scene's camera
    /**
     * Collected by prepareNode from the map scenes; renderSceneFps rescopes each one every frame.
     * It is cleared before each map load so the new scene's lights are gathered from scratch.
     */
    private Light[] lights; // lights in the scene

    /**
     * Object with user ID 111 in the triangle and texel scenes; the render methods rotate it each
     * frame.
     */
    private Mesh mesh;
    /**
     * Black background attached to every loaded world, so each frame is cleared before drawing.
     */
    private Background background; // background for the world

    private ZaltaRixMidlet midlet;

    public boolean running = false;

    // variables used in calculating scene statistics
    public float minZ = 0;
    /**
     * Scene extents in world X and Z, grown by extendBounds; because they start at 0, the range
     * always includes the origin.
     */
    public float maxZ = 0;
    public float minX = 0;
    public float maxX = 0;
    /**
     * A value from 0 to 7, computed in renderSceneFps from the camera parent's rotation; each
     * value picks which neighbouring grid cells stay in scope.
     */
    public int facingOctant; // orientation of camera in 45° sections

    // statistics grid for frustum culling
    private int cellsX = 4;
    /**
     * The grid has cellsX × cellsZ = 32 cells, one per bit of an int scope mask, with cell (x, z)
     * at bit z * cellsX + x.
     */
    private int cellsZ = 8;

    /**
     * Created in setupTexturingTest; randomOffset needs it, so the plasma texture can only be
     * built after that point.
     */
    private Random random;



    /**
     * super(false) keeps key events delivered. The Graphics must exist before reset(), because
     * reset calls resizeViewport, which sets its clip.
     */
    public BenchmarkCanvas(ZaltaRixMidlet midlet) {
        super(false);
        this.midlet = midlet;
        this.display = midlet.display;
        addCommand(midlet.exitCommand);
        addCommand(midlet.uploadResultCommand);
        setCommandListener(midlet);
        // Switching to full screen may replace the off-screen buffer, so its Graphics is taken after.
        setFullScreenMode(true);
        canvasGraphics = getGraphics();
        graphics3D = Graphics3D.getInstance();

        background = new Background();
        background.setColor(0x000000);
        reset();
    }



    /**
     * Draws a white screen with three centred lines ("Initialising", the bold test name, "Please
     * wait!") and flushes it at once, because the set-up that follows can hold the thread for a
     * while. Full-screen mode and the viewport are applied again first, in case the canvas size
     * changed.
     */
    public void showProgress(String text) {
        if(canvasGraphics == null) {
            canvasGraphics = getGraphics();
        }

        setFullScreenMode(true);
        resizeViewport();

        if(canvasGraphics.getClipHeight() != getHeight()) {
            canvasGraphics.setClip(0, 0, getWidth(), getHeight());
        }

        canvasGraphics.setColor(255, 255, 255);
        canvasGraphics.fillRect(0, 0, getWidth(), getHeight());

        canvasGraphics.setColor(0, 0, 0);
        canvasGraphics.drawString("Initialising", getWidth() / 2, getHeight() / 2 - lineHeight - 3,
                Graphics.HCENTER | Graphics.TOP);
        canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        canvasGraphics.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

        canvasGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        canvasGraphics.drawString("Please wait!", getWidth() / 2, getHeight() / 2 + lineHeight + 3,
                Graphics.HCENTER | Graphics.TOP);
        // Leaves white as the current colour, which the render methods use to draw their score
        // text over the black 3D background.
        canvasGraphics.setColor(255, 255, 255);
        flushGraphics();
    }


    /**
     * Zeroes the counters and state so run() starts from the triangle test, and fits the viewport
     * to the full-screen size.
     */
    public void reset() {
        frameCount = 0;
        elapsedTime = 0;
        state = 0;

        setFullScreenMode(true);
        resizeViewport();

        initialised = true;
    }

    /**
     * Update the projection matrix with the canvas width/height aspect
     */
    public void updateAspect() {
        // For a perspective camera, getProjection fills fovy, aspect, near and far; only the
        // aspect is replaced, e.g. a 240×320 canvas gives 0.75. Before any scene is loaded, world
        // is null and nothing changes.
        float[] fov = new float[4];
        if(world != null) {
            camera = world.getActiveCamera();
            camera.getProjection(fov);
            camera.setPerspective(fov[0], ((float) getWidth()) / getHeight(), fov[2], fov[3]);
        }
    }

    /**
     * Loads the low-detail map and prepares its culling grid. The two passes must run in this
     * order, because prepareNode divides by the extents that extendBounds accumulates over all
     * root objects. Timing starts only after preparation, so load time is not counted.
     */
    public void loadLowScene() throws Exception {
        lights = null;

        loadScene("/ZaltaRix/maplow.m3g");
        world = (World) sceneObjects[0];
        world.setBackground(background);

        updateAspect();
        int childCount = sceneObjects.length;

        for(int i = 0; i < childCount; i++) {
            extendBounds((Node) sceneObjects[i]);
        }

        for(int i = 0; i < childCount; i++) {
            prepareNode((Node) sceneObjects[i]);
        }

        // Poses the scene at animation time 0 before the first timed frame.
        world.animate(0);
        frameCount = 0;
        startTime = System.currentTimeMillis();
        elapsedTime = 0;
    }

    /**
     * Same steps as loadLowScene, using the high-detail map file.
     */
    public void loadHighScene() throws Exception {
        lights = null;

        loadScene("/ZaltaRix/maphigh.m3g");
        world = (World) sceneObjects[0];
        world.setBackground(background);

        updateAspect();
        int childCount = sceneObjects.length;

        for(int i = 0; i < childCount; i++) {
            extendBounds((Node) sceneObjects[i]);
        }

        for(int i = 0; i < childCount; i++) {
            prepareNode((Node) sceneObjects[i]);
        }

        world.animate(0);
        frameCount = 0;
        startTime = System.currentTimeMillis();
        elapsedTime = 0;
    }

    /**
     * Fits the camera aspect, clip and 3D viewport to the whole canvas and records the canvas size
     * in the result.
     */
    public void resizeViewport() {
        updateAspect();
        canvasGraphics.setClip(0, 0, getWidth(), getHeight());
        midlet.result.canvasWidth = getWidth();
        midlet.result.canvasHeight = getHeight();
        graphics3D.setViewport(0, 0, getWidth(), getHeight());
    }

    private void setupTexturingTest() throws Exception {
        loadScene("/ZaltaRix/texel.m3g");
        world = (World) sceneObjects[0];
        world.setBackground(background);
        updateAspect();
        // Worked case: a 240×320 canvas gives 256×512, and then each side is capped at the
        // device's maxTextureDimension.
        textureWidth = 1;
        textureHeight = 1;

        while(textureWidth < getWidth()) // calculate texture length + height as the first power of two not smaller than screen dimensions
        {
            textureWidth *= 2;
        }

        while(textureHeight < getHeight()) {
            textureHeight *= 2;
        }

        Integer maxTextureDimension = (Integer) Graphics3D.getProperties().get("maxTextureDimension"); // max texture dimension

        if(textureWidth > maxTextureDimension.intValue()) { // if our texture's too big reduce it
            textureWidth = maxTextureDimension.intValue();
        }

        if(textureHeight > maxTextureDimension.intValue()) { // if our texture's too big reduce it
            textureHeight = maxTextureDimension.intValue();
        }

        random = new Random();

        // The generated plasma image replaces texture unit 0 of the first appearance of the object
        // with user ID 111.
        mesh = (Mesh) findObjectById(111);
        mesh.getAppearance(0).setTexture(0, new Texture2D(new Image2D(Image2D.RGB, createTextureImage())));
        world.setBackground(background);
        // camera was set by updateAspect above, so this moves the world's active camera by a small
        // offset.
        camera.translate(-0.1f, 0.1f, 0.0f);
        frameCount = 0;
        startTime = System.currentTimeMillis();
        elapsedTime = 0;
    }

    /**
     * Loads the teapot scene and adds (0, 20, 0) to the active camera's translation before timing
     * starts.
     */
    private void setupTriangleTest() throws Exception {
        loadScene("/ZaltaRix/teapot.m3g");
        world = (World) sceneObjects[0];
        world.setBackground(background);
        updateAspect();
        camera.translate(0, 20.0f, 0);
        mesh = (Mesh) findObjectById(111);
        startTime = System.currentTimeMillis();
        frameCount = 0;
        elapsedTime = 0;
    }

    public void renderTexelTest(Graphics canvasDrawing) {
        if(canvasDrawing.getClipHeight() != getHeight()) {
            canvasDrawing.setClip(0, 0, getWidth(), getHeight());
        }

        graphics3D.bindTarget(canvasDrawing);
        // Rotates 1 degree per frame about an axis whose X and Y sweep from -1 to 1 every 2001 ms
        // of the previous frame's elapsedTime (500 ms gives (-0.5, -0.5, 0.3)). The fixed Z of 0.3
        // keeps the axis non-zero.
        mesh.postRotate(1.0f, ((elapsedTime % 2001) - 1000) / 1000.0f, ((elapsedTime % 2001) - 1000) / 1000.0f, 0.3f);
        graphics3D.render(world);
        graphics3D.releaseTarget();
        StringBuffer tmp = new StringBuffer("KTexels ps: ");
        frameCount++;
        // Measured after rendering, so this frame's cost is included in the rate.
        elapsedTime = System.currentTimeMillis() - startTime;

        if(elapsedTime > 0) {
            // Texels per millisecond equal thousands per second: a 256×512 texture (131072 texels)
            // over 150 frames in 15000 ms gives 1310.
            tmp.append(frameCount * textureWidth * textureHeight / elapsedTime);
        }

        canvasDrawing.drawString(tmp.toString(), 3, 3, (Graphics.TOP | Graphics.LEFT)); // show results
        flushGraphics();
    }

    public void renderTriangleTest(Graphics canvasDrawing) { // Triangle test: display a complex model and count the triangles per second
        if(canvasDrawing.getClipHeight() != getHeight()) {
            canvasDrawing.setClip(0, 0, getWidth(), getHeight());
        }

        graphics3D.bindTarget(canvasDrawing);
        // Rotates the mesh 1 degree about the axis (1, 1, 1) each frame.
        mesh.postRotate(1.0f, 1.0f, 1.0f, 1.0f);
        graphics3D.render(world);
        graphics3D.releaseTarget();
        StringBuffer tmp = new StringBuffer("Triangles ps: ");
        frameCount++;
        elapsedTime = System.currentTimeMillis() - startTime;

        if(elapsedTime > 0) {
            // Multiplies frames by the constant 992, and by 1000 to turn milliseconds into
            // seconds: 300 frames in 15000 ms shows 19840.
            tmp.append(frameCount * 992 * 1000 / elapsedTime);
        }

        canvasDrawing.drawString(tmp.toString(), 3, 3, (Graphics.TOP | Graphics.LEFT)); // show results
        flushGraphics();
    }

    public void renderSceneFps(Graphics canvasDrawing) { // render bench map
        if(canvasDrawing.getClipHeight() != getHeight()) {
            canvasDrawing.setClip(0, 0, getWidth(), getHeight());
        }

        graphics3D.bindTarget(canvasDrawing);
        // Drives both the animation time and the score, and is updated before drawing here.
        elapsedTime = System.currentTimeMillis() - startTime;

        if(elapsedTime > 30000) { // freeze animation after 30 seconds
            world.animate(30000);
        } else {
            world.animate((int) elapsedTime % 30000);
        }

        // Reads the camera's world position from the translation column of its world transform
        // (matrix[3] = X, matrix[11] = Z).
        Transform transform = new Transform();
        camera.getTransformTo(world, transform);
        float[] matrix = new float[16];
        transform.get(matrix);
        // Maps the position to grid cells: with minX -100, maxX 100 and X 30, (130 / 200) * 4 =
        // 2.6 gives cell 2. A camera exactly on the far edge would give 4, hence the clamps below.
        int cameraCellX = (int) (((matrix[3] - minX) / (maxX - minX)) * cellsX);
        int cameraCellZ = (int) (((matrix[11] - minZ) / (maxZ - minZ)) * cellsZ);

        if(cameraCellX >= cellsX) {
            cameraCellX = cellsX - 1;
        }

        if(cameraCellZ >= cellsZ) {
            cameraCellZ = cellsZ - 1;
        }

        int xIncrementStart = 0;
        int xIncrementEnd = 0;
        int zIncrementStart = 0;
        int zIncrementEnd = 0;

        float[] cameraOrientation = new float[4];
        // getOrientation gives the angle followed by the axis X, Y, Z; the sign of the axis Y
        // component decides which way the yaw turns.
        camera.getParent().getOrientation(cameraOrientation);

        // Rounds the yaw to the nearest 45° sector by adding 22.5 before dividing. 100° about +Y
        // gives 122.5 / 45, octant 2, while 100° about -Y is treated as 260° and gives octant 6.
        if(cameraOrientation[2] > 0) {
            facingOctant = (int) ((cameraOrientation[0] + 22.5f) % 360 / 45) % 8;
        } else {
            facingOctant = (int) (((360 - cameraOrientation[0]) + 22.5f) % 360 / 45) % 8;
        }

        // Each octant keeps the camera's cell plus the neighbouring cells on the side it faces: a
        // step of -1 or +1 in X and Z, where zero means no extension in that direction.
        switch (facingOctant) {
            case 0:
                zIncrementStart = -1;
                xIncrementStart = -1;
                xIncrementEnd = 1;
                break;
            case 1:
                zIncrementStart = -1;
                xIncrementStart = -1;
                break;
            case 2:
                zIncrementStart = -1;
                zIncrementEnd = 1;
                xIncrementStart = -1;
                break;
            case 3:
                zIncrementEnd = 1;
                xIncrementStart = -1;
                break;
            case 4:
                zIncrementEnd = 1;
                xIncrementStart = -1;
                xIncrementEnd = 1;
                break;
            case 5:
                zIncrementEnd = 1;
                xIncrementEnd = 1;
                break;
            case 6:
                zIncrementStart = -1;
                zIncrementEnd = 1;
                xIncrementEnd = 1;
                break;
            case 7:
                zIncrementStart = -1;
                xIncrementEnd = 1;
                break;
        }

        // The clamped window becomes a bit mask; for example, rows 1..2 and columns 0..2 set bits
        // 4–6 and 8–10.
        int cameraScope = 0;
        int zStartCell = cameraCellZ + zIncrementStart;

        if(zStartCell < 0) {
            zStartCell = 0;
        }

        int zEndCell = cameraCellZ + zIncrementEnd;

        if(zEndCell >= cellsZ) {
            zEndCell = cellsZ - 1;
        }

        int xStartCell = cameraCellX + xIncrementStart;

        if(xStartCell < 0) {
            xStartCell = 0;
        }

        int xEndCell = cameraCellX + xIncrementEnd;

        if(xEndCell >= cellsX) {
            xEndCell = cellsX - 1;
        }

        for(int i = zStartCell; i <= zEndCell; i++) {
            for(int j = xStartCell; j <= xEndCell; j++) {
                cameraScope |= 1 << (i * cellsX + j);
            }
        }

        // In M3G a node is drawn only when its scope shares a bit with the camera's, and is lit
        // only by lights whose scope shares a bit with its own. Meshes outside the window are
        // therefore skipped, and lights reach only those cells.
        camera.setScope(cameraScope);

        for(int i = 0; i < lights.length; i++) {
            lights[i].setScope(cameraScope);
        }

        graphics3D.render(world);
        graphics3D.releaseTarget();
        StringBuffer fpsText = new StringBuffer("Fps: ");
        frameCount++;

        // Shows frames per second to two decimals using integer arithmetic: 451 frames in 30000 ms
        // give 15, then 45100000 / 30000 = 1503, whose last two digits 03 are zero-padded to
        // "15.03".
        if(elapsedTime > 0) {
            fpsText.append(frameCount * 1000 / elapsedTime);
            fpsText.append(".");
            long hundredths = (frameCount * 100000 / elapsedTime) % 100;
            if(hundredths < 10) {
                fpsText.append("0");
            }
            fpsText.append(hundredths);
        }

        canvasDrawing.drawString(fpsText.toString(), 3, 3, (Graphics.TOP | Graphics.LEFT)); // show results
        flushGraphics();
    }

    /**
     * Replaces sceneObjects with the root objects of the file; Loader.load throws on a missing or
     * malformed resource, and run() catches that.
     */
    public void loadScene(String path) throws Exception {
        sceneObjects = Loader.load(path);
    }

    /**
     * Returns the first root object with the given user ID; otherwise it searches the subtree of
     * the last root object with Object3D.find, which returns null when nothing matches.
     */
    public Object3D findObjectById(int objectID) {
        int objectCount = sceneObjects.length;

        for(int i = 0; i < objectCount; i++) {
            if(sceneObjects[i].getUserID() == objectID) {
                return sceneObjects[i]; // if our object is top level return it
            }
        }

        return sceneObjects[objectCount - 1].find(objectID); // find scene contents by id
    }

    /**
     * Loops until state reaches 8, doing one step per pass, so an odd state renders one frame per
     * iteration. A set-up failure records -1 and jumps two states to the next test's set-up. The
     * low-quality map instead jumps four and marks both map scores -1. Durations come from
     * elapsedTime, which each set-up resets to 0: 15 s for the triangle and texel tests, 30 s for
     * each map.
     */
    public void run() {
        while(state < 8) {
            switch (state) {
                case 0: // triangle test
                    showProgress("Triangle Test"); // inform the user we are preparing for the triangle test

                    try {
                        setupTriangleTest();
                    } catch (Exception e) {
                        e.printStackTrace();
                        midlet.result.trianglesPerSecond = -1;
                        state += 2;
                        break;
                    }

                    state++;
                    break;
                case 1: // triangle test
                    if(elapsedTime < 15000) {
                        renderTriangleTest(canvasGraphics);
                    } else {
                        state++;
                        // Same formula as the on-screen figure, applied to the final frame count;
                        // elapsedTime is at least 15000 here, so the divisor is non-zero.
                        midlet.result.trianglesPerSecond = (int) (frameCount * 1000 * 992 / elapsedTime);
                    }

                    break;
                case 2: // texturing test
                    showProgress("Texturing Test");

                    try {
                        setupTexturingTest();
                    } catch (Exception e) {
                        e.printStackTrace();
                        midlet.result.ktexelsPerSecond = -1;
                        state += 2;
                        break;
                    }

                    state++;
                    break;
                case 3: // texturing test
                    if(elapsedTime < 15000) {
                        renderTexelTest(canvasGraphics);
                    } else {
                        state++;
                        midlet.result.ktexelsPerSecond = (int) (frameCount * textureWidth * textureHeight / elapsedTime);
                    }

                    break;
                case 4: // zaltarix test, low quality
                    showProgress("ZaltaRix LQ");

                    try {
                        loadLowScene();
                    } catch (Exception e) {
                        e.printStackTrace();
                        midlet.result.lowQualityScore = -1;
                        midlet.result.highQualityScore = -1;
                        state += 4;
                        break;
                    }

                    state++;
                    break;
                case 5: // zaltarix test, low quality
                    if(elapsedTime < 30000) {
                        renderSceneFps(canvasGraphics);
                    } else {
                        state++;
                        // The map score is the raw number of frames drawn in 30 seconds, not a
                        // rate.
                        midlet.result.lowQualityScore = (int) frameCount; // record the score to the appropriate value
                    }

                    break;
                case 6: // zaltarix test, high quality
                    showProgress("ZaltaRix HQ");

                    try {
                        loadHighScene();
                    } catch (Exception e) {
                        e.printStackTrace();
                        midlet.result.highQualityScore = -1;
                        state += 2;
                        break;
                    }

                    state++;
                    break;
                case 7: // zaltarix test, high quality

                    if(elapsedTime < 30000) {
                        renderSceneFps(canvasGraphics);
                    } else {
                        state++;
                        midlet.result.highQualityScore = (int) frameCount; // record the score to the appropriate value
                    }

                    break;
            }
        }

        // end benchmark

        running = false; // no longer running
        // Marks the result complete before handing control back to the midlet and its main form.
        midlet.result.finished = true;
        midlet.stopbenchmark(); // stop the benchmark
        display.setCurrent(midlet.mainForm); // move on to the next screen
    }

    public void extendBounds(Node node) { // extends the scene bounds in X and Z, used by the 2d statistics grid for scene scoping
        Transform transform = new Transform();
        node.getTransformTo(world, transform);
        float[] transformMatrix = new float[16];
        transform.get(transformMatrix);

        // Only nodes whose runtime class is exactly Mesh, Group or World are handled; other node
        // types add nothing to the bounds.
        if(node.getClass().getName().equals("javax.microedition.m3g.Mesh")) {
            try {
                VertexBuffer vertexBuffer = ((Mesh) node).getVertexBuffer();
                float[] scaleBias = new float[4];
                // getPositions fills the scale followed by the X, Y and Z bias. The box assumes
                // position components span the byte range -128..127, so each edge is component *
                // scale + bias, then scaled by matrix[0] and shifted by the node's world
                // translation.
                vertexBuffer.getPositions(scaleBias); // get position scale and bias

                // For example, with scale 0.5, X bias 10, matrix[0] 1 and translation 100: left =
                // -64 + 10 + 100 = 46 and right = 63.5 + 10 + 100 = 173.5.
                float left = (-128.0f * scaleBias[0] + scaleBias[1]) * transformMatrix[0] + transformMatrix[3]; // calculate the adjusted box bounds
                float right = (127.0f * scaleBias[0] + scaleBias[1]) * transformMatrix[0] + transformMatrix[3]; // calculate the adjusted box bounds

                if(left < minX) {
                    minX = left;
                } else if(left > maxX) {
                    maxX = left;
                }

                if(right < minX) {
                    minX = right;
                } else if(right > maxX) {
                    maxX = right;
                }

                // Z uses the Z bias (scaleBias[3]) and the Z translation (matrix[11]), with the
                // same scale factor matrix[0].
                float nearEdge = (-128.0f * scaleBias[0] + scaleBias[3]) * transformMatrix[0] + transformMatrix[11]; // calculate the adjusted box bounds
                float farEdge = (127.0f * scaleBias[0] + scaleBias[3]) * transformMatrix[0] + transformMatrix[11]; // calculate the adjusted box bounds

                if(nearEdge < minZ) {
                    minZ = nearEdge;
                } else if(nearEdge > maxZ) {
                    maxZ = nearEdge;
                }

                if(farEdge < minZ) {
                    minZ = farEdge;
                } else if(farEdge > maxZ) {
                    maxZ = farEdge;
                }
            } catch (Exception e) {
                // The appended number marks which catch printed the message; the node's origin
                // alone then extends the bounds.
                System.out.println(e.toString() + 15);

                if(transformMatrix[3] < minX) { // fall back to the node's position
                    minX = transformMatrix[3];
                } else if(transformMatrix[3] > maxX) {
                    maxX = transformMatrix[3];
                }

                if(transformMatrix[11] < minZ) {
                    minZ = transformMatrix[11];
                } else if(transformMatrix[11] > maxZ) {
                    maxZ = transformMatrix[11];
                }
            }
        }

        // Recurses into children; a failure on one child is printed and the remaining children are
        // still measured.
        if(node.getClass().getName().equals("javax.microedition.m3g.Group") || node.getClass().getName().equals("javax.microedition.m3g.World")) {
            Group group = (Group) node; // if the object is a group loop through children
            int childCount = group.getChildCount();

            for(int i = 0; i < childCount; i++) {
                try {
                    extendBounds(group.getChild(i)); // extend bounds by child
                } catch (Exception e) {
                    System.out.println(e.toString() + 5);
                }
            }
        }
    }

    /**
     * Gives each node a scope mask covering the grid cells its box overlaps, using the extents
     * from extendBounds, and gathers Light nodes into lights. It recurses through Group and World
     * children, so calling it on every root reaches the whole scene.
     */
    public void prepareNode(Node t) { // prepare in 2d statistics grid
        Transform transform = new Transform();
        t.getTransformTo(world, transform);
        float[] matrix = new float[16];
        transform.get(matrix);
        int curScope = 0;

        if(t.getClass().getName().equals("javax.microedition.m3g.Mesh")) {
            try {
                VertexBuffer vertexBuffer = ((Mesh) t).getVertexBuffer();
                float[] scaleBias = new float[4];
                vertexBuffer.getPositions(scaleBias);
                float left = (-128.0f * scaleBias[0] + scaleBias[1]) * matrix[0] + matrix[3]; // meshes bounds
                float right = (127.0f * scaleBias[0] + scaleBias[1]) * matrix[0] + matrix[3];
                float near = (-128.0f * scaleBias[0] + scaleBias[3]) * matrix[0] + matrix[11];
                float far = (127.0f * scaleBias[0] + scaleBias[3]) * matrix[0] + matrix[11];
                // With minX -100, maxX 100 and left 46: (146 / 200) * 4 = 2.92 gives column 2. A
                // value exactly at maxX gives 4 and is pulled back to 3.
                int startCellX = (int) ((((left - minX) / (maxX - minX)) * cellsX)); // get statistics grid position

                if(startCellX == cellsX) {
                    startCellX = cellsX - 1;
                }

                int endCellX = (int) ((((right - minX) / (maxX - minX)) * cellsX));

                if(endCellX == cellsX) {
                    endCellX = cellsX - 1;
                }

                // A negative matrix[0] flips the box, so left can map to a higher cell than right;
                // swapping restores start ≤ end.
                if(endCellX < startCellX) { // max should be more than min
                    int swap = endCellX;
                    endCellX = startCellX;
                    startCellX = swap;
                }

                int startCellZ = (int) ((((near - minZ) / (maxZ - minZ)) * cellsZ));

                if(startCellZ == cellsZ) {
                    startCellZ = cellsZ - 1;
                }

                int endCellZ = (int) ((((far - minZ) / (maxZ - minZ)) * cellsZ));

                if(endCellZ == cellsZ) {
                    endCellZ = cellsZ - 1;
                }

                if(endCellZ < startCellZ) {
                    int swap = endCellZ;
                    endCellZ = startCellZ;
                    startCellZ = swap;
                }

                // Sets one bit per covered cell; for example, columns 1..2 in rows 0..1 give bits
                // 1, 2, 5 and 6.
                for(int z = startCellZ; z <= endCellZ; z++) {
                    for(int x = startCellX; x <= endCellX; x++) {
                        curScope |= 1 << (z * cellsX + x);
                    }
                }
            } catch (Exception e) {
                System.out.println(e.toString() + 7);
                int cellX = (int) (((matrix[3] - minX) / (maxX - minX)) * cellsX); // fall back to the node's position

                if(cellX == cellsX) {
                    cellX = cellsX - 1;
                }

                int cellZ = (int) (((matrix[11] - minZ) / (maxZ - minZ)) * cellsZ); // get statistics grid center

                if(cellZ == cellsZ) {
                    cellZ = cellsZ - 1;
                }

                // Only the cell containing the node's origin is used.
                curScope = (1 << (cellZ * cellsX + cellX));
            }
        }

        // Nodes that are not exactly Mesh keep curScope 0 here. Skinned meshes get every bit, so
        // any non-zero camera scope includes them.
        if(t.getClass().getName().equals("javax.microedition.m3g.SkinnedMesh")) {
            t.setScope(0xffffffff); // skinned meshes are always in scope
        } else {
            t.setScope(curScope); // set mesh scope
        }

        // Lights are appended by copying into an array one longer each time; the scope set above
        // is replaced every frame by renderSceneFps.
        if(t.getClass().getName().equals("javax.microedition.m3g.Light")) {
            if(lights == null) {
                lights = new Light[1];
                lights[0] = (Light) t;
            } else {
                Light[] newLights = new Light[lights.length + 1];

                for(int i = 0; i < lights.length; i++) {
                    newLights[i] = lights[i];
                }

                newLights[lights.length] = (Light) t;
                lights = newLights;
            }

            System.out.print("lights: ");
            System.out.println(lights.length);
        }

        if(t.getClass().getName().equals("javax.microedition.m3g.Group") || t.getClass().getName().equals("javax.microedition.m3g.World")) {
            Group g = (Group) t; // prepare the children

            for(int j = 0; j < g.getChildCount(); j++) {
                prepareNode(g.getChild(j));
            }
        }
    }

    /**
     * Returns a uniform value in [-d/2, d/2), where d = edgeWidth / (canvas width + height) * 3,
     * so smaller squares get smaller jitter. On a 240×320 canvas an edge sum of 384 gives d ≈
     * 2.06, about ±1.03.
     */
    public float randomOffset(float edgeWidth) {
        float d = edgeWidth / ((getWidth() + getHeight())) * 3.0f; // random displacement for the plasma texture
        return (random.nextFloat() - 0.5f) * d;
    }

    /**
     * Maps a value in 0..1 to RGB with three piecewise-linear ramps: red peaks at 0.5, blue is
     * lowest at 0.5, and green is lowest at 0.3 and peaks at 0.8. For example, 0.25 gives r 0.5, g
     * 0.1 and b 0.5, about (127, 25, 127) after scaling to 255.
     */
    public ColorSample colorForValue(float value) {
        float r = 0, g = 0, b = 0;

        if(value < 0.5f) {
            r = 2 * (value);
        } else {
            r = 2 * (1.0f - value);
        }

        if(value < 0.8f && value >= 0.3f) {
            g = 2 * (value - 0.3f);
        } else if(value < 0.3f) {
            g = 2 * (0.3f - value);
        } else {
            g = 2 * (1.3f - value);
        }

        if(value >= 0.5f) {
            b = 2 * (value - 0.5f);
        } else {
            b = 2 * (0.5f - value);
        }

        return new ColorSample((int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    /**
     * Seeds the four corners with random values in [0, 1) and fills a textureWidth × textureHeight
     * mutable image with a plasma pattern, drawn through the image's own Graphics.
     */
    public Image createTextureImage() {
        float startingValueTopLeft = random.nextFloat();
        float startingValueTopRight = random.nextFloat();
        float startingValueBottomRight = random.nextFloat();
        float startingValueBottomLeft = random.nextFloat();
        Image dynamicImage = Image.createImage(textureWidth, textureHeight);
        drawPlasma(dynamicImage.getGraphics(), 0, 0, textureWidth, textureHeight, startingValueTopLeft, startingValueTopRight,
                startingValueBottomRight, startingValueBottomLeft);
        // Resets the canvas colour to white for the score text, as showProgress does.
        canvasGraphics.setColor(255, 255, 255);
        return dynamicImage;
    }

    /**
     * Midpoint-displacement plasma: a region wider or taller than 2 pixels is split into four
     * quarters. Edge midpoints average their two corners, and the centre averages all four plus
     * random jitter, clamped to 0..1. Because corners start in [0, 1) and only the centre is
     * jittered, every value stays in 0..1.
     */
    public void drawPlasma(Graphics g, float x, float y, float w, float h, float cTopLeft, float cTopRight,
                           float cBottomRight, float cBottomLeft) {
        float halfHeight = h / 2;
        float halfWidth = w / 2;

        if(w > 2 || h > 2) { // draw texture
            float centerColor = ((cTopLeft + cTopRight + cBottomRight + cBottomLeft) / 4) + randomOffset(halfWidth + halfHeight);
            float topColor = (cTopLeft + cTopRight) / 2;
            float rightColor = (cTopRight + cBottomRight) / 2;
            float bottomColor = (cBottomRight + cBottomLeft) / 2;
            float leftColor = (cBottomLeft + cTopLeft) / 2;

            if(centerColor < 0.0f) { // if any color values are out of bounds constrain them
                centerColor = 0.0f;
            } else if(centerColor > 1.0f) {
                centerColor = 1.0f;
            }

            drawPlasma(g, x, y, halfWidth, halfHeight, cTopLeft, topColor, centerColor, leftColor); // top left
            drawPlasma(g, x + halfWidth, y, halfWidth, halfHeight, topColor, cTopRight, rightColor, centerColor); // top right
            drawPlasma(g, x + halfWidth, y + halfHeight, halfWidth, halfHeight, centerColor, rightColor, cBottomRight,
                    bottomColor); // bottom right
            drawPlasma(g, x, y + halfHeight, halfWidth, halfHeight, leftColor, centerColor, bottomColor, cBottomLeft); // bottom left
        } else {
            // At 2 pixels or less, the corner average is drawn with drawRect(x, y, 1, 1), which
            // outlines a 2×2 block, so neighbouring leaves overlap and leave no gaps. For 256×512
            // the splitting stops at 1×2 regions.
            ColorSample col = colorForValue((cTopLeft + cTopRight + cBottomRight + cBottomLeft) / 4);
            g.setColor(col.red, col.green, col.blue);
            g.drawRect((int) x, (int) y, 1, 1);
        }
    }
}
