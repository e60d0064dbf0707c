/*
 * Dialog that asks for an extract folder, an optional subfolder and changeset numbers, then runs
 * an external helper program to pull the before and after versions of the changed files into
 * Before and After subfolders. It diffs those two folders with FileSystemLOCDiff and opens the
 * resulting report in a browser. Button clicks and Enter in the changeset field go through
 * actionPerformed to doCount, and any failure during the count is raised as AbortCount and shown
 * as an error dialog. After a successful count the CountCallback is told, so the caller can
 * remember the base folder in dashboard settings or, when run from main, in Java Preferences.
 */
package com.velviza.davis.tfsloc;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.sourceforge.processdash.tool.diff.HardcodedFilterLocator;
import net.sourceforge.processdash.tool.diff.impl.FileSystemLOCDiff;
import net.sourceforge.processdash.ui.Browser;
import net.sourceforge.processdash.ui.lib.BoxUtils;
import net.sourceforge.processdash.ui.lib.ExceptionDialog;
import net.sourceforge.processdash.util.FileUtils;
import net.sourceforge.processdash.util.RuntimeUtils;
import net.sourceforge.processdash.util.TempFileFactory;

public class TeamFoundationServerDiffDialog implements ActionListener {

    /**
     * Settings key under which the launching action stores the base extract folder between runs.
     */
    static final String BASE_DIR_SETTING = "pspdiff.tsf.baseDirectory";


    /**
     * Helper program that performs the server extraction; it is looked up next to this class's
     * classpath file, else copied out of the class's resources.
     */
    private static final String EXE_NAME = "BCIGetFiles.exe";

    /**
     * Language filters handed to FileSystemLOCDiff when the two folders are compared.
     */
    private List languageFilters;

    /**
     * Notified only after a count finishes without error; may be null, in which case nothing is
     * notified.
     */
    private CountCallback countCallback;

    protected JFrame frame;
    private JTextField baseDirField, subDirField, changesetsField;
    private JButton browseButton, countButton, closeButton;
    /**
     * Created lazily on the first browse and then reused for later browses.
     */
    private JFileChooser fileChooser = null;

    /**
     * Builds and shows the window at once. Fields go in a two-column grid, with right-aligned
     * labels in column 0 and horizontally stretching fields in column 1, one row per input.
     */
    public TeamFoundationServerDiffDialog(List languageFilters,
            String baseDirPath, CountCallback countCallback) {
        this.languageFilters = languageFilters;
        this.countCallback = countCallback;

        frame = new JFrame("TFS LOC Counter");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints labelPos = new GridBagConstraints();
        labelPos.anchor = GridBagConstraints.EAST;
        labelPos.insets = new Insets(0, 0, 5, 0);
        GridBagConstraints fieldPos = new GridBagConstraints();
        fieldPos.gridx = 1;
        fieldPos.weightx = 1;
        fieldPos.fill = GridBagConstraints.HORIZONTAL;
        fieldPos.insets = new Insets(0, 5, 5, 0);

        baseDirField = new JTextField(baseDirPath, 20);
        // Keeps the field's height fixed inside the horizontal box next to the browse button.
        dontStretchVertically(baseDirField);
        browseButton = new JButton("...");
        browseButton.addActionListener(this);
        p.add(new JLabel("Extract files to Folder:"), labelPos);
        p.add(BoxUtils.hbox(baseDirField, 3, browseButton), fieldPos);

        labelPos.gridy = 1;
        fieldPos.gridy = 1;
        subDirField = new JTextField(20);
        p.add(new JLabel("   and subdir:"), labelPos);
        p.add(subDirField, fieldPos);

        labelPos.gridy = 2;
        fieldPos.gridy = 2;
        changesetsField = new JTextField(20);
        // Pressing Enter in this field fires an action event, which starts a count just like the
        // Count LOC button.
        changesetsField.addActionListener(this);
        p.add(new JLabel("Changeset #s:"), labelPos);
        p.add(changesetsField, fieldPos);

        countButton = new JButton("Count LOC");
        countButton.addActionListener(this);
        closeButton = new JButton("Close");
        closeButton.addActionListener(this);
        BoxUtils buttonBox = BoxUtils.hbox(BoxUtils.GLUE, countButton, 20,
            closeButton, BoxUtils.GLUE);

        BoxUtils vbox = BoxUtils.vbox(p, 10, buttonBox);
        vbox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setupWindowKeyBindings(vbox);
        frame.getContentPane().add(vbox);
        frame.pack();
        frame.setVisible(true);

        // ensure that the window starts with the proper field focused.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // getBaseDirPath treats blank text as null, so a whitespace-only base folder
                // counts as empty here and focus goes to the changeset field.
                if (getBaseDirPath() != null)
                    subDirField.requestFocusInWindow();
                else
                    changesetsField.requestFocusInWindow();
            }});
    }

    /**
     * Caps the maximum size at the preferred height with a width of 1000, so box layouts can widen
     * the component but not make it taller.
     */
    private void dontStretchVertically(JComponent c) {
        Dimension size = c.getPreferredSize();
        size.width = 1000;
        c.setMaximumSize(size);
    }

    /**
     * Binds Escape to close the window whenever focus is anywhere inside c, because the map used
     * is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT.
     */
    private void setupWindowKeyBindings(JComponent c) {
        InputMap inputMap = c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            "confirmClose");
        c.getActionMap().put("confirmClose", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeWindow();
            }
        });
    }

    /**
     * Single listener for every control; the event source picks the action, and sources other than
     * these four are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeButton) {
            closeWindow();
        } else if (e.getSource() == browseButton) {
           browseFile(baseDirField);
        } else if (e.getSource() == countButton ||
                e.getSource() == changesetsField) {
            doCount();
        }
    }

    private void closeWindow() {
        frame.setVisible(false);
        frame.dispose();
    }

    /**
     * Lets the user pick a folder and writes its path into dest; cancelling leaves dest unchanged.
     */
    private void browseFile(JTextField dest) {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        String currentPath = getText(dest);
        // The chooser starts at the field's current folder only when that path exists as a
        // directory; otherwise it keeps its previous location.
        if (currentPath != null) {
            File currentDir = new File(currentPath);
            if (currentDir.isDirectory())
                fileChooser.setSelectedFile(currentDir);
        }
        if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            File f = fileChooser.getSelectedFile();
            if (f != null)
                dest.setText(f.getPath());
        }
    }

    /**
     * Turns any AbortCount from the count into a modal error: a plain message dialog when there is
     * no cause, or an exception dialog showing both message and cause. Other runtime exceptions
     * are not caught here.
     */
    private void doCount() {
        try {
            doCountImpl();
        } catch (AbortCount ac) {
            if (ac.getCause() == null)
                JOptionPane.showMessageDialog(null, ac.getMessage(),
                    "Error Encountered", JOptionPane.ERROR_MESSAGE);
            else
                ExceptionDialog.show(null, "Error Encountered", new Object[] {
                        ac.getMessage(), ac.getCause() });
        }
    }

    /**
     * Runs the count in order: check the changesets, choose and prepare the extract folder, fill
     * Before and After, diff them, then notify the callback. Any step stops the rest by throwing
     * AbortCount, so the callback runs only after success.
     */
    private void doCountImpl() {
        String[] changesets = getChangesets();
        if (changesets == null)
            throw new AbortCount(
                    "You must enter at least one changeset number to count.");

        File extractDir = getExtractDir();
        // Before and After folders left from an earlier run are deleted first so old files are not
        // counted; cleanDir does not recreate them.
        File beforeDir = cleanDir(new File(extractDir, "Before"));
        File afterDir = cleanDir(new File(extractDir, "After"));

        // a special changeset value writes sample files locally instead of
        // contacting the server
        if (changesets.length == 1 && "testestest".equals(changesets[0]))
            runTestExtract(beforeDir, afterDir);
        else
            runExtract(extractDir, changesets);

        runDiffs(beforeDir, afterDir);
        if (countCallback != null)
            countCallback.countPerformed(this);
    }

    /**
     * Splits on any run of commas, spaces or tabs, so "101, 102\t103" gives three changesets;
     * returns null when the field is blank.
     */
    private String[] getChangesets() {
        String c = getText(changesetsField);
        if (c == null)
            return null;
        else
            return c.split("[, \t]+");
    }

    /**
     * Chooses where files are extracted: a fresh temp directory when the base field is blank (the
     * subfolder field is then ignored), otherwise the base folder plus the optional subfolder,
     * created if missing.
     */
    private File getExtractDir() {
        String baseDirPath = getText(baseDirField);
        if (baseDirPath == null) {
            try {
                return TempFileFactory.get().createTempDirectory("tsfdiff",
                    ".tmp");
            } catch (IOException e) {
                throw new AbortCount(
                        "The LOC counter was unable to create a temporary directory to hold files "
                                + "retrieved from the server", e);
            }
        }

        File baseDir = new File(baseDirPath);
        String subdirPath = getText(subDirField);
        File extractDir;
        if (subdirPath == null)
            extractDir = baseDir;
        else
            extractDir = new File(baseDir, subdirPath);

        // Fails only when the path is not already a directory and could not be created, for
        // example when it names an existing plain file.
        if (extractDir.isDirectory() == false && extractDir.mkdirs() == false) {
            throw new AbortCount("The LOC counter was unable to create the directory '"
                    + extractDir.getPath()
                    + "'.  Please "
                    + "doublecheck the path and the permissions of the "
                    + "named directory and try again.");
        }
        return extractDir;
    }

    /**
     * Deletes dir and its contents if it exists and returns the same File either way, so callers
     * can chain it; a failed delete aborts the count.
     */
    private File cleanDir(File dir) {
        if (dir.isDirectory()) {
            try {
                FileUtils.deleteDirectory(dir, true);
            } catch (IOException e) {
                throw new AbortCount(
                        "The directory '"
                                + dir.getPath()
                                + "' already exists, and could not be deleted.");
            }
        }

        return dir;
    }

    /**
     * Fills Before and After with small sample files so a count can be tried without the server:
     * one file only before, one only after, and one changed between them. Write errors are printed
     * and ignored, so the diff still runs.
     */
    private void runTestExtract(File beforeDir, File afterDir) {
        try {
            write(beforeDir, "deleted.txt", "Deleted contents");
            write(beforeDir, "modified.txt", "Foo\nBar\nBaz\n");
            write(afterDir, "modified.txt", "Foo\nQux\nBaz\nBlah\n");
            write(afterDir, "added.txt", "Added dcontents");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Creates dir as needed, then writes contents to the named file inside it.
     */
    private void write(File dir, String name, String contents)
            throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        FileWriter out = new FileWriter(f);
        out.write(contents);
        out.close();
    }

    /**
     * Runs the helper with the extract folder and changesets as arguments and collects its output.
     */
    private void runExtract(File extractDir, String[] changesets) {
        File exe = getExecutable();
        // The command line is the executable, then the extract folder, then one argument per
        // changeset, so two changesets give a four-element array.
        String[] cmdLine = new String[changesets.length + 2];
        cmdLine[0] = exe.getAbsolutePath();
        cmdLine[1] = extractDir.getAbsolutePath();
        System.arraycopy(changesets, 0, cmdLine, 2, changesets.length);

        try {
            Process p = Runtime.getRuntime().exec(cmdLine);
            byte[] out = RuntimeUtils.collectOutput(p, true, true);
            // A nonzero exit raises AbortCount with the helper's output; the catch below wraps it,
            // so the user sees the generic message with that AbortCount, holding the output,
            // attached as the cause.
            if (p.exitValue() != 0)
                throw new AbortCount(new String(out));
        } catch (Exception e) {
            throw new AbortCount(
                    "The LOC counter could not retrieve the files from Team Foundation Server.\n"
                            + "Please see the error message below for details.",
                    e);
        }
    }

    /**
     * Finds the helper program, first as a file beside the jar or folder this class was loaded
     * from, then by copying a bundled resource of that name into the system temp folder. If
     * neither works the count aborts, and the message names a folder to put the file in only when
     * the class's location was found.
     */
    private File getExecutable() {
        File parentDir = null;
        File selfJar = RuntimeUtils
                .getClasspathFile(TeamFoundationServerDiffDialog.class);
        if (selfJar != null) {
            parentDir = selfJar.getParentFile();
            File siblingFile = new File(parentDir, EXE_NAME);
            if (siblingFile.isFile())
                return siblingFile;
        }

        try {
            InputStream in = TeamFoundationServerDiffDialog.class.getResourceAsStream(EXE_NAME);
            File result = new File(System.getProperty("java.io.tmpdir"), EXE_NAME);
            FileUtils.copyFile(in, result);
            return result;
        } catch (IOException e) {
        }

        String message = "The file '" + EXE_NAME + "' could not be found.";
        if (parentDir != null)
            message += " Please obtain a copy of this file and save it in the '"
                    + parentDir.getPath() + "' directory, then try again.";
        throw new AbortCount(message);
    }

    /**
     * Counts the differences between the two folders with the configured language filters, then
     * opens the report file that generateDiffs returns through its file URL.
     */
    private void runDiffs(File beforeDir, File afterDir) {
        try {
            FileSystemLOCDiff diff = new FileSystemLOCDiff(languageFilters,
                    beforeDir, afterDir);
            File out = diff.generateDiffs();
            Browser.launch(out.toURI().toURL().toString());
        } catch (IOException ioe) {
            throw new AbortCount(
                    "An unexpected error occurred during the counting operation.",
                    ioe);
        }
    }

    /**
     * Used by callbacks to save the chosen base folder; returns null when the field is blank or
     * whitespace.
     */
    public String getBaseDirPath() {
        return getText(baseDirField);
    }

    /**
     * Trims the text and maps an empty result to null, so every caller can test for input with a
     * single null check.
     */
    private String getText(JTextField f) {
        String result = f.getText();
        if (result == null)
            return null;
        result = result.trim();
        if (result.length() == 0)
            return null;
        return result;
    }

    /**
     * Carries a user-facing message out of any count step to doCount; whether a cause is present
     * decides which dialog is shown.
     */
    private static class AbortCount extends RuntimeException {
        public AbortCount(String message) {
            super(message);
        }
        public AbortCount(String message, Throwable cause) {
            super(message, cause);
        }
    }



    /**
     * Callback used when the dialog runs on its own through main: it keeps the base folder in the
     * user's Preferences node for this package instead of dashboard settings.
     */
    private static class PrefsHandler implements CountCallback {

        private Preferences prefs;

        private PrefsHandler() {
            this.prefs = Preferences
                    .userNodeForPackage(TeamFoundationServerDiffDialog.class);
        }

        /**
         * Returns an empty string when nothing was saved; the dialog then starts with a blank base
         * folder, which makes a count use a temp directory.
         */
        public String getPref() {
            return prefs.get("extractDirectory", "");
        }

        public void countPerformed(TeamFoundationServerDiffDialog diff) {
            // A blank base folder is stored as an empty string, because Preferences.put rejects a
            // null value.
            prefs.put("extractDirectory",
                    diff.getBaseDirPath() == null ? "" : diff.getBaseDirPath());
        }
    }

    /**
     * Standalone entry point: opens the dialog with the built-in filter set and the saved folder
     * preference.
     */
    public static void main(String[] args) {
        PrefsHandler prefs = new PrefsHandler();
        new TeamFoundationServerDiffDialog(HardcodedFilterLocator.getFilters(),
                prefs.getPref(), prefs);
    }

    /**
     * Hook the dialog calls once per successful count, passing itself so the receiver can read
     * getBaseDirPath.
     */
    interface CountCallback {
        public void countPerformed(TeamFoundationServerDiffDialog diff);
    }
}
