package segmentation;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * Training set for WEKA: one instance per labelled pixel, the features are
 * the values of the normalized channels, the class follows the grey level of
 * the label image through Parameters.gtMap.
 */
public class InstanceMaker {

	private final List<ImagePlus> normalized;
	private final ImagePlus gt;
	private Instances instances;

	public InstanceMaker(List<ImagePlus> normalized, ImagePlus gt) {
		this.normalized = normalized;
		this.gt = gt;
	}

	/* features f1..fn and the class, one value per Parameters.GT */
	static Instances header(int nFeatures, int capacity) {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		for (int f = 1; f <= nFeatures; f++) {
			attributes.add(new Attribute("f" + f));
		}
		List<String> classes = new ArrayList<String>();
		for (Parameters.GT label : Parameters.GT.values()) {
			classes.add(label.name());
		}
		attributes.add(new Attribute("class", classes));

		Instances set = new Instances("islets", attributes, capacity);
		set.setClassIndex(nFeatures);
		return set;
	}

	/* the feature values of the pixels, a float array per feature */
	static float[][] pixels(ImageStack features) {
		float[][] pixels = new float[features.getSize()][];
		for (int f = 0; f < pixels.length; f++) {
			pixels[f] = (float[]) features.getPixels(f + 1);
		}
		return pixels;
	}

	public void execute() {
		ImageStack labels = gt.getStack();
		int nFeatures = normalized.get(0).getStackSize();
		instances = header(nFeatures, 0);

		for (int s = 0; s < normalized.size(); s++) {
			float[][] pixels = pixels(normalized.get(s).getStack());
			ImageProcessor label = labels.getProcessor(s + 1);

			for (int i = 0; i < label.getPixelCount(); i++) {
				int level = label.get(i);
				for (Map.Entry<Parameters.GT, Integer> entry : Parameters.gtMap.entrySet()) {
					if (entry.getValue() == level) {
						double[] values = new double[nFeatures + 1];
						for (int f = 0; f < nFeatures; f++) {
							values[f] = pixels[f][i];
						}
						values[nFeatures] = entry.getKey().ordinal();
						instances.add(new DenseInstance(1, values));
						break;
					}
				}
			}
		}
	}

	public Instances getInstances() {
		return instances;
	}
}
