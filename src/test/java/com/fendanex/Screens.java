package com.fendanex;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the screen tests share: reading on the event thread, waiting for it, finding components. */
public final class Screens {

    /**
     * Must not be called on the event thread itself, where invokeAndWait throws.
     */
    public static <T> T onEdt(Supplier<T> s) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> r.set(s.get()));
        return r.get();
    }

    /** Waits up to 10 s for the condition, read on the event thread. */
    public static void waitFor(Supplier<Boolean> condition) throws Exception {
        // 100 tries 100 ms apart, about 10 s; the check after the loop turns a timeout into a
        // failure.
        for (int i = 0; i < 100 && !onEdt(condition); i++) Thread.sleep(100);
        assertTrue(onEdt(condition), "timed out");
    }

    /** The components of that type in {@code c}, at any depth. */
    public static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> into = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) into.add(type.cast(child));
            // A matching container is searched too, so nested matches are included.
            if (child instanceof Container) into.addAll(find((Container) child, type));
        }
        return into;
    }

    private Screens() {
    }
}
