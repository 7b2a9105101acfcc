// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    /**
     * Nothing is rendered, so the image is not kept.
     */
    public Texture2D(Image2D image) {
    }
}
