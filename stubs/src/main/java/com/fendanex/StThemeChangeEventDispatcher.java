// Stand-in for the host program Fendanex: the windows to tell when the host's colour theme changes.
// The stand-in host has a single theme, so the list is kept and never called.
package com.fendanex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StThemeChangeEventDispatcher {

    private static final List<StThemeChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(StThemeChangeListener listener) {
        listeners.add(listener);
    }
}
