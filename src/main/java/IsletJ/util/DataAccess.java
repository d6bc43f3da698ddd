package IsletJ.util;

import java.io.File;

/**
 * The path, the path before the last change and the name pattern of one
 * Key of the parameters.
 */
public class DataAccess {

    private String path;
    private String oldPath = "";
    private String pattern;

    public DataAccess(String path, String pattern) {
        this.path = path;
        this.pattern = pattern;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        oldPath = this.path;
        this.path = path;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /* the stack of a folder's images is titled by the folder's name */
    public String getOldTitle() {
        return new File(oldPath).getName();
    }
}
