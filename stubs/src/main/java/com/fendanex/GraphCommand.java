// Stand-in for the host program Fendanex: its graphs in memory and its graph renderer, plainly.
// `graph use FILE.svg [, name(NAME)]` makes an SVG file the current graph (named Graph unless name() is
// given); `translate @Graph "FILE.svg", translator(Graph2svg) [replace] [name(NAME)] ...` writes the
// current or the named graph to FILE.svg as it was read (width(), height() and the fontface options
// are the renderer's: the stand-in takes them and leaves the drawing as it is).
package com.fendanex;

import com.fendanex.sfi.SFIToolkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphCommand {

    private static final Map<String, byte[]> graphs = new ConcurrentHashMap<>();
    private static volatile String current;

    /** The reader's `graph use FILE.svg [, name(NAME)]`. */
    public static int graph(String rest) {
        String[] parts = Fendanex.splitOptions(rest);
        Map<String, String> options = Fendanex.options(parts[1]);
        List<String> w = Fendanex.words(parts[0]);
        if (w.isEmpty() || !w.get(0).equals("use")) {
            SFIToolkit.errorln("unrecognized command:  graph " + (w.isEmpty() ? "" : w.get(0)));
            return 199;
        }
        if (w.size() != 2) {
            SFIToolkit.errorln("invalid syntax");
            return 198;
        }
        File f = SFIToolkit.resolvePath(w.get(1));
        if (!f.isFile()) {
            SFIToolkit.errorln("file " + w.get(1) + " not found");
            return 601;
        }
        String name = options.get("name");
        if (name == null) name = "Graph";
        try {
            graphs.put(name, Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            SFIToolkit.errorln("file " + w.get(1) + " could not be opened");
            return 603;
        }
        current = name;
        return 0;
    }

    /** The reader's `translate @Graph "FILE.svg", translator(Graph2svg) [replace] [name(NAME)] ...`. */
    public static int translate(String rest) {
        String[] parts = Fendanex.splitOptions(rest);
        Map<String, String> options = Fendanex.options(parts[1]);
        List<String> w = Fendanex.words(parts[0]);
        if (w.size() != 2 || !w.get(0).equals("@Graph")) {
            SFIToolkit.errorln("translate: only @Graph with translator(Graph2svg) is known to the stand-in");
            return 199;
        }
        String translator = options.get("translator");
        // Without translator() this stops here with 111, whereas the host chooses the translator
        // from the file suffixes.
        if (!"Graph2svg".equals(translator)) {
            SFIToolkit.errorln("translator " + translator + " not found");
            return 111;
        }
        String name = options.get("name");
        if (name == null) name = current == null ? "Graph" : current;
        byte[] svg = graphs.get(name);
        if (svg == null) {
            SFIToolkit.errorln("graph " + name + " not found");
            return 111;
        }
        File dst = SFIToolkit.resolvePath(w.get(1));
        if (dst.exists() && !options.containsKey("replace")) {
            SFIToolkit.errorln("file " + w.get(1) + " already exists");
            return 602;
        }
        try {
            Files.write(dst.toPath(), svg);
        } catch (IOException e) {
            SFIToolkit.errorln("file " + w.get(1) + " could not be opened");
            return 603;
        }
        SFIToolkit.displayln("(file " + w.get(1) + " written in SVG format)");
        return 0;
    }

}
