/*
 * Draws one oval at label 127 and one at 255. It then checks that both RoiGetter and
 * RoiGetterWorker record exactly two rows in ImageJ's shared results table, each valid and on
 * slice 0.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.process.ByteProcessor;

import org.junit.jupiter.api.Test;

class RoiGetterTest {

    @Test
    void everyLabelTagsItsOwnRows() throws Exception {
        ByteProcessor labels = new ByteProcessor(200, 100);
        labels.setValue(127); /* exocrine */
        labels.fillOval(10, 10, 70, 70);
        labels.setValue(255); /* islet */
        labels.fillOval(110, 10, 80, 80);
        ImagePlus gt = new ImagePlus("gt", labels);
        ResultsTable rt = Analyzer.getResultsTable();

        for (int run = 0; run < 2; run++) {
            // The table is global, so it is cleared before each run to keep the two counts
            // separate.
            rt.reset();
            if (run == 0) {
                new RoiGetter(gt, new Overlay()).getRois();
            } else {
                RoiGetterWorker worker = new RoiGetterWorker(gt, new Overlay());
                worker.execute();
                worker.get();
            }
            assertEquals(2, rt.size());
            for (int row = 0; row < 2; row++) {
                assertEquals(1, rt.getValue("Valid", row));
                assertEquals(0, rt.getValue("SliceNo", row));
            }
        }
        // Cleared again so the shared table starts empty for other tests.
        rt.reset();
    }
}
