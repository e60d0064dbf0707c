package net.sourceforge.processdash.ui.lib;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Stand-in for the dashboard library's BoxUtils: a component is added, an Integer is a strut of
 * that many pixels, GLUE is glue.
 */
public class BoxUtils extends Box {

    public static final Object GLUE = new Object();

    private BoxUtils(int axis) {
        super(axis);
    }

    public static BoxUtils hbox(Object... items) {
        return box(BoxLayout.X_AXIS, items);
    }

    public static BoxUtils vbox(Object... items) {
        return box(BoxLayout.Y_AXIS, items);
    }

    private static BoxUtils box(int axis, Object[] items) {
        BoxUtils box = new BoxUtils(axis);
        for (Object item : items) {
            if (item == GLUE)
                box.add(createGlue());
            else if (item instanceof Integer && axis == BoxLayout.X_AXIS)
                box.add(createHorizontalStrut((Integer) item));
            else if (item instanceof Integer)
                box.add(createVerticalStrut((Integer) item));
            else
                box.add((Component) item);
        }
        return box;
    }
}
