// Stand-in for the host program Fendanex: its collect API, read and written by the Tables Builder.
// It works on the collections that the command reader's table and collect commands keep
// (CollectCommand).
package com.fendanex.collect;

import com.fendanex.Fendanex;

import java.util.Map;

public class CollectAPI {

    public static String[] getCollections() {
        synchronized (CollectCommand.class) {
            return CollectCommand.collections.keySet().toArray(new String[0]);
        }
    }

    public static String getCurrent() {
        return CollectCommand.current;
    }

    /** {name, label} of each dimension of the collection; none for an unknown collection. */
    public static String[][] getDimLabelPairs(String cid) {
        CollectCommand.Collection c = CollectCommand.get(cid);
        if (c == null) return new String[0][];
        return pairs(c.dimLabels);
    }

    /** {name, label} of each level of a dimension; none for an unknown collection or dimension. */
    public static String[][] getLevLabelPairs(String cid, String dim) {
        CollectCommand.Collection c = CollectCommand.get(cid);
        if (c == null || dim == null || !c.levels.containsKey(dim)) return new String[0][];
        return pairs(c.levels.get(dim));
    }

    private static String[][] pairs(Map<String, String> map) {
        synchronized (CollectCommand.class) {
            return map.entrySet().stream().map(e -> new String[] { e.getKey(), e.getValue() }).toArray(String[][]::new);
        }
    }

    /** {dialog, label} of the host's dialogs for a collection's labels and styles. */
    public static String[][] getTablesButtonLabels() {
        return new String[][] { { "collect_label", "Labels" }, { "collect_style_header", "Header style" },
                { "collect_style_cell", "Cell style" }, { "collect_title", "Titles and notes" } };
    }

    /** The command that sets the collection's layout; null when it has none. */
    public static String getLayoutCommand(String cid) {
        if (!isExportable(cid)) return null;
        Layout l = getLayout(cid);
        StringBuilder sb = new StringBuilder("collect layout ").append(group(l.row)).append(" ").append(group(l.column));
        if (l.table.length > 0) sb.append(" ").append(group(l.table));
        return sb.toString();
    }

    private static String group(Term[] terms) {
        StringBuilder sb = new StringBuilder("(");
        for (Term t : terms) sb.append(sb.length() > 1 ? " " : "").append(t.getSpec());
        return sb.append(")").toString();
    }

    public static boolean isChanged() {
        return CollectCommand.changed;
    }

    public static void resetChanged() {
        CollectCommand.changed = false;
    }

    public static void resetBreakKey() {
        Fendanex.state().pollBreak();
    }

    /** A copy of the collection's layout (empty for an unknown collection). */
    public static Layout getLayout(String cid) {
        CollectCommand.Collection c = CollectCommand.get(cid);
        if (c == null) return new Layout(new Term[0], new Term[0], new Term[0]);
        synchronized (CollectCommand.class) {
            return CollectCommand.copy(c.layout);
        }
    }

    public static void setLayout(String cid, Layout layout) {
        CollectCommand.Collection c = CollectCommand.get(cid);
        if (c == null) return;
        synchronized (CollectCommand.class) {
            c.layout = CollectCommand.copy(layout);
        }
    }

    /** True when the collection has a layout to export. */
    public static boolean isExportable(String cid) {
        Layout l = getLayout(cid);
        return l.row.length + l.column.length + l.table.length > 0;
    }
}
