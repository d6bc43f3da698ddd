/*
 * Turns a labelled image, where each pixel value is a ground-truth class, into outline ROIs on an
 * overlay. For each slice and each non-background label, it thresholds exactly that value and runs
 * the particle analyzer into a hidden ROI manager. It then colours and positions the ROIs found,
 * adds them to the overlay, and tags the matching new rows of the shared results table with the
 * image title, a 0-based slice number and a Valid flag. getRois drives the loop over slices.
 */
package inputprocessor;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.util.Set;

public class RoiGetter {

    private Overlay overlay;
    private ImagePlus binimg;
    private int sliceIdx = 0;
    private RoiManager manager;
    private ParticleAnalyzer analyzer;

    public RoiGetter(ImagePlus segmented, Overlay overlay) {
        this(segmented, overlay, 0);
    }

    public RoiGetter(ImagePlus binimg, Overlay overlay, int sliceIdx) {

        this.sliceIdx = sliceIdx;
        this.binimg = binimg;
        this.overlay = overlay;

        // A hidden manager collects the particles; reset empties it before use.
        manager = new RoiManager(false); // hidden
        manager.reset();

        // Sends particles added with ADD_TO_MANAGER to this hidden manager.
        ParticleAnalyzer.setRoiManager(manager);

        // Area of a circle whose diameter is thrDiam/dXpixNorm pixels; for example, thrDiam 10 and
        // dXpixNorm 0.5 give 20 px and about 314 px², and smaller particles are ignored.
        final double MIN_AREA = Math.PI*Math.pow(0.5*Parameters.thrDiam/Parameters.dXpixNorm,2); // constraints the minimum ROI diameter to be considered
        final double MAX_AREA = Double.MAX_VALUE;

        // constants for particle analyzer
        final int options = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.ADD_TO_MANAGER;
        final int measurements = Measurements.AREA | Measurements.ELLIPSE;

        final ResultsTable rt = Analyzer.getResultsTable();
        analyzer = new ParticleAnalyzer(options, measurements, rt, MIN_AREA, MAX_AREA);

    }

    private void analyzer(ImagePlus img, ImageProcessor ip, Set<Parameters.GT> gtKeys, int sliceNo) {

        final ResultsTable rt = Analyzer.getResultsTable();

        Roi[] rois; // ROI - region of interest
        int i;
        for (Parameters.GT gtLabel : gtKeys) {
            if (gtLabel == Parameters.GT.BG) {
                continue;
            }
            // Label value from gtMap; for example, 2 means thresholding the range 2 to 2.
            i = Parameters.gtMap.get(gtLabel);
            ip.setThreshold(i, i, ImageProcessor.NO_LUT_UPDATE);    // select only the pixels of the current label

            // looks for all clusters of pixels with the current label value
            // and stores them in the manager

            final int rtIdx = rt.getCounter(); // first row of this label
            // Rows added by this run start at rtIdx, on the assumption of one row per ROI in the
            // manager's order.
            boolean valid = analyzer.analyze(img, ip);
            if (valid) {
                rois = manager.getRoisAsArray();
                for (i = 0; i < rois.length; i++) {
                    Roi roi = rois[i];
                    roi.setStrokeColor(Parameters.gtColor.get(gtLabel));

                    // Ties the ROI to its 1-based slice so the overlay shows it only on that
                    // slice.
                    roi.setPosition(sliceNo);

                    roi.enableSubPixelResolution();

                    overlay.add(roi);
                }
                for (i = 0; i < rois.length; i++) {
                    rt.setLabel(img.getTitle(), i+rtIdx);
                    // Stored 0-based, one less than the ROI position.
                    rt.setValue("SliceNo", i+rtIdx, sliceNo-1);
                    rt.setValue("Valid", i+rtIdx, 1);
                }
                // Emptying the manager keeps the next label's ROIs apart from this one's.
                manager.reset();
            }
        }
    }

    public void getRois () {

        ImageStack stack = binimg.getStack();

        Set<Parameters.GT> gtKeys = Parameters.gtMap.keySet();

        if (sliceIdx <= 0) { // whole stack
            for (int idx = 0; idx < stack.getSize(); idx++) {
                ImageProcessor ip = stack.getProcessor(idx+1);
                // Stack processors are 1-based, so idx + 1 serves as both the index and the ROI
                // position.
                analyzer(binimg, ip, gtKeys, idx+1);
            }
        } else { // only the given slice
            // Uses the processor of the currently selected slice while tagging with sliceIdx, so
            // the caller must have that slice selected.
            ImageProcessor ip = binimg.getProcessor();
            analyzer(binimg, ip, gtKeys, sliceIdx);
        }
    }

}
