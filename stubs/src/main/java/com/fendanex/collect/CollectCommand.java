// Stand-in for the host program Fendanex: its collect tables. It keeps the collections (dimensions with
// their levels and labels, each collection's layout), the current collection and the changed flag, and
// runs the commands that the Tables Builder hands back: `table VARLIST` (fills the collection Table
// from the dataset), `collect set NAME`, `collect layout, clear` and `collect export FILE, builder
// name(NAME) replace as(html|txt)`. The export writes the layout and its levels plainly: the host's
// table renderer is not rebuilt.
package com.fendanex.collect;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Commands enter through table and collect, which print errors through SFIToolkit and return
 * numeric codes, 0 on success. table builds a new Collection from the dataset and puts it under
 * "Table", replacing any earlier one, then makes it current and sets changed; set and clearLayout
 * work on the same shared map and current name. CollectAPI reads this static state, and layouts
 * passed to or from it go through copy, so stored Term and Dim arrays are not shared with callers.
 * render serves both the display after table and export, and gives an empty string for an empty
 * layout, so export then writes an empty file. Changes to the map and render hold the class lock,
 * while current and changed are volatile so they can be read without it.
 */
public class CollectCommand {

    /** A collection: dimension -> label, dimension -> (level -> label), and its layout. */
    static class Collection {
        final Map<String, String> dimLabels = new LinkedHashMap<>();
        final Map<String, Map<String, String>> levels = new LinkedHashMap<>();
        Layout layout = new Layout(new Term[0], new Term[0], new Term[0]);
    }

    static final Map<String, Collection> collections = new LinkedHashMap<>();
    static volatile String current = "default";
    static volatile boolean changed;

    static {
        collections.put("default", new Collection());
    }

    static synchronized Collection get(String name) {
        return collections.get(name);
    }

    static Layout copy(Layout l) {
        return new Layout(copy(l.row), copy(l.column), copy(l.table));
    }

    private static Term[] copy(Term[] terms) {
        Term[] out = new Term[terms.length];
        for (int i = 0; i < terms.length; i++) {
            Dim[] dims = new Dim[terms[i].elements.length];
            for (int j = 0; j < dims.length; j++) {
                Dim d = terms[i].elements[j];
                dims[j] = new Dim(d.name, d.levels.clone());
            }
            out[i] = new Term(dims);
        }
        return out;
    }

    // ---- table VARLIST ----

    /** Fills the collection Table: one dimension per variable, its levels the variable's values. */
    public static int table(String rest) {
        String[] names = rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+");
        if (names.length == 0) {
            SFIToolkit.errorln("varlist required");
            return 100;
        }
        if (names.length > 3) {
            SFIToolkit.errorln("too many variables specified");
            return 103;
        }
        Collection c = new Collection();
        Term[][] layout = { new Term[0], new Term[0], new Term[0] };
        for (int k = 0; k < names.length; k++) {
            int v = Data.getVarIndex(names[k]);
            if (v < 1) {
                SFIToolkit.errorln("variable " + names[k] + " not found");
                return 111;
            }
            String name = Data.getVarName(v);
            Data.Var var = Data.getVars().get(v - 1);
            c.dimLabels.put(name, var.label.isEmpty() ? name : var.label);
            c.levels.put(name, levels(v));
            layout[k] = new Term[] { new Term(new Dim(name)) };
        }
        c.layout = new Layout(layout[0], layout[1], layout[2]);
        synchronized (CollectCommand.class) {
            collections.put("Table", c);
            current = "Table";
            changed = true;
        }
        SFIToolkit.display(render(c, false));
        return 0;
    }

    // The distinct values of a variable, numbers in order, missing values left out
    private static Map<String, String> levels(int v) {
        Map<String, String> out = new LinkedHashMap<>();
        if (Data.isVarTypeString(v)) {
            TreeMap<String, String> sorted = new TreeMap<>();
            for (long i = 1; i <= Data.getObsTotal(); i++) {
                String s = Data.getStr(v, i);
                if (!s.isEmpty()) sorted.put(s, s);
            }
            out.putAll(sorted);
        } else {
            TreeMap<Double, String> sorted = new TreeMap<>();
            for (long i = 1; i <= Data.getObsTotal(); i++) {
                double x = Data.getNum(v, i);
                if (!Missing.isMissing(x)) sorted.put(x, SFIToolkit.formatValue(x, "%12.0g").trim());
            }
            for (String s : sorted.values()) out.put(s, s);
        }
        return out;
    }

    // ---- collect set | layout, clear | export ----

    public static int collect(String rest) {
        Matcher w = Pattern.compile("(\\w*)(.*)").matcher(rest.trim());
        w.matches();
        String args = w.group(2).trim();
        switch (w.group(1)) {
            case "set":
                return set(args);
            case "layout":
                if (args.replace(" ", "").equals(",clear")) return clearLayout();
                break;
            case "export":
                return export(args);
            default:
                break;
        }
        SFIToolkit.errorln("unrecognized command:  collect " + rest.trim());
        return 199;
    }

    private static synchronized int set(String name) {
        if (!collections.containsKey(name)) {
            SFIToolkit.errorln("collection " + name + " not found");
            return 111;
        }
        current = name;
        changed = true;
        return 0;
    }

    private static synchronized int clearLayout() {
        collections.get(current).layout = new Layout(new Term[0], new Term[0], new Term[0]);
        changed = true;
        return 0;
    }

    private static int export(String args) {
        Matcher m = Pattern.compile("(\"[^\"]*\"|\\S+)\\s*(?:,(.*))?").matcher(args);
        if (!m.matches()) {
            SFIToolkit.errorln("invalid syntax");
            return 198;
        }
        String file = m.group(1).replace("\"", "");
        String options = m.group(2) == null ? "" : m.group(2);
        Matcher name = Pattern.compile("\\bname\\(([^)]*)\\)").matcher(options);
        Matcher as = Pattern.compile("\\bas\\(([^)]*)\\)").matcher(options);
        boolean replace = Pattern.compile("\\breplace\\b").matcher(options).find();
        String cid = name.find() ? name.group(1).trim() : current;
        String type = as.find() ? as.group(1).trim() : file.replaceAll(".*\\.", "");
        if (!type.equals("html") && !type.equals("txt")) {
            SFIToolkit.errorln("export type " + type + " not supported");
            return 198;
        }
        Collection c = get(cid);
        if (c == null) {
            SFIToolkit.errorln("collection " + cid + " not found");
            return 111;
        }
        File f = SFIToolkit.resolvePath(file);
        if (f.exists() && !replace) {
            SFIToolkit.errorln("file " + file + " already exists");
            return 602;
        }
        try {
            Files.write(f.toPath(), render(c, type.equals("html")).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            SFIToolkit.errorln("file " + file + " could not be opened");
            return 603;
        }
        SFIToolkit.displayln("(collection " + cid + " exported to file " + file + ")");
        return 0;
    }

    // The layout, one line a term, each dimension with the levels it shows; nothing without a layout
    static synchronized String render(Collection c, boolean html) {
        if (c.layout.row.length + c.layout.column.length + c.layout.table.length == 0) return "";
        String[] names = { "Rows", "Columns", "Tables" };
        Term[][] parts = { c.layout.row, c.layout.column, c.layout.table };
        StringBuilder sb = new StringBuilder(html ? "<html><body><table border=\"1\">\n" : "");
        for (int p = 0; p < 3; p++) {
            List<String> terms = new ArrayList<>();
            for (Term t : parts[p]) {
                Dim[] dims = new Dim[t.elements.length];
                for (int j = 0; j < dims.length; j++) {
                    Dim d = t.elements[j];
                    Map<String, String> all = c.levels.getOrDefault(d.name, Map.of());
                    dims[j] = new Dim(d.name, d.levels.length > 0 ? d.levels : all.keySet().toArray(new String[0]));
                }
                terms.add(new Term(dims).getSpec());
            }
            if (html) {
                sb.append("<tr><th>").append(names[p]).append("</th><td>")
                        .append(String.join("<br>", terms.stream().map(CollectCommand::escape).toArray(String[]::new)))
                        .append("</td></tr>\n");
            } else {
                sb.append(String.format("%-9s%s\n", names[p] + ":", String.join("\n" + " ".repeat(9), terms)));
            }
        }
        return sb.append(html ? "</table></body></html>\n" : "").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
