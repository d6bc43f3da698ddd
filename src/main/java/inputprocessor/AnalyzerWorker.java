/*
 * Runs the islet analysis on each slice of an ImageJ stack in a background thread, then shows a
 * histogram of islet diameters. For each slice, doInBackground builds an LBR, applies paraboloid
 * background correction and color normalization, segments with a GCSegmenter using the Weka
 * classifier, saves the inverted mask as a PNG, collects ROIs into one shared overlay and appends
 * one CSV row of parameters. The constructor disables the start button and every path through done
 * enables it again. The field hRic carries the diameter counts from the background thread to the
 * chart that done builds on the event thread.
 */
package inputprocessor;

import IsletJ.Key;
import IsletJ.LIParamsEval;
import IsletJ.Parameters;
import IsletJ.ParticleFilter;
import IsletJ.RicordiHistogram;
import IsletJ.StrDefs;
import IsletJ.bgcorrector.BGCorrector;
import IsletJ.bgcorrector.ParaboloidCorrector;
import IsletJ.colorcorrector.ColorCorrector;
import IsletJ.util.CSVWriter;
import IsletJ.util.LBR;
import IsletJ.util.RGB2Img;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.io.FileSaver;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.process.ImageProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.demo.charts.ExampleChart;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;

public class AnalyzerWorker extends SwingWorker<Void, Void> {

	private final ImagePlus img;

	/**
	 * Categories come from the Ricordi labels and bar heights from hRic, so the chart can only be
	 * built after doInBackground has filled that field.
	 */
	private class Histogram implements ExampleChart<CategoryChart> {
		@Override
		public CategoryChart getChart() {
			List<String> xData = RicordiHistogram.getRicordiLabels();
			List<Double> yData = new ArrayList<Double>();

			for (int diam : hRic) {
				yData.add((double) diam);
			}

			final CategoryChart chart = new CategoryChartBuilder().title("Histogram of Islet diameters")
					.xAxisTitle("Islet Diameter Range [µm]").yAxisTitle("Frequency").build();
			chart.getStyler().setPlotContentSize(1.);
			chart.addSeries("diameter", xData, yData);
			chart.getStyler().setXAxisLabelRotation(45);
			chart.getStyler().setLegendVisible(false);

			return chart;
		}
	}

	/**
	 * Built when the worker is created, so they use the Parameters values of that moment for the
	 * whole run.
	 */
	private final BGCorrector bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground,
			Parameters.bgPresmoothing);
	private final ColorCorrector colCorrector = new ColorCorrector();
	private final ParticleFilter filter = new ParticleFilter(Parameters.dXpixNorm, Parameters.dXpixNorm,
			Parameters.optMagnif);
	private final int nSlices;
	private AbstractClassifier classifier;
	private final int width;
	private final int height;
	/**
	 * Replaced after each slice and finally by the evaluation that follows the loop.
	 */
	private int[] hRic;
	/**
	 * One timestamp per worker; every CSV row of a run shows the same date and time.
	 */
	private Date date = new Date();
	private JButton startBtn;
	private String outPath;
	private String outSuffix;
	private ImageCanvas canvas;

	// toggles the overlay when clicking with the hand or rectangle tool
	private MouseAdapter mouseAdapter = new MouseAdapter() {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE) {
				img.setHideOverlay(!img.getHideOverlay());
			}
		}
	};

	public AnalyzerWorker(ImagePlus img, AbstractClassifier classifier, String outPath, String outSuffix,
			JButton startBtn) {

		// The start button and the canvas are used right below, so they must be non-null as well;
		// the canvas comes from img.getCanvas(), which expects the image to be shown in a window.
		if (img == null) {
			throw new IllegalArgumentException("parameter img equal to null");

		}

		this.img = img;

		this.width = img.getWidth();
		this.height = img.getHeight();

		this.classifier = classifier;
		this.nSlices = img.getNSlices();

		this.startBtn = startBtn;
		startBtn.setEnabled(false);

		canvas = img.getCanvas();
		canvas.addMouseListener(mouseAdapter);

		this.outPath = outPath;
		this.outSuffix = outSuffix;

		// Makes sure ImageJ has a results table with default headings before the CSV header is
		// written once for this run.
		ResultsTable rt = Analyzer.getResultsTable();
		if (rt == null) {
			rt = new ResultsTable();
		}
		rt.setDefaultHeadings();
		Analyzer.setResultsTable(rt);

		csvWriteHeader();
	}

	private void saveImage(ImagePlus image) {
		FileSaver saver = new FileSaver(image);
		// Example: outPath "/out", title "s1" and suffix "seg" give "/out/s1-seg.png".
		Path path = Paths.get(outPath, image.getTitle() + "-" + outSuffix + ".png");
		String filedir = path.toString();
		saver.saveAsPng(filedir);
	}

	private void csvWriteHeader() {
		List<String> riccHeader = RicordiHistogram.getRicordiLabels();
		// General headings come first, then the Ricordi bin labels, the same order
		// csvCellProcessors and csvData use.
		List<String> header = Stream.concat(Arrays.stream(StrDefs.CSV_GENERAL_HEADER), riccHeader.stream())
				.collect(Collectors.toList());
		CSVWriter.csvHeader(header);
	}

	private CellProcessor[] csvCellProcessors() {
		List<String> riccHeader = RicordiHistogram.getRicordiLabels();
		List<String> header = Stream.concat(Arrays.stream(StrDefs.CSV_GENERAL_HEADER), riccHeader.stream())
				.collect(Collectors.toList());
		// One NotNull per column; columns 1 and 2 get date and time formats, matching the two
		// copies of date that csvData puts at those places.
		CellProcessor[] processor = new CellProcessor[header.size()];
		for (int i = 0; i < processor.length; i++) {
			processor[i] = new NotNull();
		}
		processor[1] = new FmtDate("dd.MM.yyyy");
		processor[2] = new FmtDate("HH:mm");
		return processor;
	}

	/**
	 * The order of values must match the header: eight general values, the islet count, then two
	 * IEQ totals. evaluateIEQ runs first so the totals are current, and one count per diameter bin
	 * comes last.
	 */
	private List<Object> csvData(String title, LIParamsEval params) {
		List<Object> list = new ArrayList<Object>();
		list.add(title);
		list.add(date);
		list.add(date);
		// Only the file name of the stored classifier path goes into the row.
		list.add(Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString());
		list.add(Parameters.note);
		list.add(Parameters.dXpixNorm);
		list.add(Parameters.note);
		list.add(Parameters.operator);
		list.add(params.isletNo);

		params.evaluateIEQ();
		list.add(params.totIEQEll);
		list.add(params.totIEQSph);

		for (int h : params.hDiam) {
			list.add(h);
		}

		return list;
	}

	@Override
	protected Void doInBackground() throws Exception {
		boolean normalize = false;

		ImageStack stack = img.getStack();
		// A single overlay holds the ROIs of all slices; RoiGetter receives the 1-based slice
		// number so each ROI can be tied to its slice.
		Overlay overlay = new Overlay();
		img.setOverlay(overlay);

		LIParamsEval liParams = new LIParamsEval(Parameters.dXpixNorm, Parameters.optMagnif);

		ResultsTable rt = Analyzer.getResultsTable();
		if (rt == null) {
			rt = new ResultsTable();
		}

		// Clears rows left by an earlier run.
		rt.reset();
		rt.setDefaultHeadings();

		for (int idx = 0; idx < nSlices; idx++) {
			if (isCancelled()) {
				break;
			}

			// Stack slices are 1-based, hence idx + 1.
			LBR lbr = new LBR(stack.getProcessor(idx + 1), Parameters.inventBlue, normalize);
			lbr = bgCorrector.correct(lbr);

			ImageStack result = colCorrector.normalize(lbr);
			ImagePlus normalized = new ImagePlus(stack.getSliceLabel(idx + 1), result);

			ImageProcessor ip = RGB2Img.stack2color(result);

			// Replaces the original slice of the shown image with its normalized color version.
			if (Parameters.showNormalized) {
				stack.setProcessor(ip, idx + 1);
				img.setStack(stack);
			}

			GCSegmenter segmenter = new GCSegmenter(classifier, width, height);
			ImagePlus segmented = segmenter.getSegmentationOfFloatStack(normalized);
			// The mask is inverted before it is saved and before ROIs are taken from it.
			segmented.getProcessor().invert();

			saveImage(segmented);

			RoiGetter roiGetter = new RoiGetter(segmented, overlay, idx + 1);
			roiGetter.getRois();

			liParams.paramsEval(idx);
			hRic = liParams.hDiam;

			CSVWriter.csvWrite(csvCellProcessors(), csvData(normalized.getTitle(), liParams));
		}

		// The chart in done shows the hDiam left by this index-free evaluation.
		liParams.paramsEval();
		hRic = liParams.hDiam;

		return null;
	}

	@Override
	protected void done() {

		// get rethrows what doInBackground threw. A cancelled run ends silently, a failed one
		// shows its cause through IJ.error, and both return without a chart after enabling the
		// start button.
		try {
			get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException | CancellationException e) { // no histogram of a failed or cancelled analysis
			if (!(e instanceof CancellationException)) {
				e.printStackTrace();
				IJ.error("Analysis", e.getCause().toString());
			}
			startBtn.setEnabled(true);
			return;
		}

		CategoryChart chart = new AnalyzerWorker.Histogram().getChart();

		// done runs on the event dispatch thread, so the frame is built directly here.
		JFrame h = new JFrame(); // SwingWrapper.displayChart() can not run on the event dispatch thread
		h.add(new XChartPanel<CategoryChart>(chart));
		h.pack();
		h.setVisible(true);

		h.setTitle("Histogram");
		// Key presses go to the ImageJ main window, and WindowManager adds the frame to ImageJ's
		// window list.
		h.addKeyListener(IJ.getInstance());

		WindowManager.addWindow(h);

		startBtn.setEnabled(true);
	}
}
