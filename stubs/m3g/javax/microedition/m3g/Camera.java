// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    private float[] projection = new float[4];

    /**
     * Any values are kept; M3G throws IllegalArgumentException for out-of-range ones.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        projection = new float[] {fovy, aspectRatio, near, far};
    }

    /**
     * Fills fovy, aspect ratio, near and far as setPerspective set them.
     */
    public void getProjection(float[] params) {
        System.arraycopy(projection, 0, params, 0, 4);
    }
}
