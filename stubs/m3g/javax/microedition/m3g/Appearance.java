// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

/**
 * setTexture takes any index here, where M3G throws IndexOutOfBoundsException outside its texture
 * units.
 */
public class Appearance extends Object3D {
    /**
     * Nothing is rendered, so the texture is not kept.
     */
    public void setTexture(int index, Texture2D texture) {
    }
}
