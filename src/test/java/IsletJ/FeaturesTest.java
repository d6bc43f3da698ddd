/*
 * Checks that background correction and then colour normalization give features that depend on
 * colour rather than on uneven light. A synthetic micrograph is passed through LBR,
 * ParaboloidCorrector and ColorCorrector.
 */
package IsletJ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.bgcorrector.ParaboloidCorrector;
import IsletJ.colorcorrector.ColorCorrector;
import IsletJ.util.LBR;

import ij.ImageStack;
import ij.process.ColorProcessor;

import org.junit.jupiter.api.Test;

class FeaturesTest {

    @Test
    void backgroundAndBrightnessDoNotChangeTheFeatures() {
        /* light background falling from left to right, a red disc */
        ColorProcessor rgb = new ColorProcessor(120, 80);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                // The background falls from 250 at x=0 to 191 at x=119, with green 10 and blue 20
                // lower; the red disc has radius 10 around (60,40).
                int v = 250 - x / 2;
                boolean disc = (x - 60) * (x - 60) + (y - 40) * (y - 40) < 100;
                rgb.putPixel(x, y, disc ? new int[] { 180, 60, 60 } : new int[] { v, v - 10, v - 20 });
            }
        }
        // Radius 30 on a light background without presmoothing; the channels stay in 0-255, so the
        // background is well above the floor of 1 in the division.
        LBR lbr = new ParaboloidCorrector(30, true, false).correct(new LBR(rgb, false, false));
        assertEquals(1, lbr.getChannels()[0].getf(5, 5), 0.02); /* background divided out */
        assertEquals(1, lbr.getChannels()[2].getf(115, 75), 0.02);

        ImageStack features = new ColorCorrector().normalize(lbr);
        assertEquals(3, features.getSize());
        // All three corrected channels are near 1 here, so the first feature is expected to be a
        // third.
        assertEquals(1 / 3.0, features.getProcessor(1).getf(110, 10), 0.01);
        assertTrue(features.getProcessor(1).getf(60, 40) > 0.5); /* red */
        float sum = 0;
        for (int c = 1; c <= 3; c++) {
            sum += features.getProcessor(c).getf(60, 40);
        }
        assertEquals(1, sum, 1e-5);
    }
}
