// Stand-in for the host program Fendanex: a window told when the host's colour theme changes.
package com.fendanex;

public interface StThemeChangeListener {
    void onThemeChange();
}
