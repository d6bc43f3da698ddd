package IsletJ;

/**
 * Pixel size and magnification of the particles that are analysed.
 */
public class ParticleFilter {

    private final double dx;
    private final double dy;
    private final double optMagnif;

    public ParticleFilter(double dx, double dy, double optMagnif) {
        this.dx = dx;
        this.dy = dy;
        this.optMagnif = optMagnif;
    }
}
