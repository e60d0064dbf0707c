package com.velviza.davis.tfsloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import net.sourceforge.processdash.tool.diff.HardcodedFilterLocator;
import net.sourceforge.processdash.tool.diff.impl.FileSystemLOCDiff;

public class TeamFoundationServerDiffDialogTest extends DialogDriver {

    private static final Runnable MAIN = () -> TeamFoundationServerDiffDialog.main(new String[0]);

    @Test
    public void countsSampleChangesetAndRemembersFolder() throws Exception {
        File folder = Files.createTempDirectory("loc").toFile();
        JFrame frame = open(MAIN);
        field(frame, 0).setText(folder.getPath());
        String report = count(frame, "testestest");
        assertTrue(report.contains(row("modified.txt", 3, 0, 1, 1, 4)));
        assertTrue(report.contains(row("Total", 4, 1, 1, 2, 5)));
        assertTrue(new File(folder, "Before/deleted.txt").isFile());
        assertTrue(new File(folder, "After/added.txt").isFile());
        frame = open(MAIN);
        assertEquals(folder.getPath(), field(frame, 0).getText());

        // a blank folder counts into a temp folder and is remembered as blank
        field(frame, 0).setText(" ");
        assertTrue(count(frame, "testestest").contains(row("Total", 4, 1, 1, 2, 5)));
        assertEquals("", field(open(MAIN), 0).getText());
    }

    @Test
    public void emptyChangesetFieldIsRefused() throws Exception {
        assertEquals("You must enter at least one changeset number to count.\n",
            count(open(MAIN), ""));
    }

    @Test
    public void closeAndEscapeCloseTheWindow() throws Exception {
        JFrame frame = open(MAIN);
        SwingUtilities.invokeAndWait(() -> button(frame, "Close").doClick());
        assertFalse(frame.isDisplayable());

        JFrame other = open(MAIN);
        JTextField subdir = field(other, 1);
        SwingUtilities.invokeAndWait(() -> subdir.dispatchEvent(new KeyEvent(subdir,
            KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertFalse(other.isDisplayable());
    }

    @Test
    public void diffCountsCodeLinesOfFilesPairedByPath() throws Exception {
        File before = Files.createTempDirectory("before").toFile();
        File after = Files.createTempDirectory("after").toFile();
        write(before, "sub/A.java", "int a;\n// old note\nint b;\n");
        write(after, "sub/A.java", "int a;\n// new note\n\nint c;\n");
        write(after, "A.java", "int a;\n");
        write(before, "B.py", "x = 1\n# a\n");
        write(after, "B.py", "\nx = 1\n# b\n");
        String report = read(new FileSystemLOCDiff(HardcodedFilterLocator.getFilters(),
                before, after).generateDiffs());
        assertTrue(report.contains(row("sub/A.java", 2, 0, 1, 0, 2)));
        assertTrue(report.contains(row("A.java", 0, 0, 0, 1, 1)));
        assertTrue(report.contains(row("B.py", 1, 0, 0, 0, 1)));
    }

    private static void write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }
}
