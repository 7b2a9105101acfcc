/*
 * Plain holder for the red, green and blue components colorForValue returns.
 */
package unnamed;

public class ColorSample {
    public int red;
    public int green;
    public int blue;

    public ColorSample(int r, int g, int b) {
        this.red = r;
        this.green = g;
        this.blue = b;
    }
}
