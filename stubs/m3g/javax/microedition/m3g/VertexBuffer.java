// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private float scale;
    private float[] bias;

    VertexBuffer(float scale, float[] bias) {
        this.scale = scale;
        this.bias = bias;
    }

    /**
     * Fills the position scale, then the bias x, y, z.
     */
    public void getPositions(float[] scaleBias) {
        scaleBias[0] = scale;
        System.arraycopy(bias, 0, scaleBias, 1, 3);
    }
}
