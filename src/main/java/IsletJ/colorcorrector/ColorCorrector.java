/*
 * Turns the channels of an LBR into a stack of chromaticity slices, one per channel, where each
 * pixel is divided by the sum over all channels at that pixel.
 */
package IsletJ.colorcorrector;

import IsletJ.util.LBR;

import ij.ImageStack;
import ij.process.FloatProcessor;

/**
 * Colour normalization: each channel divided by the sum of the channels
 * (chromaticity), so that the features do not depend on the brightness.
 */
public class ColorCorrector {

    public ImageStack normalize(LBR lbr) {
        FloatProcessor[] channels = lbr.getChannels();
        // Every channel is assumed to have the size of the first.
        int width = channels[0].getWidth();
        int height = channels[0].getHeight();
        int n = width * height;

        float[] sum = new float[n];
        for (FloatProcessor channel : channels) {
            float[] pixels = (float[]) channel.getPixels();
            for (int i = 0; i < n; i++) {
                // Negative values, which background subtraction can leave, count as 0 so the sum
                // and the fractions stay non-negative.
                sum[i] += Math.max(pixels[i], 0);
            }
        }

        ImageStack stack = new ImageStack(width, height);
        for (FloatProcessor channel : channels) {
            float[] pixels = (float[]) channel.getPixels();
            float[] chroma = new float[n];
            for (int i = 0; i < n; i++) {
                // Where every channel is 0, the pixel gets an equal share, 1/3 for three channels,
                // instead of a division by zero; values 0.2, 0.3 and 0.5 give 0.2, 0.3 and 0.5.
                chroma[i] = sum[i] > 0 ? Math.max(pixels[i], 0) / sum[i] : 1f / channels.length;
            }
            stack.addSlice(new FloatProcessor(width, height, chroma));
        }
        return stack;
    }
}
