// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public int getUserID() {
        return userID;
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /**
     * There is no animation: nothing changes.
     */
    public int animate(int time) {
        return 0;
    }
}
