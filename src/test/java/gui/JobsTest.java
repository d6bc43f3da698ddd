/*
 * Drives the plug-in through its own window as a user would: the tests click buttons and wait for
 * windows, files and error messages. They run in @Order sequence and depend on it. Parameters is
 * static and keeps the paths each test sets, and the classifier written by the training test is
 * read by the analysis and evaluation tests. start() makes the labelled micrographs once and then
 * opens the window in analysis mode.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.IsletJPlugin;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;
import IsletJ.util.CSVWriter;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import weka.classifiers.trees.RandomForest;
import weka.core.SerializationHelper;

/**
 * The jobs of the plug-in, run through its window as a user would: start,
 * training, analysis and evaluation.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

    /**
     * Static, so the one temporary folder and its files last for every test of the class.
     */
    @TempDir
    static File dir;
    static File images;
    static File labels;
    static File output;
    static File classifier;

    static File folder(String name) {
        File f = new File(dir, name);
        f.mkdirs();
        return f;
    }

    @BeforeAll
    static void start() {
        images = folder("images");
        labels = folder("labels");
        output = folder("output");
        classifier = new File(dir, "islets.model.gz");
        // 25 pixels times 2 µm make 50 µm.
        Parameters.dXpixNorm = 2; /* islets from 25 pixels on */
        // Islets and exocrine discs are given as x, y and diameter in pixels; each label image is
        // saved in labels as name_gt.png.
        Gui.micrograph(images, labels, "a", new int[][] { { 60, 60, 40 }, { 160, 130, 70 } },
                new int[][] { { 190, 40, 40 } });
        Gui.micrograph(images, labels, "b", new int[][] { { 120, 100, 90 } }, new int[][] { { 40, 160, 35 } });
        Gui.micrograph(images, labels, "c", new int[][] { { 70, 140, 50 }, { 180, 60, 30 } },
                new int[][] { { 190, 160, 45 } });

        new IsletJPlugin().run(""); /* as ImageJ calls it */
    }

    static Window shown(String title) {
        // Waits up to two minutes for a showing Frame or JDialog with this title and gives null on
        // timeout. Hidden windows are skipped, so a hidden window with the same title is not
        // returned.
        return Gui.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                boolean titled = (w instanceof Frame && title.equals(((Frame) w).getTitle()))
                        || (w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
                if (titled && w.isShowing()) {
                    return w;
                }
            }
            return null;
        }, 120000);
    }

    /* clicks Run and waits until the button is back */
    static void run() {
        AbstractButton run = Gui.button("Run");
        // The click goes through the event queue. The pause lets it take effect before the button
        // is polled; otherwise the poll could see the idle Run button at once.
        SwingUtilities.invokeLater(() -> run.doClick());
        IJ.wait(500);
        Gui.waitFor(() -> run.isEnabled() && run.getText().equals("Run"), 300000);
    }

    /* clicks Run and returns the error that it shows */
    static String runError() {
        IJ.wait(300);
        IJ.getErrorMessage(); /* forget earlier errors */
        run();
        // waitFor returns the first message that is not null within ten seconds, or null.
        return Gui.waitFor(IJ::getErrorMessage, 10000);
    }

    static List<String> csv() throws Exception {
        return Files.readAllLines(new File(output, CSVWriter.FILE_NAME).toPath());
    }

    @Test
    @Order(1)
    void startOpensTheWindowAndSwitchesModes() throws Exception {
        Window window = shown("IsletJ");
        JLabel labelTitle = Gui.find((JDialog) window, JLabel.class, l -> StrDefs.LABEL_FOLDER.equals(l.getText()));
        // The label folder row belongs to the training pane, so in analysis mode it is not
        // showing.
        assertFalse(labelTitle.isShowing());

        Gui.click(StrDefs.TRAINING);
        assertTrue(Gui.waitFor(() -> labelTitle.isShowing(), 5000));

        Gui.click(StrDefs.ANALYSIS); /* no classifier yet */
        // Analysis mode needs an existing classifier, and none is written before the training
        // test.
        assertEquals("You have to select an existing classifier!", Gui.waitFor(IJ::getErrorMessage, 5000));
        assertTrue(Gui.waitFor(() -> !labelTitle.isShowing(), 5000));

        /* a click in the input path field opens a file chooser; a file stands for its folder */
        JLabel inputTitle = Gui.find((JDialog) window, JLabel.class, l -> StrDefs.INPUT_FOLDER.equals(l.getText()));
        JTextField path = Gui.find(inputTitle.getParent(), JTextField.class, f -> true);
        SwingUtilities.invokeLater(() -> path.dispatchEvent(
                new MouseEvent(path, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        JFileChooser chooser = Gui.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                JFileChooser c = w.isShowing() ? Gui.find(w, JFileChooser.class, x -> true) : null;
                if (c != null) {
                    return c;
                }
            }
            return null;
        }, 10000);
        // invokeAndWait selects and approves on the event thread and returns only after both, so
        // the path checks below follow them.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(new File(images, "a.png"));
            chooser.approveSelection();
        });
        Gui.waitFor(() -> images.getPath().equals(Parameters.getPath(Key.IN_ANALYSIS)), 5000);
        assertEquals(images.getPath(), path.getText());
        assertEquals(images.getPath(), Parameters.getPath(Key.IN_ANALYSIS));

        /* a window opened in training mode shows the training pane */
        window.setVisible(false);
        new DialogTraining(new Parameters(), RunningMode.TRAINING);
        Window training = shown("IsletJ");
        assertTrue(Gui.find((JDialog) training, JLabel.class, l -> StrDefs.LABEL_FOLDER.equals(l.getText())).isShowing());
        assertTrue(Gui.find((JDialog) training, JRadioButton.class, b -> StrDefs.TRAINING.equals(b.getText())).isSelected());
        training.dispose();
        window.setVisible(true);
    }

    @Test
    @Order(2)
    void trainingWritesTheClassifier() throws Exception {
        Parameters.setPath(Key.IN_TRAINING, images.getPath());
        Parameters.setPath(Key.GT_DIR, labels.getPath());
        Parameters.setPath(Key.CLASSIFIER_NAME, classifier.getPath());
        Gui.click(StrDefs.TRAINING);

        Parameters.setPath(Key.GT_DIR, images.getPath()); /* labels beside the images need a pattern */
        assertEquals(StrDefs.SAME_DIR_ERROR, runError());
        Parameters.setPath(Key.GT_DIR, labels.getPath());

        /* the confirm dialog shows the images with the label contours; cancel gives Run back */
        Gui.click("Run");
        // Waiting for the cancel button means waiting for the confirm dialog to open.
        Gui.button(StrDefs.CANCEL_SEL);
        // The stack is titled by its folder name, images, and holds a, b and c.
        ImagePlus stack = WindowManager.getImage(images.getName());
        assertEquals(3, stack.getStackSize());
        assertTrue(stack.getOverlay().size() > 0);
        Gui.click(StrDefs.CANCEL_SEL);
        assertTrue(Gui.waitFor(() -> Gui.button("Run").isEnabled(), 5000));
        assertFalse(classifier.exists());

        Gui.click("Run");
        Gui.click(StrDefs.USE_DATA);
        // Training can take long, hence the two-minute wait for the file and for the enabled Run
        // button.
        assertTrue(Gui.waitFor(() -> classifier.exists() && Gui.button("Run").isEnabled(), 120000));
        // The file is read as a gzip-compressed Java serialization stream that holds a
        // RandomForest.
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(classifier)))) {
            assertTrue(in.readObject() instanceof RandomForest);
        }
    }

    @Test
    @Order(3)
    void analysisCountsAndSavesTheIslets() throws Exception {
        // The analysed images are new ones, d and e; their label images go to a folder the test
        // does not read.
        File fresh = folder("new");
        /* 38, 62, 40 and 88 pixels: 76, 124, 80 and 176 µm */
        Gui.micrograph(fresh, folder("unused"), "d", new int[][] { { 60, 60, 38 }, { 160, 120, 62 } },
                new int[][] { { 190, 30, 40 } });
        Gui.micrograph(fresh, folder("unused"), "e", new int[][] { { 60, 150, 40 }, { 160, 80, 88 } },
                new int[][] { { 40, 40, 36 } });
        Parameters.setPath(Key.IN_ANALYSIS, fresh.getPath());
        Parameters.setPath(Key.OUTPUT, output.getPath());
        // With the pattern seg, the segmentation of e is saved as e-seg.png in the output folder.
        Parameters.setPattern(Key.OUTPUT, "seg");
        Gui.click(StrDefs.ANALYSIS);

        run();
        assertNotNull(shown("Histogram"));
        ImagePlus seg = IJ.openImage(new File(output, "e-seg.png").getPath());
        // (160,80) is the centre of e's 88-pixel islet, and (40,40) is the centre of its exocrine
        // disc.
        assertEquals(255, seg.getProcessor().get(160, 80)); /* islets white on black */
        assertEquals(0, seg.getProcessor().get(40, 40));

        List<String> rows = csv();
        // The header plus one row each for d and e; the output folder was made empty in start().
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("Image,Date,Time,Classifier") && rows.get(0).endsWith(",>350"));
        String[] d = rows.get(1).split(",");
        assertEquals("d", d[0]);
        // The classifier column holds the file name, not the path.
        assertEquals("islets.model.gz", d[3]);
        assertEquals("2", d[8]);
        // The last 13 characters are the seven Ricordi counts, one digit each with six commas. d's
        // 76 and 124 µm islets fall in 50-100 and 100-150, and e's 80 and 176 µm islets in 50-100
        // and 150-200; exocrine discs are not counted.
        assertEquals("1,1,0,0,0,0,0", rows.get(1).substring(rows.get(1).length() - 13));
        assertEquals("1,0,1,0,0,0,0", rows.get(2).substring(rows.get(2).length() - 13));

        /* a click with the hand tool hides and shows the contours */
        ImagePlus stack = WindowManager.getImage(fresh.getName());
        // Four contours, as many as the islets drawn in d and e.
        assertEquals(4, stack.getOverlay().size());
        ImageCanvas canvas = stack.getCanvas();
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        assertTrue(stack.getHideOverlay());

        /* a classifier file that does not exist */
        Parameters.setPath(Key.CLASSIFIER_NAME, new File(dir, "none.model").getPath());
        // The error is kept in a variable so the classifier path is set back before the assertion;
        // a failing assertion would otherwise leave the wrong path for the next test.
        String error = runError();
        Parameters.setPath(Key.CLASSIFIER_NAME, classifier.getPath());
        assertEquals("Classifier not found", error);

        /* a classifier that fails on the first image: its error is shown */
        File unbuilt = new File(dir, "unbuilt.model");
        // A RandomForest is serialized without being built; the run is expected to show a
        // NullPointerException message.
        SerializationHelper.write(unbuilt.getPath(), new RandomForest());
        Parameters.setPath(Key.CLASSIFIER_NAME, unbuilt.getPath());
        error = runError();
        Parameters.setPath(Key.CLASSIFIER_NAME, classifier.getPath());
        assertTrue(error.startsWith("java.lang.NullPointerException"));
    }

    static File labelsOf(String... names) throws Exception {
        // The folder is named after the copied labels, for example labelsac for a and c, so each
        // call gets its own folder.
        File f = folder("labels" + String.join("", names));
        for (String name : names) {
            Files.copy(new File(labels, name + "_gt.png").toPath(), new File(f, name + "_gt.png").toPath());
        }
        return f;
    }

    @Test
    @Order(4)
    void evaluationAnalysesTheLabelledImages() throws Exception {
        Parameters.setPath(Key.IN_TRAINING, images.getPath());
        // Only a and c have labels, so only they are evaluated.
        Parameters.setPath(Key.GT_DIR, labelsOf("a", "c").getPath());
        Gui.click(StrDefs.EVALUATION);
        // The output folder and its results file are still those of the analysis test, so rows are
        // counted from there.
        int before = csv().size();

        run();
        assertNotNull(shown("Histogram"));
        List<String> rows = csv();
        assertEquals(before + 2, rows.size());
        // The header is written only while the file is empty, so appending leaves a single header.
        assertEquals(1, rows.stream().filter(r -> r.startsWith("Image,")).count()); /* one header */
        assertTrue(rows.get(before).startsWith("a,") && rows.get(before + 1).startsWith("c,"));
        assertTrue(new File(output, "c-seg.png").exists());
        // b has no label, so it gets no segmentation file.
        assertFalse(new File(output, "b-seg.png").exists());

        /* the first image has no label and the counts differ */
        Parameters.setPath(Key.GT_DIR, labelsOf("b", "c").getPath());
        assertEquals(StrDefs.FILES_NOT_MATCH, runError());
        assertEquals(before + 2, csv().size());
    }
}
