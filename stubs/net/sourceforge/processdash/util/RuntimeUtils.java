package net.sourceforge.processdash.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the dashboard library's RuntimeUtils.
 */
public class RuntimeUtils {

    /**
     * Reads both streams at once, so neither pipe fills, keeping the chosen ones; waits for the
     * process to end.
     */
    public static byte[] collectOutput(final Process p, boolean stdout, final boolean stderr)
            throws InterruptedException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread errReader = new Thread() {
            public void run() {
                drain(p.getErrorStream(), stderr ? out : null);
            }
        };
        errReader.start();
        drain(p.getInputStream(), stdout ? out : null);
        errReader.join();
        p.waitFor();
        return out.toByteArray();
    }

    private static void drain(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) != -1;)
                if (out != null)
                    out.write(buf, 0, n);
        } catch (IOException e) {
        }
    }

    /**
     * The jar file or classes folder that the class was loaded from, null when unknown.
     */
    public static File getClasspathFile(Class c) {
        try {
            return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }
}
