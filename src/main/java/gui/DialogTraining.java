/*
 * Builds the plugin's main window, where the user picks analysis, training or evaluation mode,
 * chooses the input, label, classifier and output paths, and starts a run. The radio-button
 * listeners set the mode field, the static Parameters flags and the visible card, and the start
 * button then dispatches on that mode. Analysis and evaluation both go through runAnalysis, and
 * evaluation loads ground truth first. Training checks the classifier file, loads ground truth and
 * images, overlays the regions, and trains only after the user accepts them in a second dialog.
 * Run state is shared mostly through static Parameters fields such as gtMap and
 * classifierConfirmed.
 */
package gui;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;
import IsletJ.util.ClassifierFile;

import gui.components.ButtonGrp;
import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ImageStatistics;

import inputprocessor.Processor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import weka.core.Instances;

/**
 * The dialog object acts as the start button's ActionListener; the window the user sees is a
 * separate JDialog assembled in the constructor.
 */
public class DialogTraining extends JDialog implements ActionListener {
    
    private static final long serialVersionUID = 1L;

    /**
     * Handed to every Processor this class creates.
     */
    private Parameters params;
    private JTextField patternLab = new JTextField();
    private boolean processData = true;

    /**
     * gt and img hold the ground truth and images of the latest load; img is null or has an empty
     * stack when the user cancelled the selection.
     */
    private ImagePlus gt;
    private ImagePlus img;
    private ImageStack[] imgResult;
    
    /**
     * Replaced on each run; the confirm dialog's close and cancel handlers cancel whichever
     * processor is current when they fire.
     */
    private Processor processor;

    private ButtonGrp startinfo; /* handles the buttons on the ok panel */

    /* buttons */
    private JButton startBtn = new JButton("Run");
    private JButton saveBtn = new JButton("Save");
    private JButton loadBtn = new JButton("Load");
    private JButton infoBtn = new JButton("About");

    /**
     * Analysis starts selected to match the initial mode below; the constructor clicks another
     * button when a different default mode is requested.
     */
    private JRadioButton btnTraining = new JRadioButton(StrDefs.TRAINING);
    private JRadioButton btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true);
    private JRadioButton btnEvaluation = new JRadioButton(StrDefs.EVALUATION);

    /**
     * Changed only by the radio-button listeners and read when Run is pressed, so it matches the
     * card being shown.
     */
    private RunningMode mode = RunningMode.ANALYSIS;

    /**
     * Input folder pane; the mode listeners switch its key between IN_ANALYSIS and IN_TRAINING.
     */
    private PathSelectionPane fileDirSel;
    /**
     * Stays null when one directory holds both images and labels, which is why its uses are
     * null-checked.
     */
    private PathSelectionPane labelDirSel;
    private PathSelectionPane resultDirSel;
    
    private PathSelectionPane labelDirSelEval; // for evaluation
    private PathSelectionPane resultDirSelEval;  /* TODO: same reference for resultDirSel */

    /**
     * Raises the window of the current image; with no current image it raises the window named by
     * the stored old title of the training input, and with an empty title nothing moves.
     */
    private void windowToFront(Parameters params) {

        String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle();
        ImagePlus cur = WindowManager.getCurrentImage();

        if (cur != null) {
            String t = cur.getTitle();
            WindowManager.toFront((Frame) WindowManager.getWindow(t));
        } else {
            if (!oldTitle.isEmpty()) 
                WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle));
        }
    }

    /**
     * Shows a non-modal Yes/No dialog after the regions have been overlaid, so actionPerformed
     * returns at once and the start button stays disabled until the user answers. Closing the
     * window or choosing cancel re-enables the button and cancels the processor. Choosing yes
     * builds the training set and hands it, together with the button, to the trainer.
     */
    private void confirm(JButton startBtn) {

        // A typed null owner selects the JDialog(Frame, String, boolean) constructor; a bare null
        // literal would be ambiguous between the Frame and Dialog overloads.
        Frame f = null;
        final JDialog dialog = new JDialog(f, "Confirm data", false);
        dialog.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                startBtn.setEnabled(true);
                processor.cancel();
                super.windowClosing(e);
            }
        });
        Container cp = dialog.getContentPane();
        cp.setLayout(new BorderLayout());
        JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
        cp.add(l, BorderLayout.NORTH);
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());
        JButton yes = new JButton(StrDefs.USE_DATA);
        yes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                dialog.dispose();
                // The mode is read when Yes is clicked, not when the dialog was opened.
                if (mode == RunningMode.TRAINING) {
                    Instances set = processor.datasetForTraining();
                    processor.wekaTrainer(set, startBtn);
                }
            }
        });
        p.add(yes);
        JButton no = new JButton(StrDefs.CANCEL_SEL);
        no.addActionListener(new ActionListener() {
    
            public void actionPerformed(ActionEvent e) {
                startBtn.setEnabled(true);
                processor.cancel();
                dialog.dispose();
            }
        });
        p.add(no);
        cp.add(p, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.toFront();
    }

    private boolean classFileExist() {

        return new File(Parameters.getPath(Key.CLASSIFIER_NAME)).exists();
    }

    /**
     * Returns false only for the same-folder error below, but the caller reads
     * Parameters.classifierConfirmed instead, so clearing that flag is what stops a training run.
     * A classifier file that exists and is not yet confirmed goes to ClassifierFile.checkFile;
     * otherwise the flag is set directly.
     */
    private boolean confirmClassifier() {

        boolean result = true;

        if (classFileExist() && !Parameters.classifierConfirmed) {
            ClassifierFile.checkFile(
                    new File(Parameters.getPath(Key.CLASSIFIER_NAME)));
        } else {
            Parameters.classifierConfirmed = true; //automatic confirm: no remove classifier
        }
        // In single-directory mode actionPerformed has already copied the training input path into
        // GT_DIR, so this check rejects the run unless a GT pattern is set.
        if ((Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR)))
                && Parameters.getPattern(Key.GT_DIR).equals("")) {
            IJ.error(StrDefs.SAME_DIR_ERROR);
            Parameters.classifierConfirmed = false;
            result = false;
        }
        return result;
    }

    /**
     * Creates a fresh Processor for the current mode, then loads the ground truth and the images
     * that go with it. Binary labels are detected by a maximum of 1: a 0/1 mask drops EXO and maps
     * ISL to 1 and BG to 0, instead of the defaults 255 and 0.
     */
    private void getGTandImg() {

    	processor = new Processor(params, mode);
        gt = processor.getGT();

        ImageStatistics stats = gt.getStatistics();
        if (stats.max == 1) {
            Parameters.gtMap.remove(Parameters.GT.EXO);
            Parameters.gtMap.put(Parameters.GT.ISL, 1);
            Parameters.gtMap.put(Parameters.GT.BG, 0);
        }
        img = processor.getImg(gt);
    }
    
    /**
     * Restores the default levels 127, 255 and 0 for EXO, ISL and BG, undoing the binary remapping
     * that a previous training load may have made.
     */
    private void resetGTLevels() {

    	Parameters.gtMap.put(Parameters.GT.EXO, 127);
    	Parameters.gtMap.put(Parameters.GT.ISL, 255);
    	Parameters.gtMap.put(Parameters.GT.BG, 0);
    }
    
    private void runAnalysis() {
        runAnalysis(null);
    }
    
    /**
     * gt is null for plain analysis and holds the loaded ground truth for evaluation, and it is
     * passed on to getImg. The label levels are reset first; gtFromImageName is cleared for the
     * load and restored once the analyzer has been started.
     */
    private void runAnalysis(ImagePlus gt) {

        resetGTLevels();

    	boolean saveGTFlag = Parameters.gtFromImageName;
        Parameters.gtFromImageName = false;

        windowToFront(this.params);

        processor = new Processor(params, mode);
        img = processor.getImg(gt);

        // A null image or an empty stack, as after a cancelled selection, skips the analyzer; the
        // caller re-enables the start button in either case.
        if (img == null || img.getStackSize() == 0) {
        } else {
            processor.analyzer(startBtn);
            Parameters.gtFromImageName = saveGTFlag;
        }
    }
    
    /**
     * Uses one Processor only to fetch the ground truth; runAnalysis then builds its own Processor
     * with the same params and mode and loads images against that ground truth.
     */
    private void runEvaluation() {
        runAnalysis(new Processor(params, mode).getGT());
    }

    /**
     * Handles only the start button, because the other buttons have their own listeners. All image
     * windows are closed before each run.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        /**
         * Commands from the start button.
         */
        if (e.getSource() == startBtn) {

            WindowManager.closeAllWindows();

            // In single-directory mode the label folder is forced to the training input folder, so
            // the later checks and loads see both as the same path.
            if (Parameters.useSingleDir) {
            	Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
            }

            switch (mode) {

            case ANALYSIS: {
                runAnalysis();
                // Re-enabled right after the analyzer call, even when nothing was loaded.
                startBtn.setEnabled(true);
                break;
            }
            case TRAINING: {
                confirmClassifier(); // check if an existing classifier has to
                                     // be overwritten
                if (Parameters.classifierConfirmed) {
                    // The button stays disabled for the whole load; it is re-enabled here on
                    // cancellation, or later by the confirm dialog.
                    startBtn.setEnabled(false);
                    windowToFront(this.params);

                    getGTandImg();
                    
                    if (img == null || img.getStackSize() == 0) {
                        // if user cancelled gt or img selection
                        startBtn.setText("Run");
                        startBtn.setEnabled(true);
                    } else {

                        // Draws the ground-truth regions over the images so the user can judge
                        // them in the confirm dialog before training starts.
                        processor.roisToOverlay(gt, img);

                        confirm(startBtn);
                    }
                }
                break;
            }
            case EVALUATION: {
                runEvaluation();
                startBtn.setEnabled(true);
                break;
            }
            // Reached by no current mode; a new RunningMode value fails here until it gets its own
            // case.
            default: {
                throw new IllegalStateException("Unknown running mode");
            }
            }
        }
    }

    /**
     * Called when switching to a mode that reads a classifier. The pane keeps CLASSIFIER_NAME when
     * that file exists and falls back to OLD_CLASSIFIER_NAME when only the old file exists. When
     * neither exists, for example after a name for a new classifier was entered in training mode,
     * it shows an error.
     */
    private void testExistClassifier(PathSelectionPane pane) {
        File newClasf = new File(Parameters.getPath(Key.CLASSIFIER_NAME));
        File oldClasf = new File(Parameters.getPath(Key.OLD_CLASSIFIER_NAME));
       
        /* if a classifier does not exist in the text pane,
         * create an error message */ 
        if (!newClasf.exists() && !oldClasf.exists()) {
            IJ.error("You have to select an existing classifier!");
         
        } else {
            pane.setPath(newClasf.exists() ? Key.CLASSIFIER_NAME : Key.OLD_CLASSIFIER_NAME);
        }
    }
    
   /**
    * Main panel of the plugin. 
    * @param params Open dialog parameters
    * @param defaultMode Default running mode
    */
    public DialogTraining(final Parameters params, final RunningMode defaultMode) {

    	this.params = params;

        // If the cross-platform look and feel cannot be set, the stack trace is printed and the
        // window is built with the current look and feel.
        try {
            UIManager
                    .setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e1) {
            e1.printStackTrace();
        }

        JDialog trainingPane = new JDialog();
        trainingPane.setLayout(new MigLayout("wrap 1", "grow, fill, push", ""));
        trainingPane.setTitle("IsletJ");

        // The ButtonGroup only makes the three radios mutually exclusive; the ButtonGrp holding
        // the same buttons is the component actually placed in the window.
        ButtonGroup modeSelRadio = new ButtonGroup();
        modeSelRadio.add(btnAnalysis);
        modeSelRadio.add(btnTraining);
        modeSelRadio.add(btnEvaluation);

        ButtonGrp modeSel = new ButtonGrp();
        modeSel.add(btnAnalysis);
        modeSel.add(btnTraining);
        modeSel.add(btnEvaluation);

        trainingPane.add(modeSel);

        // The input pane's key follows the default mode: analysis reads IN_ANALYSIS, training and
        // evaluation share IN_TRAINING, and only single-directory analysis gets the extra GT
        // pattern field.
        Key key = null;
        switch (defaultMode) {
        case ANALYSIS:
            key = Key.IN_ANALYSIS;
            boolean fileSel = false;
            
            /* create Path Selection Pane */
            if (Parameters.useSingleDir) {
                fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER,
                        key, "Image pattern", "", fileSel, "GT pattern");
            } else {
                fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER,
                        key, "Image pattern", "", fileSel);
            }
            break;
        case TRAINING:
        case EVALUATION:
            /* common case for mode training and evaluation */
            key = Key.IN_TRAINING;
            fileSel = false;
            fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER,
                    key, "", "", fileSel);
            break;
        default:
            throw new IllegalStateException("defaultMode not defined");
        }
        trainingPane.add(fileDirSel);

        /* create the classifier pane */
        final PathSelectionPane classifierSel = new PathSelectionPane(params,
                StrDefs.CLASSIFIER_READ, Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP, true);
        // The mode listeners later switch this pane's title between the read and write labels.
        trainingPane.add(classifierSel);

        resultDirSel = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER,
                Key.OUTPUT, "File suffix", StrDefs.OUTPUT_PATH_TIP, false);

        /* TODO: same reference as resultDirSel */
        resultDirSelEval = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER,
                Key.OUTPUT, "File suffix", StrDefs.OUTPUT_PATH_TIP, false);

        // Each mode gets one card, keyed by RunningMode.toString(), so every listener can show its
        // card with mode.toString(). The analysis card holds the output folder and help text, the
        // training card only the label folder, and the evaluation card both the label and output
        // folders.
        CardLayout cards = new CardLayout();
        JPanel panels = new JPanel(cards);

        JPanel analysisPanel = new JPanel();
        analysisPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));

        JPanel trainingPanel = new JPanel();
        trainingPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));

        JPanel evaluationPanel = new JPanel();
        evaluationPanel.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));

        // Label panes exist only when labels live in a separate folder; otherwise the training
        // card stays empty and labelDirSelEval keeps its default null.
        if (!Parameters.useSingleDir) {
            labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR,
                    StrDefs.LABEL_PATH_TOOLTIP, false);

            /* TODO: same reference as labelDirSel */
            labelDirSelEval = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR,
                    StrDefs.LABEL_PATH_TOOLTIP, false);

            trainingPanel.add(labelDirSel); /* training */
            evaluationPanel.add(labelDirSelEval); /* evaluation */
        } else {
            labelDirSel = null;
        }

        JLabel text = new JLabel(StrDefs.HELP_CONTOURS); /* result folder pane */
        text.setLayout(new MigLayout("ins 0", ""));

        analysisPanel.add(resultDirSel);
        analysisPanel.add(text);
        evaluationPanel.add(resultDirSelEval);

        panels.add(analysisPanel, RunningMode.ANALYSIS.toString());
        panels.add(trainingPanel, RunningMode.TRAINING.toString());
        panels.add(evaluationPanel, RunningMode.EVALUATION.toString());

        trainingPane.add(panels);

        startBtn.setBackground(Color.GREEN);

        startinfo = new ButtonGrp();
        // Only the start button is wired to this class's actionPerformed.
        startBtn.addActionListener(this);

        startinfo.vSetup(startBtn, infoBtn);
        trainingPane.add(startinfo);

        trainingPane.pack();

        // mode is still ANALYSIS at this point, so the analysis card is shown first.
        cards.show(panels, mode.toString());

        // trainingPane was created without an owner or modality, so setVisible returns at once and
        // the listeners below still get attached.
        trainingPane.setVisible(true);

        /**
         * Add listeners: - ensure the correct directory structure to run
         * classifier - update the paths - change pane according to new
         * selection
         */
        btnAnalysis.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Switching modes resets the static flags the processor reads: analysis and
                // evaluation turn off the overwrite check and resize-on-read, and training turns
                // both on.
                mode = RunningMode.ANALYSIS;
                Parameters.classifierOwriteCheck = false;
                Parameters.resizeOnRead = false;
                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
                testExistClassifier(classifierSel);
              
                fileDirSel.setKey(Key.IN_ANALYSIS); /* change path */
                cards.show(panels, mode.toString());
            }
        });

        btnTraining.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                mode = RunningMode.TRAINING;
                Parameters.classifierOwriteCheck = true;
                Parameters.resizeOnRead = true;

                // Training makes no classifier existence check, since it writes the classifier
                // file; the pane title changes to the write label instead.
                fileDirSel.setKey(Key.IN_TRAINING);  /* change path */
              
                if (labelDirSel != null) {
                    labelDirSel.setGTPattern(Key.GT_DIR);
                }
                classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);  /* change title */

                cards.show(panels, mode.toString());
            }
        });

        btnEvaluation.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                mode = RunningMode.EVALUATION;
                Parameters.classifierOwriteCheck = false;
                Parameters.resizeOnRead = false;

                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
                testExistClassifier(classifierSel);
     
                // Evaluation reads the training input folder and takes its labels from its own
                // label pane.
                fileDirSel.setKey(Key.IN_TRAINING); /* change path */

                if (labelDirSelEval != null) {
                    labelDirSelEval.setGTPattern(Key.GT_DIR);
                }
                cards.show(panels, mode.toString());
            }
        });

        /* listener for about button */
        infoBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            
                IJ.showMessage("About", StrDefs.ABOUT);
            }
        });

        // doClick runs the chosen radio's listener, so this has to come after the listeners are
        // registered; analysis needs no click because the mode and card already start there.
        if (defaultMode != RunningMode.ANALYSIS) { // its listener sets the mode, its settings and its card
            (defaultMode == RunningMode.TRAINING ? btnTraining : btnEvaluation).doClick();
        }
    }
}
