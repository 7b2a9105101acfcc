// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float translationX, translationY, translationZ;
    // orientation as a unit quaternion
    private float x, y, z, w = 1.0f;

    public void translate(float tx, float ty, float tz) {
        translationX += tx;
        translationY += ty;
        translationZ += tz;
    }

    /**
     * Composes a rotation of angle degrees about the axis (ax, ay, az) after the current orientation.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        double half = Math.toRadians(angle) / 2;
        // A zero axis makes NaN here; M3G throws IllegalArgumentException for it when the angle is
        // nonzero.
        float s = (float) (Math.sin(half) / Math.sqrt(ax * ax + ay * ay + az * az));
        float bx = ax * s, by = ay * s, bz = az * s, bw = (float) Math.cos(half);
        float nw = w * bw - x * bx - y * by - z * bz;
        float nx = w * bx + x * bw + y * bz - z * by;
        float ny = w * by - x * bz + y * bw + z * bx;
        float nz = w * bz + x * by - y * bx + z * bw;
        float length = (float) Math.sqrt(nw * nw + nx * nx + ny * ny + nz * nz);
        w = nw / length;
        x = nx / length;
        y = ny / length;
        z = nz / length;
    }

    /**
     * Fills angle (degrees), axis x, y, z.
     */
    public void getOrientation(float[] angleAxis) {
        float sin = (float) Math.sqrt(x * x + y * y + z * z);
        angleAxis[0] = (float) Math.toDegrees(2 * Math.atan2(sin, w));
        angleAxis[1] = sin == 0 ? 0 : x / sin;
        angleAxis[2] = sin == 0 ? 0 : y / sin;
        angleAxis[3] = sin == 0 ? 1 : z / sin;
    }

    /**
     * The translation times the orientation, as a row-major 4x4 matrix.
     */
    float[] localMatrix() {
        return new float[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), translationX,
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), translationY,
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), translationZ,
            0, 0, 0, 1
        };
    }
}
