/*
 * Checks that subsampling a 9 by 7 label map by two in each direction keeps only the pixels at
 * even coordinates, so label values stay exact. It also checks that without resizing, the input
 * processor comes back unchanged.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class ResizeTest {

    @Test
    void subsamplingKeepsTheLabelLevels() {
        int[] levels = { 0, 127, 255 };
        ByteProcessor labels = new ByteProcessor(9, 7);
        for (int i = 0; i < 63; i++) {
            // Cycling 0, 127 and 255 by index makes neighbours differ, so any averaging would give
            // a value outside the three levels.
            labels.set(i, levels[i % 3]);
        }
        ImagePlus gt = new ImagePlus("gt", labels);
        Parameters.xSSampling = 2;
        Parameters.ySSampling = 2;

        Rectangle dims = ResizeUtils.getDims(gt, true);
        // 9 / 2 and 7 / 2 truncate to 4 by 3.
        assertEquals(new Rectangle(0, 0, 4, 3), dims);
        StackUtils sUtils = new StackUtils(ResizeUtils.getSubsamplingRoi(gt, 2, 2), true, dims.width, dims.height);
        ImageProcessor small = sUtils.resize(gt);
        assertEquals(4, small.getWidth());
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                // For example, small(1, 1) is labels(2, 2), which is index 20, and 20 % 3 = 2
                // gives 255.
                assertEquals(labels.get(2 * x, 2 * y), small.get(x, y));
            }
        }

        assertSame(labels, new StackUtils(null, false, 9, 7).resize(gt)); /* no resize */
        assertEquals(new Rectangle(0, 0, 9, 7), ResizeUtils.getDims(gt, false));
    }
}
