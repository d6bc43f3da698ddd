/*
 * Coordinates the input side of analysis and training runs. It reads the input folder into a
 * stack, reusing an open stack with the same title and slice count, and it reads ground truth and
 * draws ground-truth ROIs onto the image. It also builds a WEKA dataset from normalized images,
 * and it trains or loads a classifier. Several steps are started as SwingWorkers and then waited
 * on by calling their done() directly, which blocks in get() until the work finishes. Fields carry
 * state between calls: getImg sets img and, in training mode, starts normalizer; getGT sets gt;
 * datasetForTraining needs both.
 */
package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceMaker;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

public class Processor {

    /**
     * Loads a Java-serialized classifier from disk; when the file is missing it sets the enclosing
     * Processor's fileNotFoundError.
     */
    private class ClassifierLoader extends SwingWorker<AbstractClassifier, Void> {

        private String filename;
        private AbstractClassifier classifier;

        public ClassifierLoader(String filename) {
            this.filename = filename;
        }

        private AbstractClassifier getClassifier(String filename) {
            try {

                File file = new File(filename);

                // A ".gz" file name selects gzip decompression, matching saveClassifier;
                // try-with-resources closes both streams.
                try (InputStream is = (file.getName().endsWith(".gz"))
                        ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file);
                        ObjectInputStream objectInputStream = new ObjectInputStream(is);) {
                    //set the trained classifier reference to the read object
                    classifier = (AbstractClassifier)objectInputStream.readObject();
                    // close the file streams and release the systems resources for
                    // this file
                }

            } catch (FileNotFoundException e) {
                fileNotFoundError = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // Stays null when reading fails, and analyzer then skips the analysis.
            return classifier;
        }

        @Override
        protected AbstractClassifier doInBackground() throws Exception {
            return getClassifier(filename);
        }

        @Override
        protected void done() {
            try {
                if (fileNotFoundError) {
                    IJ.error("Classifier not found");
                }
                classifier = get(); // in case of errors in doInBackground

            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        /**
         * Calling done() right after execute() makes this thread wait in get() until loading has
         * finished, so the returned field holds the loaded classifier or null.
         */
        protected AbstractClassifier getClassifier() {
            execute();
            done();
            return classifier;
        }

    }

    private class WekaTraining extends SwingWorker<Void, Void> {

        private String filename;
        private Instances set;
        private AbstractClassifier classifier;
        private JButton startBtn;

        /**
         * Sets the button label at construction; done() restores the label and re-enables the
         * button whether training succeeded or failed.
         */
        public WekaTraining(Instances set, AbstractClassifier method, String filename, JButton startBtn) {
            this.set = set;
            this.filename = filename;
            this.classifier = method;
            this.startBtn = startBtn;
            startBtn.setText("Training");
        }

        private void saveClassifier(String filename) throws Exception {
            File sFile = null;

            IJ.log("Saving model to file...");
            sFile = new File(filename);

            OutputStream os = new FileOutputStream(sFile);
            // Gzip is chosen by file name, so a file saved under a given name reads back through
            // ClassifierLoader under the same name.
            if (sFile.getName().endsWith(".gz")) {
                os = new GZIPOutputStream(os);
            }
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
            objectOutputStream.writeObject(classifier);
            objectOutputStream.flush();
            // Closing the object stream also closes the wrapped streams, which finishes the gzip
            // data.
            objectOutputStream.close();

        }

        @Override
        protected Void doInBackground() throws Exception {
            // Building must complete before saving, so the file holds the trained model.
            classifier.buildClassifier(set);
            saveClassifier(filename);
            return null;
        }

        @Override
        public void done() {
            try {
                get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            startBtn.setText("Run");
            startBtn.setEnabled(true);
        }

    }

    private Parameters params;
    private String oldPath;
    private String path;
    private String pattern;
    /**
     * Lowercased name patterns passed to the image reader; filled in the constructor.
     */
    private List<String> patternEx = new ArrayList<>();
    /**
     * Last path component of the input folder; it is also used as the stack title, so an open
     * stack can be found again later.
     */
    private String dir;
    private String oldDir;
    private ImagePlus imgOld;
    private ImagePlus img = null;
    private ImagePlus gt;
    private boolean fileNotFoundError = false;
    private RunningMode mode;
    private int nImages;
    private GTReader gtReader;
    private RoiGetter roiGetter;
    private ImageNormalizerWorker normalizer;
    private ImageReader imgReader;

    private void addPattern(List<String> pattList, Key key) {

        // Empty patterns are skipped, so no blank entry reaches the reader.
        String pattern = Parameters.getPattern(key);

        if (!pattern.isEmpty()) {
            pattList.add(pattern.toLowerCase());
        }

    }

    public Processor(Parameters params, RunningMode mode) {

        this.params = params;
        this.mode = mode;

        // The running mode picks which input settings are read: analysis or training.
        Key key = ( mode == RunningMode.ANALYSIS) ? Key.IN_ANALYSIS : Key.IN_TRAINING;
        DataAccess data = Parameters.getData(key);

        oldPath = data.getOldPath();
        path = data.getPath();
        pattern = data.getPattern();

        addPattern(patternEx, Key.GT_DIR);

        String outPath = Parameters.getPath(Key.OUTPUT);
        // The output pattern is added only when results are written into the input folder itself.
        if (outPath.equals(path)) {
            addPattern(patternEx, Key.OUTPUT);
        }

        dir = new File(path).getName();
        oldDir = new File(oldPath).getName();

        imgReader = new FileImgReader(data, null, patternEx, true);
        // Counted once here; isEqual compares open stacks against this count.
        nImages = imgReader.getNImages();
    }

    public void cancel() {
        if (normalizer != null) {
            normalizer.cancel(true);
        }
        if (gtReader != null) {
            gtReader.cancel(true);
        }
    }

    /**
     * Reuse needs the same folder name and a slice count equal to nImages; for example, an open
     * stack of 20 slices against 21 files forces a reload.
     */
    private boolean isEqual(ImagePlus imgOld, ImageReader imgReader, String oldDir, String dir) {
        boolean equals = false;
        int nImagesOld = imgOld.getNSlices();
        if (dir.equals(oldDir) && nImagesOld == nImages) {
            equals = true;
        }
        return equals;
    }

    private boolean getNewImage() {

        boolean getNew = true;
        imgOld = WindowManager.getCurrentImage();

        // The current image is checked by title first; otherwise the window titled with the
        // previous folder name is looked up. The result is true when no candidate exists or the
        // candidate does not match.
        if (imgOld != null && imgOld.getTitle().equals(dir)) {
            // With oldDir set to dir, only the slice count decides.
            oldDir = dir;
            getNew = !isEqual(imgOld, imgReader, oldDir, dir);
        } else { // image was possibly normalized, so its title does not match
            // the directory to be preprocessed
            imgOld = WindowManager.getImage(oldDir);
            if (imgOld != null) {
                getNew = !isEqual(imgOld, imgReader, oldDir, dir);
            }
        }

        return getNew;
    }

    public ImagePlus getImg() {
        return getImg(null);
    }

    public ImagePlus getImg(ImagePlus gt) {
        /* get new image if the directory or the number of images differ
        from the image stack loaded */

        if (getNewImage()) {

            // Reading the first image here gives the worker its starting input; if the folder
            // yields none, img keeps its previous value.
            ImagePlus input = imgReader.getImage(); // next image

            if (input != null) {

                if (imgOld != null) {
                    // An existing ImagePlus is reused so that its window receives the new stack.
                    img = imgOld;
                } else {
                    img = new ImagePlus();
                }

                img.setTitle(dir);
                ImgReaderWorker imgReaderWorker;
                // Ground-truth pairing is used only outside analysis mode.
                if(gt != null && mode != RunningMode.ANALYSIS) {
                    imgReaderWorker = new ImgReaderWorker(Parameters.resizeOnRead, imgReader, img, input, gt);
                } else {
                    imgReaderWorker = new ImgReaderWorker(Parameters.resizeOnRead, imgReader, img, input);
                }
                imgReaderWorker.execute();
                // Blocks until the worker has read all images.
                imgReaderWorker.done();

                int stackSize = img.getStack().getSize();
                // An empty stack results when a name-matched run finds no matches or the file
                // counts differ; the caller then gets null.
                if (stackSize == 0) {
                    return null;
                }
                img.show();
            }

        } else {// image titles match
            img = imgOld;
        }

        // This also runs when an open stack was reused, so getNormalized and datasetForTraining
        // have a normalizer after any training-mode call that returns a non-null image.
        if (img != null && mode == RunningMode.TRAINING) { // normalization for training runs in the background
            normalizer = new ImageNormalizerWorker(img);
            normalizer.execute();
        }

        return img;
    }

    public void analyzer(JButton startBtn) {

        AbstractClassifier classifier;
        String outPath = Parameters.getPath(Key.OUTPUT);
        String outSuffix = Parameters.getPattern(Key.OUTPUT);

        // The classifier is loaded synchronously, so analysis starts only with a classifier in
        // hand.
        ClassifierLoader loader = new ClassifierLoader(Parameters.getPath(Key.CLASSIFIER_NAME));
        classifier = loader.getClassifier();

        if (classifier != null) {
            AnalyzerWorker worker = new AnalyzerWorker(img, classifier, outPath, outSuffix, startBtn);

            worker.execute();
        } else {
            // Re-enables the button when no classifier could be loaded.
            startBtn.setEnabled(true);
        }

    }

    public List<ImagePlus> getNormalized() {
        // Requires an earlier getImg call in training mode, the only place where normalizer is
        // set.
        return normalizer.getResult();
    }

    public ImagePlus getGT() {
        gtReader = new GTReader(params, true);
        gtReader.execute();
        // Stored in gt for later use by datasetForTraining.
        gt = gtReader.getGT();
        gtReader.done();
        return gt;
    }

    public void roisToOverlay(ImagePlus gt, ImagePlus img) {
        Overlay overlay = new Overlay();
        // Any previous overlay is replaced by a fresh empty one before ROIs are added.
        img.setOverlay(overlay);

        // The two-argument constructor uses slice index 0, so every slice of gt is processed.
        roiGetter = new RoiGetter(gt, overlay);
        roiGetter.getRois();
    }

    public Instances datasetForTraining() {

        List<ImagePlus> image = normalizer.getResult();
        try {
            // Waits for normalization to finish and prints any failure it raised.
            normalizer.get(); // the normalizer may still run in the background
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        // from the given normalized images and the associated ground truth, generate a dataset
        // for WEKA
        InstanceMaker instanceMaker = new InstanceMaker(image, gt);

        instanceMaker.execute();
        Instances set = instanceMaker.getInstances();

        return set;
    }

    public void wekaTrainer(Instances set, JButton startBtn) {

        // current chosen classifier is Random Forest
        AbstractClassifier classifier = new RandomForest();

        // Trains a new Random Forest in the background and saves it to the classifier path; the
        // button is restored when training ends.
        WekaTraining trainer = new WekaTraining(set, classifier,
                Parameters.getPath(Key.CLASSIFIER_NAME), startBtn);
        trainer.execute();

    }

}
