package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Brings the images of a stack to one size: the area is cropped and
 * subsampled without interpolation, so label images keep their grey levels.
 */
public class StackUtils {

	private final Roi area;
	private final boolean resize;
	private final int width;
	private final int height;

	public StackUtils(Roi area, boolean resize, int width, int height) {
		this.area = area;
		this.resize = resize;
		this.width = width;
		this.height = height;
	}

	public ImageProcessor resize(ImagePlus img) {
		ImageProcessor ip = img.getProcessor();
		if (!resize) {
			return ip;
		}
		ip.setRoi(area);
		ImageProcessor cropped = ip.crop();
		cropped.setInterpolationMethod(ImageProcessor.NONE);
		return cropped.resize(width, height);
	}
}
