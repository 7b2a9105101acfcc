// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class Loader {
    /**
     * Scene files are not read: every name gives the same blank scene, a World holding a camera rig
     * (a Group with the active Camera), one Light and one Mesh with user ID 111.
     */
    public static Object3D[] load(String name) {
        World world = new World();
        Camera camera = new Camera();
        camera.setPerspective(60.0f, 1.0f, 1.0f, 1000.0f);
        Group cameraRig = new Group();
        cameraRig.addChild(camera);
        world.addChild(cameraRig);
        world.activeCamera = camera;
        world.addChild(new Light());

        Mesh mesh = new Mesh(new VertexBuffer(1.0f / 128, new float[] {0, 0, 0}), new Appearance());
        mesh.userID = 111;
        world.addChild(mesh);
        return new Object3D[] {world};
    }
}
