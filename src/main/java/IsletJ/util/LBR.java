package IsletJ.util;

import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * The red, green and blue channels of an RGB image as float images.
 */
public class LBR {

    private final FloatProcessor[] channels = new FloatProcessor[3];

    /**
     * @param rgb RGB image
     * @param inventBlue make up the blue channel as the mean of red and green
     * @param normalize scale the channels from 0-255 to 0-1
     */
    public LBR(ImageProcessor rgb, boolean inventBlue, boolean normalize) {
        ColorProcessor cp = (ColorProcessor) rgb.convertToRGB();

        for (int c = 0; c < channels.length; c++) {
            channels[c] = cp.toFloat(c, null);
            if (normalize) {
                channels[c].multiply(1.0 / 255);
            }
        }
        if (inventBlue) {
            float[] red = (float[]) channels[0].getPixels();
            float[] green = (float[]) channels[1].getPixels();
            float[] blue = (float[]) channels[2].getPixels();
            for (int i = 0; i < blue.length; i++) {
                blue[i] = 0.5f * (red[i] + green[i]);
            }
        }
    }

    public FloatProcessor[] getChannels() {
        return channels;
    }
}
