package inputprocessor;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

/**
 * Sizes for subsampling: every xS-th pixel in x and every yS-th in y of the
 * largest area whose sides are multiples of xS and yS.
 */
public class ResizeUtils {

	public static Roi getSubsamplingRoi(ImagePlus img, int xS, int yS) {
		return new Roi(0, 0, img.getWidth() / xS * xS, img.getHeight() / yS * yS);
	}

	public static Rectangle getDims(ImagePlus img, boolean resize) {
		if (resize) {
			return new Rectangle(0, 0, img.getWidth() / Parameters.xSSampling,
					img.getHeight() / Parameters.ySSampling);
		}
		return new Rectangle(0, 0, img.getWidth(), img.getHeight());
	}
}
