// Stand-in for the host program Fendanex: told when the host's file dialog closes.
package com.fendanex.ui;

public interface StFileChooserListener {
    void filesSelected();
}
