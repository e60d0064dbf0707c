package net.sourceforge.processdash;

/**
 * Stand-in for the dashboard library's InternalSettings: stores a setting where Settings.getVal
 * reads it; a null value removes it.
 */
public class InternalSettings extends Settings {

    public static void set(String name, String value) {
        if (value == null)
            settings.remove(name);
        else
            settings.put(name, value);
    }
}
