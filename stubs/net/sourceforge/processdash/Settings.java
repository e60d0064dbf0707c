package net.sourceforge.processdash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the dashboard library's Settings: the settings live in memory for the run.
 */
public class Settings {

    protected static final Map<String, String> settings = new ConcurrentHashMap<String, String>();

    public static String getVal(String name, String defaultValue) {
        return settings.getOrDefault(name, defaultValue);
    }
}
