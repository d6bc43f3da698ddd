/*
 * Runs the same ROI extraction as RoiGetter as a SwingWorker, stopping between slices when
 * cancelled.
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
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class RoiGetterWorker extends SwingWorker<Void, Void>{

    private Overlay overlay;
    private ImagePlus binimg;
    private int sliceIdx = 0;
    private RoiManager manager;
    private ParticleAnalyzer analyzer;

    public RoiGetterWorker(ImagePlus segmented, Overlay overlay) {
        this(segmented, overlay, 0);
    }

    public RoiGetterWorker(ImagePlus binimg, Overlay overlay, int sliceIdx) {

        this.sliceIdx = sliceIdx;
        this.binimg = binimg;
        this.overlay = overlay;

        // A hidden manager holds the particles of one label at a time; reset clears any earlier
        // content.
        manager = new RoiManager(false); // hidden
        manager.reset();

        // Sends particles added with ADD_TO_MANAGER to this hidden manager.
        ParticleAnalyzer.setRoiManager(manager);

        // Circle area for a diameter of thrDiam/dXpixNorm pixels; for example, 10 / 0.5 = 20 px
        // gives about 314 px² as the smallest accepted particle.
        final double MIN_AREA = Math.PI*Math.pow(0.5*Parameters.thrDiam/Parameters.dXpixNorm,2); // constraints the minimum ROI diameter to be considered
        final double MAX_AREA = Double.MAX_VALUE;

        // constants for particle analyzer
        final int options = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.ADD_TO_MANAGER;
        final int measurements = Measurements.AREA | Measurements.ELLIPSE;

        final ResultsTable rt = Analyzer.getResultsTable();
        analyzer = new ParticleAnalyzer(options, measurements, rt, MIN_AREA, MAX_AREA);
    }

    private void getRois(ImagePlus img, ImageProcessor ip, Set<Parameters.GT> gtKeys, int sliceNo) {
        final ResultsTable rt = Analyzer.getResultsTable();
        Roi[] rois;
        int i;
        for (Parameters.GT gtLabel : gtKeys) {
            if (gtLabel == Parameters.GT.BG) {
                continue;
            }
            // The label's pixel value becomes both threshold bounds, so only that class is
            // selected.
            i = Parameters.gtMap.get(gtLabel);
            ip.setThreshold(i, i, ImageProcessor.NO_LUT_UPDATE );

            // looks for all clusters of pixels with the current label value
            // and stores them in the manager

            final int rtIdx = rt.getCounter(); // first row of this label
            // New results rows begin at rtIdx and are assumed to follow the manager's ROI order
            // one to one.
            boolean valid = analyzer.analyze(img, ip);
            if (valid) {
                rois = manager.getRoisAsArray();
                for (i=0; i< rois.length; i++) {
                    Roi roi = rois[i];
                    roi.setStrokeColor(Parameters.gtColor.get(gtLabel));

                    // The 1-based slice position limits the ROI to that slice in the overlay.
                    roi.setPosition(sliceNo);

                    roi.enableSubPixelResolution();

                    overlay.add(roi);
                }
                for (i=0; i<rois.length; i++) {
                    rt.setLabel(img.getTitle(), i+rtIdx);
                    // The results table stores the slice 0-based.
                    rt.setValue("SliceNo", i+rtIdx, sliceNo-1);
                    rt.setValue("Valid", i+rtIdx, 1);
                }
                // Clearing the manager stops ROIs of this label from being picked up again with
                // the next label.
                manager.reset();
            }
        }
    }

    @Override
    protected Void doInBackground() throws Exception {

        ImageStack stack = binimg.getStack();

        Set<Parameters.GT> gtKeys = Parameters.gtMap.keySet();

        // A positive sliceIdx processes only the currently selected processor, tagged with
        // sliceIdx.
        if (sliceIdx > 0) {
            ImageProcessor ip = binimg.getProcessor();
            getRois(binimg, ip, gtKeys, sliceIdx);
        } else {
            // Cancellation is checked between slices, so a cancel takes effect after the current
            // slice finishes.
            for (int idx = 0; idx < stack.getSize() && !isCancelled(); idx++) {
                ImageProcessor ip = stack.getProcessor(idx+1);
                getRois(binimg, ip, gtKeys, idx+1);
            }
        }

        return null;  // return from doInBackground
    }

    @Override
    protected void done() {
        try {
            // get() rethrows failures from doInBackground; a cancellation is ignored and other
            // errors are printed.
            this.get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            if (!(e instanceof CancellationException)) {
                e.printStackTrace();
            }
        }
    }

}
