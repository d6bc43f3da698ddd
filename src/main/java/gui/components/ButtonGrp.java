package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A row of buttons: the mode radio buttons (add) or the run and info buttons
 * (vSetup).
 */
public class ButtonGrp extends JPanel {

	private static final long serialVersionUID = 1L;

	public ButtonGrp() {
		setLayout(new MigLayout("ins 0", "", ""));
	}

	/* the main button grows, the second one keeps its size */
	public void vSetup(JButton main, JButton second) {
		add(main, "growx, push");
		add(second, "");
	}
}
