package net.sourceforge.processdash.tool.diff;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the dashboard library's HardcodedFilterLocator: the built-in language filters.
 */
public class HardcodedFilterLocator {

    public static List getFilters() {
        return Arrays.asList(new Filter("//", ".java", ".c", ".cs"),
            new Filter("#", ".sh", ".py"));
    }

    /**
     * Knows the file names it handles and which lines are comments; with no comment prefix it
     * counts every non-blank line.
     */
    public static class Filter {

        private String comment;
        private String[] endings;

        public Filter(String comment, String... endings) {
            this.comment = comment;
            this.endings = endings;
        }

        public boolean handles(String fileName) {
            for (String ending : endings)
                if (fileName.endsWith(ending))
                    return true;
            return false;
        }

        public boolean counts(String line) {
            String text = line.trim();
            return text.length() > 0 && (comment == null || !text.startsWith(comment));
        }
    }
}
