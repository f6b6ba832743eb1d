package cn.finalteam.toolsfinal;

import java.io.File;

/**
 * Stand-in for ToolsFinal's file helpers (the library is not served here).
 */
public class FileUtils {

    /**
     * Creates the folder and its parents; true when it exists afterwards.
     */
    public static boolean makeFolders(String folderPath) {
        File folder = new File(folderPath);
        return folder.mkdirs() || folder.isDirectory();
    }

    /**
     * The last path segment of a path, key or URL, without a query or fragment, e.g.
     * "http://host/a/report.pdf?token=x" gives "report.pdf".
     */
    public static String getFileName(String path) {
        String name = path;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0)
            name = name.substring(0, end);
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
