/*
 * Loads each ground-truth image from the GT_DIR source into one stack in a background thread, with
 * optional resizing. The constructor reads the first image only to fix the stack size and set up
 * StackUtils, then resets the reader so doInBackground starts again from that image. Each image
 * must be 8-bit grayscale; the first one that is not ends the load with an
 * IllegalArgumentException, whose message done shows to the user. The stack is returned and can
 * also be read through getGT, titled with the GT directory's name.
 */
package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.StrDefs;
import IsletJ.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class GTReader extends SwingWorker<ImagePlus, Void> {
	private int wr;
	private int hr;
	private ImageReader gtReader;
	private FileImgReader imgReader;
	private ImagePlus gtResized = new ImagePlus();
	private ImageStack stack;
	private ImagePlus gtImage;
	private StackUtils sUtils;
	private boolean resize = false;
	private boolean gtNameFromImg = true;
	/**
	 * Set only when resizing, and passed to StackUtils to choose the subsampling area.
	 */
	Roi processingArea = null;

	public GTReader(Parameters params, boolean resize) {
		DataAccess gtAccess = Parameters.getData(Key.GT_DIR);
		DataAccess imgAccess = Parameters.getData(Key.IN_TRAINING);

		gtResized.setTitle(new File(gtAccess.getPath()).getName());

		this.resize = resize;

		boolean getByImage = true;

		gtReader = new FileImgReader(gtAccess, getByImage);
		imgReader = new FileImgReader(imgAccess, getByImage);

		gtImage = gtReader.getImage(); // get first image of gtDir

		gtReader.reset(); // reset the reader so the first image is read again

		if (gtImage != null) {
			if (resize) {
				processingArea = ResizeUtils.getSubsamplingRoi(gtImage, Parameters.xSSampling, Parameters.ySSampling);
			}
			// These bounds fix the stack size, and ImageStack.addSlice rejects any later slice of
			// another size.
			Rectangle bounds = ResizeUtils.getDims(gtImage, resize);
			wr = bounds.width;
			hr = bounds.height;

			sUtils = new StackUtils(processingArea, resize, wr, hr);
		}

		stack = new ImageStack(wr, hr);
	}

	public GTReader(Parameters params, boolean gtNameFromImg, boolean resize) {
		this(params, resize);
		this.gtNameFromImg = gtNameFromImg;
	}

	public ImagePlus getGT() {
		return gtResized;
	}

	@Override
	protected ImagePlus doInBackground() throws Exception {
		// Ends when the reader returns null; setStack is called after each slice, so getGT shows
		// the slices read so far.
		while ((gtImage = gtReader.getImage()) != null) { // get and add all images of
															// gtdir

			if (isCancelled()) {
				return null;
			}

			if (gtImage.getType() != ImagePlus.GRAY8) {
				throw new IllegalArgumentException(StrDefs.RGB_GT_WARN);
			}

			if (resize) {
				gtImage.setProcessor(sUtils.resize(gtImage));
			}

			stack.addSlice(gtImage.getTitle(), gtImage.getProcessor());

			gtResized.setStack(stack);
		}

		return gtResized;
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (InterruptedException | ExecutionException | IllegalArgumentException e) {
			// Unwraps the ExecutionException from get so the user sees the original message.
			Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
			if (cause instanceof IllegalArgumentException) {
				IJ.showMessage(cause.getMessage());
			}
			e.printStackTrace();
		}
	}

}
