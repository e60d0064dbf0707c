package net.sourceforge.processdash.tool.diff.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sourceforge.processdash.tool.diff.HardcodedFilterLocator.Filter;

/**
 * Stand-in for the dashboard library's FileSystemLOCDiff, doing the counting for real: files are
 * paired by their path below the two folders, the lines that their filter counts are diffed by
 * longest common subsequence, and the counts are written as an HTML table.
 */
public class FileSystemLOCDiff {

    private List filters;
    private File beforeDir, afterDir;

    public FileSystemLOCDiff(List filters, File beforeDir, File afterDir) {
        this.filters = filters;
        this.beforeDir = beforeDir;
        this.afterDir = afterDir;
    }

    /**
     * Returns a new temp .htm file with Base, Deleted, Modified, Added and Total for each changed
     * file and in all.
     */
    public File generateDiffs() throws IOException {
        Set<String> paths = new TreeSet<String>();
        listFiles(beforeDir, "", paths);
        listFiles(afterDir, "", paths);
        StringBuilder html = new StringBuilder("<html><body><table border=\"1\">\n<tr><th>File"
                + "</th><th>Base</th><th>Deleted</th><th>Modified</th><th>Added</th><th>Total</th>"
                + "</tr>\n");
        int[] total = new int[5];
        for (String path : paths) {
            List<String> before = readLines(new File(beforeDir, path));
            List<String> after = readLines(new File(afterDir, path));
            if (before.equals(after))
                continue;
            Filter filter = getFilter(path);
            int[] counts = count(keep(before, filter), keep(after, filter));
            for (int i = 0; i < total.length; i++)
                total[i] += counts[i];
            html.append(row(path, counts));
        }
        html.append(row("Total", total)).append("</table></body></html>\n");
        File out = File.createTempFile("diff", ".htm");
        Files.write(out.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
        return out;
    }

    private void listFiles(File dir, String prefix, Set<String> paths) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isDirectory())
                    listFiles(f, prefix + f.getName() + "/", paths);
                else
                    paths.add(prefix + f.getName());
    }

    private List<String> readLines(File f) throws IOException {
        if (f.isFile())
            return Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
        return Collections.emptyList();
    }

    private Filter getFilter(String path) {
        for (Object filter : filters)
            if (((Filter) filter).handles(path))
                return (Filter) filter;
        return new Filter(null);
    }

    private List<String> keep(List<String> lines, Filter filter) {
        List<String> result = new ArrayList<String>();
        for (String line : lines)
            if (filter.counts(line))
                result.add(line);
        return result;
    }

    /**
     * In each stretch between common lines, the paired lines are Modified, the rest Added or
     * Deleted.
     */
    private int[] count(List<String> a, List<String> b) {
        int n = a.size(), m = b.size();
        int[][] common = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--)
            for (int j = m - 1; j >= 0; j--)
                common[i][j] = a.get(i).equals(b.get(j)) ? common[i + 1][j + 1] + 1
                        : Math.max(common[i + 1][j], common[i][j + 1]);
        int[] counts = { n, 0, 0, 0, m };
        int i = 0, j = 0, deleted = 0, added = 0;
        while (i < n || j < m) {
            if (i < n && j < m && a.get(i).equals(b.get(j))) {
                tally(counts, deleted, added);
                deleted = added = 0;
                i++;
                j++;
            } else if (j == m || (i < n && common[i + 1][j] >= common[i][j + 1])) {
                deleted++;
                i++;
            } else {
                added++;
                j++;
            }
        }
        tally(counts, deleted, added);
        return counts;
    }

    private void tally(int[] counts, int deleted, int added) {
        int modified = Math.min(deleted, added);
        counts[1] += deleted - modified;
        counts[2] += modified;
        counts[3] += added - modified;
    }

    private String row(String name, int[] counts) {
        StringBuilder row = new StringBuilder("<tr><td>").append(name);
        for (int c : counts)
            row.append("</td><td>").append(c);
        return row.append("</td></tr>\n").toString();
    }
}
