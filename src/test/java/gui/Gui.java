package gui;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds and clicks the components of the open windows, waits,
 * and makes micrographs with label images.
 */
public class Gui {

    /**
     * Polls every 50 ms until the result is neither null nor false. After millis it returns the
     * last result, which may still be null or false.
     */
    public static <T> T waitFor(Supplier<T> found, long millis) {
        long end = System.currentTimeMillis() + millis;
        T result = found.get();
        while ((result == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < end) {
            IJ.wait(50);
            result = found.get();
        }
        return result;
    }

    /**
     * Searches depth first in component order. A matching container is returned before its
     * children, and null if nothing matches.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, type, test);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /* a button with this text in a visible window, waiting until there is one */
    public static AbstractButton button(String text) {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows count, so a hidden window with the same button is passed
                // over.
                AbstractButton b = w.isShowing() ? find(w, AbstractButton.class, x -> text.equals(x.getText())) : null;
                if (b != null) {
                    return b;
                }
            }
            return null;
        }, 20000);
    }

    /* answers the next ImageJ dialog with OK or by closing it */
    public static void answer(boolean ok) {
        // Runs on its own thread, so the answer can come while the caller is blocked in the modal
        // dialog. The first button is OK, and closing counts as no.
        new Thread(() -> {
            GenericDialog gd = waitFor(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof GenericDialog && w.isShowing()) {
                        return (GenericDialog) w;
                    }
                }
                return null;
            }, 20000);
            if (ok) {
                Button okay = gd.getButtons()[0];
                okay.dispatchEvent(new ActionEvent(okay, ActionEvent.ACTION_PERFORMED, "OK"));
            } else {
                gd.dispatchEvent(new WindowEvent(gd, WindowEvent.WINDOW_CLOSING));
            }
        }).start();
    }

    public static void click(String text) {
        AbstractButton b = button(text);
        // The click is queued on the event thread, so this returns before it is handled.
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    /* a disc of the given colour and label at (x, y) with diameter d */
    private static void disc(ColorProcessor rgb, ByteProcessor label, int x, int y, int d, int[] color, int level,
            Random random) {
        for (int j = y - d / 2; j <= y + d / 2; j++) {
            for (int i = x - d / 2; i <= x + d / 2; i++) {
                if ((i - x) * (i - x) + (j - y) * (j - y) <= d * d / 4) {
                    int n = random.nextInt(21) - 10;
                    rgb.putPixel(i, j, new int[] { color[0] + n, color[1] + n, color[2] + n });
                    label.putPixel(i, j, level);
                }
            }
        }
    }

    /**
     * Writes name.png and its label name_gt.png (0 background, 127 exocrine,
     * 255 islet) on a light, uneven background.
     * @param islets x, y and diameter of each islet
     * @param exo x, y and diameter of each piece of exocrine tissue
     */
    public static void micrograph(File imgDir, File gtDir, String name, int[][] islets, int[][] exo) {
        int w = 240;
        int h = 200;
        // Seeded by the name, so the same name always gives the same image.
        Random random = new Random(name.hashCode());
        ColorProcessor rgb = new ColorProcessor(w, h);
        ByteProcessor label = new ByteProcessor(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Noise runs from -5 to 5, and the background darkens by up to 11 from left to
                // right.
                int n = random.nextInt(11) - 5 - x / 20;
                rgb.putPixel(x, y, new int[] { 235 + n, 230 + n, 222 + n });
            }
        }
        for (int[] e : exo) {
            disc(rgb, label, e[0], e[1], e[2], new int[] { 150, 115, 75 }, 127, random);
        }
        // Islets are drawn last, so where they overlap exocrine tissue their colour and label 255
        // win.
        for (int[] i : islets) {
            disc(rgb, label, i[0], i[1], i[2], new int[] { 190, 70, 65 }, 255, random);
        }
        IJ.save(new ImagePlus(name, rgb), new File(imgDir, name + ".png").getPath());
        IJ.save(new ImagePlus(name, label), new File(gtDir, name + "_gt.png").getPath());
    }
}
