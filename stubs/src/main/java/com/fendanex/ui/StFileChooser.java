// Stand-in for the host program Fendanex: its file dialog, here a Swing JFileChooser opened in the
// host's working directory. The listener is told when the dialog closes; hasFiles() says whether a
// file was chosen.
package com.fendanex.ui;

import com.fendanex.Fendanex;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class StFileChooser {

    private final Frame owner;
    private final List<FileFilter> filters = new ArrayList<>();
    private StFileChooserListener listener;
    private File selected;

    public StFileChooser(Frame owner) {
        this.owner = owner;
    }

    /** Adds a file type: a description and patterns such as "*.csv;*.txt" ("*.*" takes every file). */
    public void addFilter(String description, String patterns) {
        StringBuilder re = new StringBuilder();
        for (String p : patterns.split(";")) {
            p = p.trim();
            if (p.isEmpty()) continue;
            if (re.length() > 0) re.append('|');
            re.append(p.equals("*.*") ? ".*" : Pattern.quote(p).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        }
        Pattern pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
        filters.add(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory() || pattern.matcher(f.getName()).matches();
            }

            public String getDescription() {
                return description;
            }
        });
    }

    public void setListener(StFileChooserListener listener) {
        this.listener = listener;
    }

    public void showOpenDialog() {
        JFileChooser fc = new JFileChooser(Fendanex.state().workingDir);
        if (!filters.isEmpty()) {
            fc.setAcceptAllFileFilterUsed(false);
            for (FileFilter f : filters) fc.addChoosableFileFilter(f);
            fc.setFileFilter(filters.get(0));
        }
        selected = fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
        if (listener != null) listener.filesSelected();
    }

    public boolean hasFiles() {
        return selected != null;
    }

    public File getSelectedFile() {
        return selected;
    }
}
