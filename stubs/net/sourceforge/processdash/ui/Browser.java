package net.sourceforge.processdash.ui;

/**
 * Stand-in for the dashboard library's Browser: instead of opening the system browser, it prints
 * the URL on standard output.
 */
public class Browser {

    public static void launch(String url) {
        System.out.println(url);
    }
}
