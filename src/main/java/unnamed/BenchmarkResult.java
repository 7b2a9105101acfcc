package unnamed;

/**
 * The scores of one benchmark run and the device properties that the Results form shows and
 * ResultUploader sends.
 */
public class BenchmarkResult {
    public boolean hasColor;
    public int alphaLevels;
    public int numColors;
    public boolean doubleBuffered;
    public String version;
    /**
     * This is false from startTest until the run sets it. Only then does Upload result offer the
     * upload fields.
     */
    public boolean finished;

    public String deviceName;
    public String login;
    public String password;

    public int canvasWidth;
    public int canvasHeight;

    public int trianglesPerSecond;
    public int ktexelsPerSecond;
    public int lowQualityScore;
    public int highQualityScore;
}
