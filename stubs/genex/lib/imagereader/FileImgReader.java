/*
 * Stand-in for genex.lib.imagereader, a library of IsletJ's maker that is not
 * served by a package registry: only the members that IsletJ calls.
 */
package genex.lib.imagereader;

import IsletJ.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the image files (tif, tiff, jpg, jpeg, png) of the folder
 * data.getPath() whose lower-case names contain data.getPattern() and all of
 * patternIn, and none of patternEx. Each image is titled by its file name
 * without extension.
 */
public class FileImgReader implements ImageReader {

    private static final List<String> EXTENSIONS = Arrays.asList("tif", "tiff", "jpg", "jpeg", "png");

    private final List<File> files = new ArrayList<File>();
    private int next = 0;

    public FileImgReader(DataAccess data, boolean sortByName) {
        this(data, null, null, sortByName);
    }

    public FileImgReader(DataAccess data, List<String> patternIn, List<String> patternEx, boolean sortByName) {
        List<String> include = new ArrayList<String>();
        include.add(data.getPattern());
        if (patternIn != null) {
            include.addAll(patternIn);
        }

        File[] list = new File(data.getPath()).listFiles();
        if (list == null) {
            return;
        }
        if (sortByName) {
            Arrays.sort(list);
        }
        for (File file : list) {
            String name = file.getName().toLowerCase();
            String ext = name.substring(name.lastIndexOf('.') + 1);
            if (file.isFile() && EXTENSIONS.contains(ext) && matches(name, include, true)
                    && (patternEx == null || matches(name, patternEx, false))) {
                files.add(file);
            }
        }
    }

    /* all patterns contained (contained) or none contained (!contained) */
    private static boolean matches(String name, List<String> patterns, boolean contained) {
        for (String pattern : patterns) {
            if (name.contains(pattern.toLowerCase()) != contained) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ImagePlus getImage() {
        ImagePlus img = null;
        while (img == null && next < files.size()) {
            File file = files.get(next++);
            img = IJ.openImage(file.getPath());
            if (img != null) {
                String name = file.getName();
                img.setTitle(name.substring(0, name.lastIndexOf('.')));
            }
        }
        return img;
    }

    @Override
    public int getNImages() {
        return files.size();
    }

    @Override
    public void reset() {
        next = 0;
    }
}
