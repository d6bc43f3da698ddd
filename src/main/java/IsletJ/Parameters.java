package IsletJ;

import IsletJ.util.DataAccess;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

/**
 * Settings of the plugin. They are static, so they are kept while ImageJ
 * runs; an instance is only handed on.
 */
public class Parameters {

    /* classes of the label images */
    public enum GT {
        EXO, ISL, BG
    }

    /* paths and name patterns */
    private static final Map<Key, DataAccess> data = new EnumMap<Key, DataAccess>(Key.class);

    static {
        for (Key key : Key.values()) {
            data.put(key, new DataAccess("", ""));
        }
    }

    /* grey level of each class in the label images */
    public static Map<GT, Integer> gtMap = new EnumMap<GT, Integer>(GT.class);
    /* contour colour of each class */
    public static Map<GT, Color> gtColor = new EnumMap<GT, Color>(GT.class);

    static {
        gtMap.put(GT.EXO, 127);
        gtMap.put(GT.ISL, 255);
        gtMap.put(GT.BG, 0);
        gtColor.put(GT.EXO, Color.YELLOW);
        gtColor.put(GT.ISL, Color.GREEN);
        gtColor.put(GT.BG, Color.BLACK);
    }

    public static boolean classifierConfirmed = false; /* user agreed to overwrite the classifier file */
    public static boolean useSingleDir = false; /* images and labels in one folder */
    public static boolean gtFromImageName = false; /* label names contain the image names */
    public static boolean classifierOwriteCheck = false; /* classifier file is written (training) */
    public static boolean resizeOnRead = false; /* subsample the images when read (training) */
    public static boolean showNormalized = false; /* show the colour normalized images */
    public static boolean lightBackground = true;
    public static boolean bgPresmoothing = true;
    public static boolean inventBlue = false; /* make up the blue channel from red and green */

    public static double bgRadius = 100; /* background paraboloid radius [pixels] */
    public static double dXpixNorm = 1; /* pixel size [µm] */
    public static double optMagnif = 1; /* optical magnification */
    public static double thrDiam = 50; /* smallest islet diameter [µm] */
    public static int xSSampling = 2; /* training subsampling */
    public static int ySSampling = 2;
    public static int[] isletX = { 50, 100, 150, 200, 250, 300, 350 }; /* Ricordi class bounds [µm] */

    public static String note = "";
    public static String operator = "";

    public static DataAccess getData(Key key) {
        return data.get(key);
    }

    public static String getPath(Key key) {
        return data.get(key).getPath();
    }

    public static void setPath(Key key, String path) {
        data.get(key).setPath(path);
    }

    public static String getPattern(Key key) {
        return data.get(key).getPattern();
    }

    public static void setPattern(Key key, String pattern) {
        data.get(key).setPattern(pattern);
    }
}
