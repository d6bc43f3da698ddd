package IsletJ;

import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * Islet parameters from the results table that RoiGetter fills (Area, Major,
 * Minor, SliceNo, Valid): the islet count, the count per Ricordi class and
 * the islet equivalents (IEQ, 1 IEQ = a sphere of 150 µm).
 */
public class LIParamsEval {

    private static final double IEQ_DIAM = 150; /* [µm] */

    private final double dx; /* pixel size [µm] */
    private final List<double[]> islets = new ArrayList<double[]>(); /* area, major, minor [µm] */

    public int isletNo;
    public int[] hDiam; /* islets per Ricordi class */
    public double totIEQEll; /* IEQ of the fitted ellipses as spheroids */
    public double totIEQSph; /* IEQ of the spheres of equal area */

    /* optMagnif: the magnification that the pixel size dXpixNorm belongs to */
    public LIParamsEval(double dXpixNorm, double optMagnif) {
        this.dx = dXpixNorm;
    }

    /* islets of the slice idx (0-based) */
    public void paramsEval(int idx) {
        evaluate(idx);
    }

    /* islets of all slices */
    public void paramsEval() {
        evaluate(-1);
    }

    private void evaluate(int idx) {
        ResultsTable rt = Analyzer.getResultsTable();
        int[] bounds = Parameters.isletX;

        islets.clear();
        hDiam = new int[bounds.length];

        for (int row = 0; row < rt.size(); row++) {
            if (rt.getValue("Valid", row) != 1 || (idx >= 0 && rt.getValue("SliceNo", row) != idx)) {
                continue;
            }
            double area = rt.getValue("Area", row) * dx * dx;
            islets.add(new double[] { area, rt.getValue("Major", row) * dx, rt.getValue("Minor", row) * dx });

            double diam = 2 * Math.sqrt(area / Math.PI);
            for (int i = bounds.length - 1; i >= 0; i--) {
                if (diam >= bounds[i]) {
                    hDiam[i]++;
                    break;
                }
            }
        }
        isletNo = islets.size();
    }

    public void evaluateIEQ() {
        double ieq3 = Math.pow(IEQ_DIAM, 3);

        totIEQEll = 0;
        totIEQSph = 0;
        for (double[] islet : islets) {
            totIEQEll += islet[1] * islet[2] * islet[2] / ieq3; /* prolate spheroid */
            totIEQSph += Math.pow(4 * islet[0] / Math.PI, 1.5) / ieq3; /* sphere of the same area */
        }
    }
}
