package IsletJ;

import java.util.ArrayList;
import java.util.List;

/**
 * Ricordi classes of islet diameters, bounded by Parameters.isletX.
 */
public class RicordiHistogram {

    /* labels of the classes: "50-100" ... "300-350", ">350" */
    public static List<String> getRicordiLabels() {
        int[] bounds = Parameters.isletX;
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < bounds.length - 1; i++) {
            labels.add(bounds[i] + "-" + bounds[i + 1]);
        }
        labels.add(">" + bounds[bounds.length - 1]);
        return labels;
    }
}
