// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class World extends Group {
    Background background;
    Camera activeCamera;

    public void setBackground(Background background) {
        this.background = background;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }
}
