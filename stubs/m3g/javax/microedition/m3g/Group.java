// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    /**
     * Unlike M3G, a child that already has a parent is taken without throwing.
     */
    void addChild(Node child) {
        children.addElement(child);
        child.parent = this;
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);

        for(int i = 0; found == null && i < getChildCount(); i++) {
            found = getChild(i).find(userID);
        }

        return found;
    }
}
