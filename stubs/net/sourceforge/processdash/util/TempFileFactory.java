package net.sourceforge.processdash.util;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the dashboard library's TempFileFactory.
 */
public class TempFileFactory {

    private static final TempFileFactory INSTANCE = new TempFileFactory();

    public static TempFileFactory get() {
        return INSTANCE;
    }

    /**
     * A new empty folder in the system temp folder.
     */
    public File createTempDirectory(String prefix, String suffix) throws IOException {
        File dir = File.createTempFile(prefix, suffix);
        if (!dir.delete() || !dir.mkdir())
            throw new IOException("Could not create '" + dir + "'");
        return dir;
    }
}
