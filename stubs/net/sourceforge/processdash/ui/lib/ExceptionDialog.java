package net.sourceforge.processdash.ui.lib;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Stand-in for the dashboard library's ExceptionDialog: a modal error dialog with the message
 * items, a Throwable shown as its stack trace in a scrolling text area.
 */
public class ExceptionDialog {

    public static void show(Component parent, String title, Object[] message) {
        Object[] items = message.clone();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof Throwable) {
                StringWriter trace = new StringWriter();
                ((Throwable) items[i]).printStackTrace(new PrintWriter(trace));
                JTextArea text = new JTextArea(trace.toString(), 10, 60);
                text.setEditable(false);
                items[i] = new JScrollPane(text);
            }
        }
        JOptionPane.showMessageDialog(parent, items, title, JOptionPane.ERROR_MESSAGE);
    }
}
