package IsletJ.bgcorrector;

import IsletJ.util.LBR;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

/**
 * Background correction by ImageJ's sliding paraboloid: on a light background
 * each channel is divided by its background (transmission, background 1), on
 * a dark one the background is subtracted (background 0).
 */
public class ParaboloidCorrector implements BGCorrector {

    private final double radius;
    private final boolean lightBackground;
    private final boolean presmoothing;

    public ParaboloidCorrector(double radius, boolean lightBackground, boolean presmoothing) {
        this.radius = radius;
        this.lightBackground = lightBackground;
        this.presmoothing = presmoothing;
    }

    @Override
    public LBR correct(LBR lbr) {
        BackgroundSubtracter subtracter = new BackgroundSubtracter();

        for (FloatProcessor channel : lbr.getChannels()) {
            FloatProcessor background = (FloatProcessor) channel.duplicate();
            subtracter.rollingBallBackground(background, radius, true, lightBackground, true, presmoothing, true);

            float[] pixels = (float[]) channel.getPixels();
            float[] bg = (float[]) background.getPixels();
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = lightBackground ? pixels[i] / Math.max(bg[i], 1) : pixels[i] - bg[i];
            }
            channel.resetMinAndMax();
        }
        return lbr;
    }
}
