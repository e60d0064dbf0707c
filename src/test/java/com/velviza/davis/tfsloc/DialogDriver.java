/*
 * Test base class that works the Swing LOC counter window from outside the event thread, as a user
 * would. open clears old windows, runs a start action and picks the showing frame titled "TFS LOC
 * Counter". field and button find its components through the recursive find. count types the
 * changesets, clicks Count LOC on the event thread and polls from the calling thread. It returns
 * the text of the first dialog that appears, or else the contents of the file whose URI the click
 * printed to standard output. row builds the exact HTML row to search for in such a report.
 */
package com.velviza.davis.tfsloc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the dialog as a user would: fills its fields, clicks, and reads what it shows.
 */
abstract class DialogDriver {

    /** Closes every window, runs the start, and returns the dialog window it opened. */
    static JFrame open(Runnable start) throws Exception {
        // invokeAndWait lets every dispose finish before start runs, so a frame left by an earlier
        // test is not matched by the title search below.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
        // The window must already be showing when start returns, because the frame search below
        // runs once and does not wait.
        start.run();
        // The first showing frame with the title wins.
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "TFS LOC Counter".equals(f.getTitle()))
                return (JFrame) f;
        throw new AssertionError("the dialog did not open");
    }

    /** 0: extract folder, 1: subdir, 2: changesets. */
    static JTextField field(JFrame frame, int index) {
        // The index counts text fields in find's depth-first order, so adding or reordering a
        // JTextField in the window shifts these indexes.
        return find(frame, JTextField.class).get(index);
    }

    static JButton button(JFrame frame, String text) {
        // The match is on exact text, and the first match in find order is taken.
        for (JButton b : find(frame, JButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    /**
     * Enters the changesets and clicks Count LOC; returns the text of the dialog that it shows,
     * or else the report whose URL it prints.
     */
    static String count(JFrame frame, String changesets) throws Exception {
        field(frame, 2).setText(changesets);
        JButton countButton = button(frame, "Count LOC");
        // done is set in a finally block, so the polling loop also ends when the click throws.
        AtomicBoolean done = new AtomicBoolean();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured before the click. Autoflush makes each println reach the byte array.
        // The original stream is put back in the finally below on every path, including the early
        // return.
        System.setOut(new PrintStream(printed, true));
        // invokeLater, not invokeAndWait: a modal dialog opened by the click blocks doClick until
        // it closes, so this thread must stay free to find and dispose it.
        SwingUtilities.invokeLater(() -> {
            try {
                countButton.doClick();
            } finally {
                done.set(true);
            }
        });
        try {
            // Polls every 50 ms until the click returns. There is no timeout.
            while (!done.get()) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        // Each non-null label text is followed by a newline, and text areas are
                        // appended after that with no separator. For example, a dialog with one
                        // label gives that line plus "\n".
                        String text = "";
                        for (JLabel label : find(w, JLabel.class))
                            if (label.getText() != null)
                                text += label.getText() + "\n";
                        for (JTextArea area : find(w, JTextArea.class))
                            text += area.getText();
                        // Disposing on the event thread ends the dialog's modal loop, which lets
                        // the blocked click return.
                        SwingUtilities.invokeAndWait(w::dispose);
                        return text;
                    }
                Thread.sleep(50);
            }
        } finally {
            System.setOut(stdout);
        }
        // Reached only when no dialog appeared. The trimmed output must be exactly one file URI,
        // or the URI parsing or the file read throws.
        return new String(Files.readAllBytes(Paths.get(new URI(printed.toString().trim()))),
            StandardCharsets.UTF_8);
    }

    /** A row of the report: the file, then Base, Deleted, Modified, Added and Total. */
    static String row(String name, int... counts) {
        // For example, row("Total", 4, 1, 1, 2, 5) gives
        // "<tr><td>Total</td><td>4</td><td>1</td><td>1</td><td>2</td><td>5</td></tr>", with no
        // line ending, so it matches inside a report line.
        String row = "<tr><td>" + name;
        for (int c : counts)
            row += "</td><td>" + c;
        return row + "</td></tr>";
    }

    /**
     * Pre-order, depth-first: each component comes before its descendants. Every Swing component
     * is a Container, so nested panels are searched too.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                result.add(type.cast(child));
            if (child instanceof Container)
                result.addAll(find((Container) child, type));
        }
        return result;
    }
}
