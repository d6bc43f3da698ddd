/*
 * Builds a Swing panel with a title label, a path field and, in directory mode, one or two pattern
 * fields, each tied to an entry of the static Parameters store through a Key. A click on the path
 * field runs click, which opens a JFileChooser and writes the chosen path into both the field and
 * Parameters. Pattern fields send their text to Parameters only when they lose focus. setKey,
 * setPath and setGTPattern work the other way, reloading the fields from Parameters when the
 * caller switches the entry the panel edits.
 */
package gui.components;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.StrDefs;
import IsletJ.util.ClassifierFile;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class PathSelectionPane extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Passed to JTextField as a column count, so the preferred width is in characters rather than
	 * pixels.
	 */
	private final int dirFieldWidth = 30;
	private boolean getPath = true;
	/**
	 * True gives a file-only chooser and no pattern fields; click also combines it with
	 * classifierOwriteCheck to pick a save dialog over an open dialog.
	 */
	private boolean fileSel = false;
	private Parameters params;
	private JTextField pathField;
	private JPanel pattInPanel;
	private JPanel pattExPanel;
	private String titleStr;
	private JLabel title;
	private Key key;
	private String pattern;
	private String exPatt;

	/**
	 * Keyed by the label text, so setKey and setGTPattern look fields up by pattern and exPatt;
	 * two labels with the same text would share one entry, the later put replacing the earlier
	 * field.
	 */
	private Map<String, JTextField> patternMap = new HashMap<String, JTextField>();

	/**
	 * These are extra entries in the chooser's filter list only, since click then makes the
	 * accept-all filter the active one.
	 */
	private void setImageFileFilter(JFileChooser chooser) {
		FileFilter filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("PNG file", "png");
		chooser.addChoosableFileFilter(filter);
	}

	public PathSelectionPane(Parameters params, String titleStr, Key key, String pathTiptext, boolean fileSel) {
		this(params, titleStr, key, "Pattern", pathTiptext, fileSel);
	}

	public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTiptext,
			boolean fileSel) {
		this(params, titleStr, key, pattern, pathTiptext, fileSel, "");
	}

	/**
	 * The field is seeded from Parameters.getPattern(key) and the sub-panel is added straight to
	 * this pane, so call order decides which row sits on top; the caller attaches the focus
	 * listener afterwards.
	 */
	private JPanel patternFieldSetup(String pattern, Key key) {

		JPanel panel = new JPanel();

		panel.setBorder(new CompoundBorder());
		panel.setLayout(new MigLayout("ins 0", "", ""));

		JLabel pattInLabel = new JLabel(pattern);
		panel.add(pattInLabel, "");
		JTextField field = new JTextField();
		patternMap.put(pattern, field);
		field.setText(Parameters.getPattern(key));
		field.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
		panel.add(field, "growx, span, push, wrap");
		add(panel, "wrap, span, push, growx");

		return panel;
	}

	public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTiptext,
			boolean fileSel, String exPatt) {

		this.params = params;
		this.titleStr = titleStr;
		this.key = key;
		this.fileSel = fileSel;
		this.pattern = pattern;
		this.exPatt = exPatt;

		if (titleStr == StrDefs.CLASSIFIER_WRITE || titleStr == StrDefs.CLASSIFIER_READ) {
			getPath = false;
		}

		// Zero insets and two columns, the second growing to fill the width left by the first.
		setLayout(new MigLayout("ins 0", "[][grow, fill]"));

		pathField = new JTextField(dirFieldWidth);
		pathField.setToolTipText(pathTiptext);
		// The listener chosen here decides whether click runs in directory or file mode.
		if (fileSel) {
			pathField.addMouseListener(fileListener);
		} else {
			pathField.addMouseListener(pathListener);
		}
		pathField.setText(Parameters.getPath(key));

		title = new JLabel(titleStr);

		add(title, "growx, span 2, push, wrap");
		add(pathField, "span 2, growx, push, wrap");

		// The exclude-pattern row, when present, is always seeded from and saved under Key.GT_DIR,
		// whatever key this pane edits.
		if (!fileSel) {
			pattInPanel = patternFieldSetup(pattern, key);
			textFocusSetup(patternMap.get(pattern), pattInListener);
			if (exPatt != "") {
				pattExPanel = patternFieldSetup(exPatt, Key.GT_DIR);
				textFocusSetup(patternMap.get(exPatt), pattExListener);
			}
		}
	}

	/**
	 * Rebinds the pane and reloads the path and include pattern. Outside single-directory mode the
	 * exclude row is hidden for IN_TRAINING and shown for any other key; in single-directory mode
	 * the exclude field is refreshed from GT_DIR instead.
	 */
	public void setKey(Key key) {
		this.key = key;
		pathField.setText(Parameters.getPath(key));
		patternMap.get(pattern).setText(Parameters.getPattern(key));
		if (!Parameters.useSingleDir) {
			if (pattExPanel != null) {
				boolean visibility = !(key == Key.IN_TRAINING);
				pattExPanel.setVisible(visibility);
			}
		} else {
			patternMap.get(exPatt).setText(Parameters.getPattern(Key.GT_DIR));
		}

	}

	public void setTitle(String titleStr) {
		title.setText(titleStr);
		this.titleStr = titleStr;
	}

	public void setPath(Key key) {
		pathField.setText(Parameters.getPath(key));
	}

	/**
	 * Loads the GT_DIR pattern into the include field whatever key is passed.
	 */
	public void setGTPattern(Key key) {
		patternMap.get(pattern).setText(Parameters.getPattern(Key.GT_DIR));
	}

	private void click(MouseEvent e, boolean getPath) {
		boolean cancelled = false;

		try {
			// Sets the global look and feel, so the chooser below and any Swing component created
			// later use the cross-platform one.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}

		JFileChooser chooser = new JFileChooser();
		// The chooser opens in the typed directory, or otherwise in the parent of the typed path,
		// e.g. "/data/a.tif" opens "/data"; for empty text the parent is null and JFileChooser
		// falls back to its default directory.
		File pfile = new File(pathField.getText());
		if (pfile.exists() && pfile.isDirectory()) {
			chooser.setCurrentDirectory(pfile);
		} else {
			chooser.setCurrentDirectory(pfile.getParentFile());
		}
		chooser.setDialogTitle(titleStr);

		setImageFileFilter(chooser);

		chooser.setAcceptAllFileFilterUsed(true);
		chooser.setFileFilter(chooser.getAcceptAllFileFilter());

		// Directory mode still lets the user pick a file, which is mapped to its folder further
		// down.
		if (getPath) {
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} else {
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}

		JTextField src = (JTextField) e.getSource();
		String path = "";

		// The dialog is shown again until a non-empty path is obtained or the user cancels; any
		// result other than approve or cancel also repeats it.
		while (path.isEmpty() && !cancelled) {
			int chooserOutput = Parameters.classifierOwriteCheck && fileSel ? chooser.showSaveDialog(chooser)
					: chooser.showOpenDialog(chooser);
			if (chooserOutput == JFileChooser.APPROVE_OPTION) {

				File file = chooser.getSelectedFile();

				if (getPath) {
					// a selected file stands for its parent directory
					if (file.isFile()) {
						path = file.getParent();
					} else {
						path = file.toString();
					}
				} else {
					// In file mode the choice goes through ClassifierFile.checkFile, and an empty
					// result shows the dialog again.
					path = ClassifierFile.checkFile(file);
				}

				if (!path.isEmpty()) {
					// Read before setText so the previous classifier path can be kept as
					// OLD_CLASSIFIER_NAME.
					String oldPath = src.getText();
					src.setText(path);
					Parameters.setPath(key, path);
					// In single-directory mode one choice also sets the ground-truth and output
					// paths, so all three stay equal.
					if (Parameters.useSingleDir) {
						Parameters.setPath(Key.GT_DIR, path);
						Parameters.setPath(Key.OUTPUT, path);
					}
					// Later ImageJ open dialogs start in the folder just chosen.
					OpenDialog.setDefaultDirectory(path);
					if (key == Key.CLASSIFIER_NAME) {
						Parameters.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
					}

				}
			} else if (chooserOutput == JFileChooser.CANCEL_OPTION) {
				cancelled = true;
			}
		}
	}

	public MouseInputAdapter pathListener = new MouseInputAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			click(e, true);
		}
	};

	/**
	 * Reads the key field when focus is lost, so after setKey the text is written under the new
	 * key.
	 */
	public FocusAdapter pattInListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			JTextField src = (JTextField) e.getSource();
			String text = src.getText();
			Parameters.setPattern(key, text);
		}
	};

	public FocusAdapter pattExListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			JTextField src = (JTextField) e.getSource();
			String text = src.getText();
			Parameters.setPattern(Key.GT_DIR, text);
		}
	};

	/**
	 * Also used for the exclude field, whose listener always writes under GT_DIR.
	 */
	private void textFocusSetup(JTextField obj, FocusListener listener) {
		obj.addFocusListener(listener);
	}

	public MouseInputAdapter fileListener = new MouseInputAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			click(e, false);
		}
	};
}
