/*
 * Checks the path history that Parameters keeps through DataAccess, and the two ways
 * ClassifierFile checks a file: reading needs an existing file, and writing asks before
 * overwriting one. Parameters is static, so each test leaves its values for the tests that follow.
 */
package IsletJ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.util.ClassifierFile;

import gui.Gui;

import ij.IJ;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametersTest {

    @TempDir
    File dir;

    @Test
    void setPathKeepsTheOldPathAndItsTitle() {
        Parameters.setPath(Key.IN_TRAINING, "/data/first");
        Parameters.setPath(Key.IN_TRAINING, "/data/second");
        assertEquals("/data/second", Parameters.getPath(Key.IN_TRAINING));
        assertEquals("/data/first", Parameters.getData(Key.IN_TRAINING).getOldPath());
        // The old title is the last name in the old path.
        assertEquals("first", Parameters.getData(Key.IN_TRAINING).getOldTitle());
    }

    @Test
    void classifierFileForReadingMustExist() throws Exception {
        File file = new File(dir, "islets.model");
        Parameters.classifierOwriteCheck = false;
        // With classifierOwriteCheck false the file must exist; a missing file gives "" and an
        // ImageJ error.
        assertEquals("", ClassifierFile.checkFile(file));
        assertTrue(IJ.getErrorMessage().contains("does not exist"));

        file.createNewFile();
        assertEquals(file.getPath(), ClassifierFile.checkFile(file));
    }

    @Test
    void classifierFileIsOverwrittenOnlyWhenTheUserAgrees() throws Exception {
        File file = new File(dir, "islets.model");
        Parameters.classifierOwriteCheck = true;
        assertEquals(file.getPath(), ClassifierFile.checkFile(file)); /* new file: no question */

        file.createNewFile();
        // answer starts its thread before checkFile is called, because checkFile blocks in the
        // dialog until it is answered; closing the dialog counts as cancel.
        Gui.answer(false);
        assertEquals("", ClassifierFile.checkFile(file));
        assertFalse(Parameters.classifierConfirmed);

        Gui.answer(true);
        assertEquals(file.getPath(), ClassifierFile.checkFile(file));
        assertTrue(Parameters.classifierConfirmed);
        // Both flags are set back, so later tests start in reading mode with no confirmation.
        Parameters.classifierOwriteCheck = false;
        Parameters.classifierConfirmed = false;
    }
}
