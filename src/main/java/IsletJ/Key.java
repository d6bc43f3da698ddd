package IsletJ;

/**
 * Keys of the paths and patterns that Parameters holds.
 */
public enum Key {
    IN_ANALYSIS, IN_TRAINING, GT_DIR, OUTPUT, CLASSIFIER_NAME, OLD_CLASSIFIER_NAME
}
