package IsletJ.bgcorrector;

import IsletJ.util.LBR;

/**
 * Flattens the background of each channel.
 */
public interface BGCorrector {

    LBR correct(LBR lbr);
}
