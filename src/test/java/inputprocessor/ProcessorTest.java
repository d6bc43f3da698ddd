/*
 * Builds three labelled images in a temporary folder, points the static Parameters at it, and
 * checks that a training-mode Processor stacks all three and yields 3 × 120 × 100 training
 * instances. A second Processor with the same settings must reuse the stack that is already open
 * rather than read it again. The static settings and open windows outlive the test, so both are
 * reset at the end.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import gui.Gui;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessorTest {

    @TempDir
    File dir;

    @Test
    void trainingSetHoldsEveryLabelledImage() {
        for (String name : new String[] { "p", "q", "r" }) {
            // Three names give the three slices asserted below.
            Gui.micrograph(dir, dir, name, new int[][] { { 60, 60, 40 } }, new int[][] { { 150, 120, 40 } });
        }
        Parameters.setPath(Key.IN_TRAINING, dir.getPath());
        Parameters.setPath(Key.GT_DIR, dir.getPath());
        Parameters.setPattern(Key.GT_DIR, "_gt");
        Parameters.resizeOnRead = true;

        Processor processor = new Processor(new Parameters(), RunningMode.TRAINING);
        ImagePlus gt = processor.getGT();
        ImagePlus img = processor.getImg(gt);
        assertEquals(3, img.getStackSize());

        /* right away, while the normalizer may still run */
        assertEquals(3 * 120 * 100, processor.datasetForTraining().numInstances());

        /* the stack is open already and is taken as it is */
        Processor again = new Processor(new Parameters(), RunningMode.TRAINING);
        // assertSame shows that the open image object itself is returned.
        assertSame(img, again.getImg(again.getGT()));
        assertEquals(3 * 120 * 100, again.datasetForTraining().numInstances());

        Parameters.resizeOnRead = false;
        Parameters.setPattern(Key.GT_DIR, "");
        WindowManager.closeAllWindows();
    }
}
