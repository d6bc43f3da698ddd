/*
 * Holds the user-facing text of the plugin as public static final strings: mode names, labels and
 * tooltips of the path fields, the data confirmation, the contour help, error and warning
 * messages, the about text and the results header. The class only groups constants and has no
 * state or behaviour.
 */
package IsletJ;

/**
 * Strings of the dialog, the messages and the results file.
 */
public final class StrDefs {

    /**
     * One display name for each RunningMode constant.
     */
    public static final String TRAINING = "Training";
    public static final String ANALYSIS = "Analysis";
    public static final String EVALUATION = "Evaluation";

    public static final String INPUT_FOLDER = "Input folder";
    public static final String LABEL_FOLDER = "Label folder";
    public static final String OUTPUT_FOLDER = "Output folder";
    public static final String CLASSIFIER_READ = "Classifier file (read)";
    /**
     * Separate read and write labels for the classifier file; ClassifierFile.checkFile asks for
     * overwrite confirmation or checks existence depending on Parameters.classifierOwriteCheck.
     */
    public static final String CLASSIFIER_WRITE = "Classifier file (write)";

    public static final String CLASSIFIER_SEL_TOOLTIP = "Click to choose the classifier file (.model or .model.gz)";
    public static final String LABEL_PATH_TOOLTIP = "Click to choose the folder of the label images";
    public static final String OUTPUT_PATH_TIP = "Click to choose the folder for segmentations and results";
    public static final String PATTERN_TIP_TEXT = "Only files whose names contain this text (empty: all)";

    public static final String CONFIRM_DATA_SEL = "Train the classifier on the images and labels shown?";
    public static final String USE_DATA = "Use data";
    public static final String CANCEL_SEL = "Cancel";

    public static final String HELP_CONTOURS = "Click on an image with the hand tool to show or hide the contours.";

    public static final String SAME_DIR_ERROR = "Images and labels are in the same folder: set a label pattern.";
    public static final String FILES_NOT_MATCH = "The numbers of images and label images do not match.";
    public static final String RGB_GT_WARN = "Label images must be 8-bit grey images.";

    /**
     * Lines are joined with \n, and the line holding a single space separates the summary from the
     * list of modes.
     */
    public static final String ABOUT = "IsletJ finds pancreatic islets in micrographs,\n"
            + "learns them from labelled images (WEKA Random Forest)\n"
            + "and reports islet counts, diameter classes and islet equivalents (IEQ).\n \n"
            + "Training: labelled images in, classifier file out.\n"
            + "Analysis: images in, segmentations, results CSV and histogram out.\n"
            + "Evaluation: analysis of the labelled training images.";

    /* first columns of the results file, in the order of AnalyzerWorker.csvData */
    public static final String[] CSV_GENERAL_HEADER = { "Image", "Date", "Time", "Classifier", "Note",
            "Pixel size [µm]", "Note", "Operator", "Islets", "IEQ ellipse", "IEQ sphere" };

    /**
     * A private constructor keeps the class from being instantiated outside itself, so only its
     * constants are used.
     */
    private StrDefs() {
    }
}
