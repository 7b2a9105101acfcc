// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private Image2D image;

    public Texture2D(Image2D image) {
        this.image = image;
    }
}
