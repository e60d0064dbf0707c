/*
 * End-to-end tests of the TFS LOC counter window, driven through DialogDriver. Each test opens the
 * window, either from the class's main or from the dashboard menu action. It then sets the extract
 * folder, subdirectory and changesets, clicks Count LOC, and checks report rows, extracted files
 * or the dialog message. makeRepository runs once before all tests and builds a git repository at
 * the TFS_REPO path whose tags 12 and 15 act as changesets. Other tests check that the folder used
 * for a count is shown again when the window next opens, and that an emptied folder falls back.
 */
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

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.processdash.InternalSettings;
import net.sourceforge.processdash.Settings;
import net.sourceforge.processdash.util.FileUtils;

public class TeamFoundationServerDiffDialogTest extends DialogDriver {

    /**
     * Opens the window as the standalone program, with no arguments.
     */
    private static final Runnable MAIN = () -> TeamFoundationServerDiffDialog.main(new String[0]);

    /**
     * Stages everything and commits under a fixed name and email, so commits work where git has no
     * user configured. The caller appends the message.
     */
    private static final String COMMIT = "git add -A && git -c user.name=t -c user.email=t@t"
            + " commit -qm ";

    @Test
    public void countsSampleChangesetAndRemembersFolder() throws Exception {
        // A fresh folder, so the Before and After files checked below can only come from this
        // count.
        File folder = Files.createTempDirectory("loc").toFile();
        JFrame frame = open(MAIN);
        field(frame, 0).setText(folder.getPath());
        String report = count(frame, "testestest");
        // Total is Base minus Deleted plus Added: 3-0+1=4 for modified.txt, and 4-1+2=5 in all.
        assertTrue(report.contains(row("modified.txt", 3, 0, 1, 1, 4)));
        assertTrue(report.contains(row("Total", 4, 1, 1, 2, 5)));
        assertTrue(new File(folder, "Before/deleted.txt").isFile());
        assertTrue(new File(folder, "After/added.txt").isFile());
        // Reopening through main must show the folder just used.
        frame = open(MAIN);
        assertEquals(folder.getPath(), field(frame, 0).getText());

        // a blank folder counts into a temp folder and is remembered as blank
        field(frame, 0).setText(" ");
        assertTrue(count(frame, "testestest").contains(row("Total", 4, 1, 1, 2, 5)));
        // The test expects the single space to come back as an empty field.
        assertEquals("", field(open(MAIN), 0).getText());
    }

    /** The repository that the build's TFS_REPO names, with changesets 12 and 15. */
    @BeforeClass
    public static void makeRepository() throws Exception {
        // TFS_REPO must be set: new File(null) throws NullPointerException, so every test in the
        // class fails without it.
        File repo = new File(System.getenv("TFS_REPO"));
        // Deleting first lets a rerun recreate the same tags from scratch.
        if (repo.exists())
            FileUtils.deleteDirectory(repo, true);
        // Traced to row 188: at tag 12, line b becomes B and d is appended. That gives Base 3,
        // Modified 1, Added 1 and Total 3+1=4.
        write(repo, "sub/A.java", "int a;\nint b;\nint c;\n");
        write(repo, "gone.java", "int x;\n");
        sh(repo, "git init -q && " + COMMIT + "base");
        write(repo, "sub/A.java", "int a;\nint B;\nint c;\nint d;\n");
        // N.java is new in 12 and gains a line in 15. The expected row has Base 0 and Added 2, so
        // Before is the state ahead of the first changeset and After the state after the last.
        write(repo, "N.java", "int n;\n");
        sh(repo, COMMIT + "12 && git tag 12");
        write(repo, "other.java", "int o;\n");
        sh(repo, COMMIT + "between");
        write(repo, "N.java", "int n;\nint m;\n");
        // gone.java is removed in 15, giving the row Base 1, Deleted 1, Total 0.
        sh(repo, "rm gone.java && " + COMMIT + "15 && git tag 15");
    }

    @Test
    public void countsTwoChangesetsFetchedByTheExtractTool() throws Exception {
        File folder = Files.createTempDirectory("loc").toFile();
        JFrame frame = open(MAIN);
        field(frame, 0).setText(folder.getPath());
        field(frame, 1).setText("cs");
        // A comma and a tab between numbers must both be accepted as separators.
        String report = count(frame, "12,\t15");
        assertTrue(report.contains(row("sub/A.java", 3, 0, 1, 1, 4)));
        assertTrue(report.contains(row("N.java", 0, 0, 0, 2, 2)));
        assertTrue(report.contains(row("gone.java", 1, 1, 0, 0, 0)));
        // Totals add up the three rows: Base 3+0+1=4, Deleted 1, Modified 1, Added 1+2=3, Total
        // 4-1+3=6.
        assertTrue(report.contains(row("Total", 4, 1, 1, 3, 6)));
        assertTrue(new File(folder, "cs/Before/sub/A.java").isFile());
        assertFalse(new File(folder, "cs/After/other.java").exists());
    }

    @Test
    public void unknownChangesetShowsTheToolsMessage() throws Exception {
        // No tag 999 exists in the repository, so the fetch fails and its message must reach the
        // dialog.
        String text = count(open(MAIN), "999");
        assertTrue(text.startsWith(
            "The LOC counter could not retrieve the files from Team Foundation Server.\n"));
        assertTrue(text.contains("Changeset '999' is unknown"));
    }

    @Test
    public void dashboardActionStoresTheFolderOfEachCount() throws Exception {
        String setting = TeamFoundationServerDiffDialog.BASE_DIR_SETTING;
        File folder = Files.createTempDirectory("loc").toFile();
        // Seeds the setting with the parent folder, which the window must then show as its
        // starting value.
        InternalSettings.set(setting, folder.getParent());
        Runnable choose = () -> new OpenTeamFoundationServerDiffDialogAction().actionPerformed(null);
        JFrame frame = open(choose);
        assertEquals(folder.getParent(), field(frame, 0).getText());
        field(frame, 0).setText(folder.getPath());
        // An empty changeset field is refused, so the setting must still hold the parent
        // afterwards: a refused count stores nothing.
        count(frame, "");
        assertEquals(folder.getParent(), Settings.getVal(setting, null));
        // A successful count stores the folder typed for it.
        count(frame, "testestest");
        frame = open(choose);
        assertEquals(folder.getPath(), field(frame, 0).getText());

        // a blank folder removes the setting, so the default shows next time
        field(frame, 0).setText("");
        count(frame, "testestest");
        // With the setting removed, the window shows its built-in default.
        assertEquals("C:\\changes", field(open(choose), 0).getText());
    }

    @Test
    public void emptyChangesetFieldIsRefused() throws Exception {
        // The refusal dialog has a single label, so count returns its text plus one newline.
        assertEquals("You must enter at least one changeset number to count.\n",
            count(open(MAIN), ""));
    }

    @Test
    public void closeAndEscapeCloseTheWindow() throws Exception {
        JFrame frame = open(MAIN);
        // Clicked through invokeAndWait, so the disposal has happened before the assertion.
        SwingUtilities.invokeAndWait(() -> button(frame, "Close").doClick());
        assertFalse(frame.isDisplayable());

        JFrame other = open(MAIN);
        JTextField subdir = field(other, 1);
        // The Escape press is sent straight to the subdirectory field, so a key binding on that
        // field or one of its ancestors must close the window.
        SwingUtilities.invokeAndWait(() -> subdir.dispatchEvent(new KeyEvent(subdir,
            KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertFalse(other.isDisplayable());
    }

    private static void sh(File dir, String script) throws Exception {
        // Exit status 0 is required, so any failing git step stops the setup. inheritIO sends
        // git's output to the build log.
        assertEquals(0, new ProcessBuilder("sh", "-c", script).directory(dir).inheritIO()
                .start().waitFor());
    }

    private static void write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        // Creates sub/ for nested paths.
        f.getParentFile().mkdirs();
        // Overwrites an existing file, so a second write replaces the content between commits.
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }
}
