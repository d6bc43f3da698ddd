/*
 * Builds an ImageJ stack of input images on a background thread. It pulls each next image from the
 * reader until the reader returns null, and adds each image, resized if requested, as a slice of
 * the target ImagePlus. When a ground-truth stack is supplied, its slice labels are kept and
 * matched against input titles without regard to case. If the first input title matches a label,
 * only inputs with a matching label are kept; otherwise the number of inputs must equal the number
 * of labels. The window is shown when the second slice is published, or in done() when the stack
 * holds a single slice, and a count mismatch is reported from done().
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.StrDefs;

import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImgReaderWorker extends SwingWorker<Void, Integer> {

    private ImagePlus img;
    private ImagePlus input;
    private ImagePlus gt;
    /**
     * Target slice width and height from ResizeUtils.getDims; every slice added to the stack has
     * these dimensions.
     */
    private int wr;
    private int hr;
    /**
     * Number of ground-truth slices; it stays 0 when no ground truth is given, which turns off the
     * count check in doInBackground.
     */
    private int nGTs;
    /**
     * Ground-truth labels not yet matched; null without ground truth, so hasGTFile then never
     * matches.
     */
    private List<String> gtNames;
    private boolean nFileError = false;
    private StackUtils sUtils;
    private boolean resize;
    private ImageReader imgReader;
    private Roi processingArea = null;

    public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input) {

        this.img = img;
        this.input = input;
        this.resize = resize;
        this.imgReader = imgReader;

        // The subsampling ROI is only computed when resizing; otherwise StackUtils receives null.
        if (resize) {
            processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.xSSampling, Parameters.ySSampling);
        }

        Rectangle bounds = ResizeUtils.getDims(input, resize);
        wr = bounds.width;
        hr = bounds.height;
        sUtils = new StackUtils(processingArea, resize, wr, hr);

    }

    public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input, ImagePlus gt) {

        this(resize, imgReader, img, input);

        // ImageJ slice labels are 1-based, hence i + 1.
        ImageStack stack = gt.getImageStack();
        nGTs = stack.size();
        gtNames = new LinkedList<String>();
        for (int i = 0; i < nGTs; i++) {
            gtNames.add(stack.getSliceLabel(i + 1));
        }
    }

    private boolean hasGTFile(String title) {
        return hasGTFile(title, true);
    }

    /**
     * Matches when a label contains the title, ignoring case; for example, title "Img3" matches
     * label "img3_mask.tif". When remove is set, the first matching label is dropped, so it cannot
     * pair with a later input.
     */
    private boolean hasGTFile(String title, boolean remove) {
        boolean result = false;
        String lcTitle = title.toLowerCase();
        if (gtNames != null) {
            for (Iterator<String> iterator = gtNames.iterator(); iterator.hasNext();) {
                String gtName = iterator.next();
                if (gtName.toLowerCase().contains(lcTitle)) {
                    result = true;
                    if (remove) {
                        iterator.remove();
                    }
                    break;
                }
            }
        }
        return result;
    }

    private ImageStack getInputSlice(ImagePlus input, ImageStack stack) {
        ImagePlus slice = new ImagePlus(input.getTitle(), input.getProcessor());
        if (resize) {
            // Replaces the processor with the resized one so its size matches the wr x hr stack.
            slice.setProcessor(sUtils.resize(input));
        }
        stack.addSlice(slice.getTitle(), slice.getProcessor());
        return stack;
    }

    @Override
    protected Void doInBackground() throws Exception {
        /* write the stack with input images */

        // stack with dimensions of the final (resized) images if resize option
        //is chosen, original images dimensions otherwise
        ImageStack stack = new ImageStack(wr, hr);

        // Checks without removing, so the first input can still consume its label in the loop
        // below.
        if (hasGTFile(input.getTitle(), false)) {
            Parameters.gtFromImageName = true;
        } else {
            Parameters.gtFromImageName = false;
            int nImages = imgReader.getNImages();
            // Without name matching, inputs and labels pair by order; for example, 12 images and
            // 10 labels stop the read here and leave the stack empty.
            if (nGTs > 0 && nImages != nGTs) {
                nFileError = true;
                return null;
            }
        }

        while (input != null) {

            if (Parameters.gtFromImageName) {
                if (hasGTFile(input.getTitle())) {
                    stack = getInputSlice(input, stack);
                }
            } else {
                stack = getInputSlice(input, stack);
            }

            // Setting the stack on every pass lets an already shown window follow the growing
            // stack.
            img.setStack(stack);

            publish(stack.getSize());
            input = imgReader.getImage();

        }
        return null;  // return from doInBackground

    }

    @Override
    protected void process(List<Integer> nSlices) {
        for (int nSlice : nSlices) {
            // The window is shown when a count of 2 arrives; a stack with a single slice is shown
            // in done() instead.
            if (nSlice == 2) {
                img.show();
            }
        }
    }

    @Override
    protected void done() {

        try {
            this.get(); // in case of errors in doInBackground()

        } catch (InterruptedException | ExecutionException | CancellationException e) {
            if (!(e instanceof CancellationException)) {
                e.printStackTrace();
            }
        }

        if (nFileError) {
            IJ.error("Error", StrDefs.FILES_NOT_MATCH);
            nFileError = false; // done() is called twice: by Processor and by SwingWorker
        }

        if (img != null && img.getNSlices() == 1) {  // stack with only 1 image
            img.show();
        }
    }

}
