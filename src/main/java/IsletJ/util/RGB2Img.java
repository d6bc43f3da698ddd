package IsletJ.util;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * Shows the three normalized channels of a stack as an RGB image.
 */
public class RGB2Img {

    public static ImageProcessor stack2color(ImageStack stack) {
        ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
        for (int c = 1; c <= 3; c++) {
            ImageProcessor channel = stack.getProcessor(c).duplicate();
            channel.resetMinAndMax();
            cp.setChannel(c, channel.convertToByteProcessor(true));
        }
        return cp;
    }
}
