// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();

    private Graphics target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    /**
     * This stand-in's own capabilities.
     */
    public static Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        properties.put("supportAntialiasing", Boolean.FALSE);
        properties.put("supportTrueColor", Boolean.FALSE);
        properties.put("supportDithering", Boolean.FALSE);
        properties.put("supportMipmapping", Boolean.FALSE);
        properties.put("supportPerspectiveCorrection", Boolean.FALSE);
        properties.put("supportLocalCameraLighting", Boolean.FALSE);
        properties.put("maxLights", new Integer(8));
        properties.put("maxViewportDimension", new Integer(1024));
        properties.put("maxTextureDimension", new Integer(256));
        properties.put("maxSpriteCropDimension", new Integer(256));
        properties.put("maxTransformsPerVertex", new Integer(1));
        properties.put("numTextureUnits", new Integer(1));
        return properties;
    }

    public void bindTarget(Object target) {
        // Only a Graphics target works in this stub; an Image2D, which M3G also accepts, fails
        // this cast.
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * Clears the viewport to the world's background colour; the scene itself is not drawn.
     */
    public void render(World world) {
        // With no bound target this throws NullPointerException, where M3G throws
        // IllegalStateException.
        int color = target.getColor();
        target.setColor(world.background == null ? 0 : world.background.color);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(color);
    }
}
