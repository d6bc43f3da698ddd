package IsletJ;

/**
 * Running modes of the plugin; toString() names the cards of the dialog.
 */
public enum RunningMode {
    ANALYSIS, TRAINING, EVALUATION
}
