/*
 * Fills ImageJ's shared results table with ellipses of known size, then checks the islet count,
 * the Ricordi classes and both IEQ sums that LIParamsEval derives. The table is reset before and
 * after because other code reads the same table.
 */
package IsletJ;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import org.junit.jupiter.api.Test;

class LIParamsEvalTest {

    static void islet(ResultsTable rt, double major, double minor, int slice, int valid) {
        rt.incrementCounter();
        // This is the ellipse area in pixels, so the diameter of a circle of equal area is the
        // geometric mean of the axes.
        rt.addValue("Area", Math.PI * major * minor / 4);
        rt.addValue("Major", major);
        rt.addValue("Minor", minor);
        rt.addValue("SliceNo", slice);
        rt.addValue("Valid", valid);
    }

    @Test
    void ieqAndRicordiClassesOfKnownEllipses() {
        ResultsTable rt = Analyzer.getResultsTable();
        rt.reset();
        islet(rt, 37.5, 37.5, 0, 1); /* 75 µm at 2 µm per pixel */
        islet(rt, 100, 50, 1, 1); /* 141 µm of equal area */
        islet(rt, 200, 200, 1, 1); /* 400 µm */
        islet(rt, 100, 100, 1, 0); /* not valid */

        // At 2 µm per pixel, the slice-1 islets are 200x100 µm (equal-area diameter 141 µm, class
        // 100-150) and 400 µm (class >350). The 75 µm islet of slice 0 joins class 50-100 once all
        // slices count.
        LIParamsEval eval = new LIParamsEval(2, 1);
        eval.paramsEval(1);
        eval.evaluateIEQ();
        assertEquals(2, eval.isletNo);
        assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 1 }, eval.hDiam);
        double ieq400 = Math.pow(400 / 150.0, 3);
        assertEquals(200 * 100 * 100 / Math.pow(150, 3) + ieq400, eval.totIEQEll, 1e-9);
        // Sphere term: (4·area/π)^1.5 = (200·100)^1.5 µm³ for the 200x100 µm islet.
        assertEquals(Math.pow(Math.sqrt(200 * 100) / 150, 3) + ieq400, eval.totIEQSph, 1e-9);

        eval.paramsEval(); /* all slices */
        assertEquals(3, eval.isletNo);
        assertArrayEquals(new int[] { 1, 1, 0, 0, 0, 0, 1 }, eval.hDiam);
        assertEquals(RicordiHistogram.getRicordiLabels().size(), eval.hDiam.length);
        rt.reset();
    }
}
