package segmentation;

import IsletJ.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.alg.flow.BoykovKolmogorovMFImpl;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

import weka.classifiers.AbstractClassifier;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * Graph-cut segmentation: the classifier's islet probability of each pixel is
 * the data term, a constant cost between 4-neighbours of different labels the
 * smoothness term; the minimum cut of the graph gives the islets.
 */
public class GCSegmenter {

	private static final double SMOOTHNESS = 2; /* cost of a label change between neighbours */
	private static final double MIN_PROB = 0.01; /* bounds the data term */

	private final AbstractClassifier classifier;
	private final int width;
	private final int height;

	public GCSegmenter(AbstractClassifier classifier, int width, int height) {
		this.classifier = classifier;
		this.width = width;
		this.height = height;
	}

	/* islet probability of each pixel from the feature stack */
	private double[] isletProbability(ImageStack features) throws Exception {
		int nFeatures = features.getSize();
		Instances header = InstanceMaker.header(nFeatures, 1);
		DenseInstance instance = new DenseInstance(nFeatures + 1);
		instance.setDataset(header);

		float[][] pixels = InstanceMaker.pixels(features);

		double[] prob = new double[width * height];
		for (int i = 0; i < prob.length; i++) {
			for (int f = 0; f < nFeatures; f++) {
				instance.setValue(f, pixels[f][i]);
			}
			prob[i] = classifier.distributionForInstance(instance)[Parameters.GT.ISL.ordinal()];
		}
		return prob;
	}

	private static void addEdge(Graph<Integer, DefaultWeightedEdge> graph, int from, int to, double weight) {
		graph.setEdgeWeight(graph.addEdge(from, to), weight);
	}

	/**
	 * @return 8-bit image titled like the input: islets 0, the rest 255
	 */
	public ImagePlus getSegmentationOfFloatStack(ImagePlus normalized) throws Exception {
		double[] prob = isletProbability(normalized.getStack());
		int n = prob.length;
		int source = n; /* islet side */
		int sink = n + 1;

		Graph<Integer, DefaultWeightedEdge> graph = new SimpleDirectedWeightedGraph<Integer, DefaultWeightedEdge>(
				DefaultWeightedEdge.class);
		for (int i = 0; i < n + 2; i++) {
			graph.addVertex(i);
		}
		for (int i = 0; i < n; i++) {
			double p = Math.min(Math.max(prob[i], MIN_PROB), 1 - MIN_PROB);
			addEdge(graph, source, i, -Math.log(1 - p)); /* cut if the pixel is background */
			addEdge(graph, i, sink, -Math.log(p)); /* cut if the pixel is islet */

			int x = i % width;
			if (x + 1 < width) {
				addEdge(graph, i, i + 1, SMOOTHNESS);
				addEdge(graph, i + 1, i, SMOOTHNESS);
			}
			if (i + width < n) {
				addEdge(graph, i, i + width, SMOOTHNESS);
				addEdge(graph, i + width, i, SMOOTHNESS);
			}
		}

		BoykovKolmogorovMFImpl<Integer, DefaultWeightedEdge> cut = new BoykovKolmogorovMFImpl<Integer, DefaultWeightedEdge>(
				graph);
		cut.calculateMinCut(source, sink);
		Set<Integer> islets = cut.getSourcePartition();

		ByteProcessor segmented = new ByteProcessor(width, height);
		segmented.setValue(255);
		segmented.fill();
		for (int i : islets) {
			if (i < n) {
				segmented.set(i, 0);
			}
		}
		return new ImagePlus(normalized.getTitle(), segmented);
	}
}
