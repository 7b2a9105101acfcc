// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    private VertexBuffer vertexBuffer;
    private Appearance appearance;

    Mesh(VertexBuffer vertexBuffer, Appearance appearance) {
        this.vertexBuffer = vertexBuffer;
        this.appearance = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    /**
     * The index is ignored; M3G throws IndexOutOfBoundsException for one outside the submeshes.
     */
    public Appearance getAppearance(int index) {
        return appearance;
    }
}
