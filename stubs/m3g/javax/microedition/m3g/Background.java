// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;

    public void setColor(int argb) {
        color = argb;
    }
}
