// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;

    /**
     * Nothing is rendered, so the pixels are not kept.
     */
    public Image2D(int format, Object image) {
    }
}
