package net.sourceforge.processdash.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the dashboard library's FileUtils.
 */
public class FileUtils {

    /**
     * Removes the folder, with recurse its contents too; IOException when something stays.
     */
    public static void deleteDirectory(File dir, boolean recurse) throws IOException {
        File[] children = dir.listFiles();
        if (recurse && children != null)
            for (File child : children)
                if (child.isDirectory())
                    deleteDirectory(child, true);
                else
                    child.delete();
        if (!dir.delete() && dir.exists())
            throw new IOException("Could not delete '" + dir + "'");
    }

    /**
     * A null stream, as getResourceAsStream gives when nothing is bundled, is an IOException.
     */
    public static void copyFile(InputStream in, File dest) throws IOException {
        if (in == null)
            throw new IOException("Nothing to copy to '" + dest + "'");
        try {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }
}
