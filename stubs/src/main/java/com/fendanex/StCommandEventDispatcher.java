// Stand-in for the host program Fendanex: calls its listeners after each command that the command
// reader runs, off the event thread (listeners may wait on the event thread).
package com.fendanex;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StCommandEventDispatcher {

    private static final List<StCommandListener> listeners = new CopyOnWriteArrayList<>();

    static {
        Fendanex.addCommandListener(StCommandEventDispatcher::commandDone);
    }

    public static void addListener(StCommandListener listener) {
        listeners.add(listener);
    }

    private static void commandDone() {
        if (listeners.isEmpty()) return;
        if (EventQueue.isDispatchThread()) {
            new Thread(StCommandEventDispatcher::callListeners, "command listeners").start();
        } else {
            callListeners();
        }
    }

    private static void callListeners() {
        for (StCommandListener l : listeners) l.onCommandCall();
    }
}
