package IsletJ.util;

import IsletJ.Parameters;

import ij.IJ;

import java.io.File;

/**
 * Checks a classifier file chosen for writing (training) or for reading.
 */
public class ClassifierFile {

    /**
     * @return the path to use, or "" when the file has to be chosen again
     */
    public static String checkFile(File file) {
        String path = file.getPath();

        if (Parameters.classifierOwriteCheck) {
            if (file.exists()) {
                Parameters.classifierConfirmed = IJ.showMessageWithCancel("Classifier file",
                        "The classifier file " + file.getName() + " exists. Overwrite it?");
                if (!Parameters.classifierConfirmed) {
                    path = "";
                }
            }
        } else if (!file.isFile()) {
            IJ.error("Classifier file", "The classifier file " + file.getName() + " does not exist.");
            path = "";
        }
        return path;
    }
}
