// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    private int scope = -1;

    public Node getParent() {
        return parent;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getScope() {
        return scope;
    }

    /**
     * Composes the transforms of this node and its ancestors up to, not including, target.
     */
    public void getTransformTo(Node target, Transform transform) {
        transform.matrix = new Transform().matrix;

        // A target that is not an ancestor gives the transform up to the root, unlike M3G.
        for(Node node = this; node != null && node != target; node = node.parent) {
            transform.preMultiply(node.localMatrix());
        }
    }
}
