package net.sourceforge.processdash.tool.diff;

import java.util.List;

/**
 * Stand-in for the dashboard library's TemplateFilterLocator: the stand-in dashboard's templates
 * add no filters, so it hands on the built-in ones.
 */
public class TemplateFilterLocator {

    public static List getFilters() {
        return HardcodedFilterLocator.getFilters();
    }
}
