package IsletJ.util;

import IsletJ.Key;
import IsletJ.Parameters;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Writes the results file in the output folder: the header once, then one row
 * per analysed image.
 */
public class CSVWriter {

    public static final String FILE_NAME = "IsletJ_results.csv";

    private static File getFile() {
        return new File(Parameters.getPath(Key.OUTPUT), FILE_NAME);
    }

    /* writes the header if the file is new */
    public static void csvHeader(List<String> header) {
        File file = getFile();
        if (file.length() == 0) {
            try (CsvListWriter writer = new CsvListWriter(new FileWriter(file, true),
                    CsvPreference.STANDARD_PREFERENCE)) {
                writer.writeHeader(header.toArray(new String[header.size()]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* appends one row */
    public static void csvWrite(CellProcessor[] processors, List<Object> row) {
        try (CsvListWriter writer = new CsvListWriter(new FileWriter(getFile(), true),
                CsvPreference.STANDARD_PREFERENCE)) {
            writer.write(row, processors);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
