/*
 * Applies the analysis's background and color correction to each slice of a stack off the event
 * thread, collecting one normalized ImagePlus per slice, named with the slice label. The
 * correctors are built in the constructor, so they use the Parameters values of that moment.
 * Cancellation is checked between slices, so the list keeps the slices finished before it.
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.bgcorrector.BGCorrector;
import IsletJ.bgcorrector.ParaboloidCorrector;
import IsletJ.colorcorrector.ColorCorrector;
import IsletJ.util.LBR;
import IsletJ.util.RGB2Img;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {

	private final ImagePlus img;

	private final BGCorrector bgCorrector;
	private final ColorCorrector colCorrector;

	private List<ImagePlus> output = new ArrayList<ImagePlus>();

	private final int nSlices;

	public ImageNormalizerWorker(ImagePlus img) {

		if (img == null) {
			throw new IllegalArgumentException("parameter img equal to null");
		}

		this.img = img;

		bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground,
				Parameters.bgPresmoothing);
		colCorrector = new ColorCorrector();

		this.nSlices = img.getNSlices();
	}

	/**
	 * Returns the live list rather than a copy; additions lock on it, so another thread reading it
	 * while the worker runs should lock on it too.
	 */
	public List<ImagePlus> getResult() {
		return output;
	}

	@Override
	protected List<ImagePlus> doInBackground() throws Exception {
		boolean normalize = false;

		ImageStack input = img.getStack();

		for (int idx = 0; idx < nSlices; idx++) {
			if (isCancelled()) {
				break;
			}

			// ImageJ slices are 1-based, hence idx + 1.
			LBR lbr = new LBR(input.getProcessor(idx + 1), Parameters.inventBlue, normalize);

			lbr = bgCorrector.correct(lbr);

			ImageStack result = colCorrector.normalize(lbr);
			ImagePlus out = new ImagePlus(input.getSliceLabel(idx + 1), result);

			synchronized (output) {
				output.add(out);
			}

			// Writes the color result back into the shown image, replacing its original slice.
			if (Parameters.showNormalized) {
				ImageProcessor ip = RGB2Img.stack2color(result);

				input.setProcessor(ip, idx + 1);

				img.setStack(input);
			}
		}

		return output;
	}

	@Override
	protected void done() {
		// Cancellation is not reported; other failures are only printed.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			if (!(e instanceof CancellationException)) {
				e.printStackTrace();
			}
		}
	}
}
