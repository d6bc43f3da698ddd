/*
 * Tests building per-pixel training instances from a label map, and graph-cut segmentation of a
 * probability image. A stub classifier returns its first feature as the islet probability, so the
 * input values steer the segmenter directly. The instance test also switches the static label map
 * to a binary form and then restores it. The graph-cut test checks that a solid disc survives
 * while a single bright pixel away from it is dropped.
 */
package segmentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import weka.classifiers.AbstractClassifier;
import weka.core.Instance;
import weka.core.Instances;

class SegmentationTest {

    /* islet probability = first feature */
    static class FirstFeature extends AbstractClassifier {
        private static final long serialVersionUID = 1L;

        @Override
        public void buildClassifier(Instances data) {
        }

        @Override
        public double[] distributionForInstance(Instance instance) {
            double p = instance.value(0);
            // Index 1 gets the first feature and index 2 its complement; for example, 0.9 gives
            // {0, 0.9, 0.1}.
            return new double[] { 0, p, 1 - p };
        }
    }

    static ImagePlus features(float[] first) {
        ImageStack stack = new ImageStack(2, first.length / 2);
        // Row-major order puts 0.1 and 0.2 on the top row and 0.3 and 0.4 below, matching the four
        // label bytes. The second slice is all zero.
        stack.addSlice(new FloatProcessor(2, first.length / 2, first));
        stack.addSlice(new FloatProcessor(2, first.length / 2, new float[first.length]));
        return new ImagePlus("f", stack);
    }

    @Test
    void instanceClassesFollowTheLabelLevels() {
        // The (byte) cast is needed because Java bytes are signed; the processor still reads the
        // value as 255.
        ImagePlus gt = new ImagePlus("gt", new ByteProcessor(2, 2, new byte[] { 0, 127, (byte) 255, 1 }));
        InstanceMaker maker = new InstanceMaker(Arrays.asList(features(new float[] { 0.1f, 0.2f, 0.3f, 0.4f })), gt);
        maker.execute();
        Instances set = maker.getInstances();
        assertEquals(3, set.numInstances()); /* level 1 is no class */
        assertEquals(2, set.classIndex()); /* after the two features */
        assertEquals("BG", set.get(0).stringValue(2));
        assertEquals("EXO", set.get(1).stringValue(2));
        assertEquals("ISL", set.get(2).stringValue(2));
        assertEquals(0.3, set.get(2).value(0), 1e-6);

        /* binary labels */
        Parameters.gtMap.remove(Parameters.GT.EXO);
        // Now level 1 is islet and neither 127 nor 255 maps to a class, leaving pixels 0 and 3;
        // the latter keeps feature 0.4.
        Parameters.gtMap.put(Parameters.GT.ISL, 1);
        maker.execute();
        set = maker.getInstances();
        assertEquals(2, set.numInstances());
        assertEquals("ISL", set.get(1).stringValue(2));
        assertEquals(0.4, set.get(1).value(0), 1e-6);
        Parameters.gtMap.put(Parameters.GT.EXO, 127);
        Parameters.gtMap.put(Parameters.GT.ISL, 255);
    }

    @Test
    void graphCutKeepsASolidIsletAndDropsALonePixel() throws Exception {
        int w = 40;
        FloatProcessor prob = new FloatProcessor(w, w);
        prob.set(0.1);
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                // The disc is centred at (15, 20) with radius 8, 197 pixels in all.
                if ((x - 15) * (x - 15) + (y - 20) * (y - 20) <= 64) {
                    prob.setf(x, y, (x + y) % 5 == 0 ? 0.3f : 0.9f); /* a few doubtful pixels inside */
                }
            }
        }
        // The lone pixel lies well outside the disc, so only its own value favours islet.
        prob.setf(34, 5, 0.99f);
        ImageStack stack = new ImageStack(w, w);
        stack.addSlice(prob);
        ImagePlus normalized = new ImagePlus("img", stack);

        ImagePlus seg = new GCSegmenter(new FirstFeature(), w, w).getSegmentationOfFloatStack(normalized);
        ImageProcessor ip = seg.getProcessor();
        assertEquals("img", seg.getTitle());
        assertEquals(ImagePlus.GRAY8, seg.getType());
        // It ends as 255 like the background; islet pixels are 0.
        assertEquals(255, ip.get(34, 5));
        assertEquals(255, ip.get(2, 2));
        int islet = 0;
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = (x - 15) * (x - 15) + (y - 20) * (y - 20) <= 64;
                if (inside && ip.get(x, y) == 0) {
                    islet++;
                }
                if (!inside) {
                    assertEquals(255, ip.get(x, y));
                }
            }
        }
        // About a fifth of the 197 disc pixels hold 0.3, so passing needs most of them labelled
        // islet despite their low value; at most 11 may be lost.
        assertTrue(islet > 185); /* all of the disc but its tips */
    }
}
