// Stand-in for the M3G (JSR 184) engine: it keeps the scene graph that its callers read back and renders nothing.
package javax.microedition.m3g;

public class Transform {
    float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * Fills the 16 elements of the row-major 4x4 matrix.
     */
    public void get(float[] elements) {
        System.arraycopy(matrix, 0, elements, 0, 16);
    }

    /**
     * Replaces this matrix with left * this.
     */
    void preMultiply(float[] left) {
        float[] product = new float[16];

        for(int row = 0; row < 4; row++) {
            for(int column = 0; column < 4; column++) {
                for(int i = 0; i < 4; i++) {
                    product[row * 4 + column] += left[row * 4 + i] * matrix[i * 4 + column];
                }
            }
        }

        matrix = product;
    }
}
