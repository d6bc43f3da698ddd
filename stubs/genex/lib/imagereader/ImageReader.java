/*
 * Stand-in for genex.lib.imagereader, a library of IsletJ's maker that is not
 * served by a package registry: only the members that IsletJ calls.
 */
package genex.lib.imagereader;

import ij.ImagePlus;

/**
 * Reads a sequence of images one by one.
 */
public interface ImageReader {

    /* the next image, or null after the last one */
    ImagePlus getImage();

    int getNImages();

    /* start again with the first image */
    void reset();
}
