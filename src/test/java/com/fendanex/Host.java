package com.fendanex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/** Runs commands through the stand-in host's reader, as a command file does, and keeps what it printed. */
public final class Host {

    /** The return code of the last command run. */
    public static int rc;

    /** Steps of a test, given what the host has printed so far. */
    public interface Steps {
        void run(Supplier<String> printed) throws Exception;
    }

    /** What the host printed while the steps ran (commands, and what screens hand on); printed again after. */
    public static String printed(Steps steps) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            steps.run(() -> buf.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }

    public static String run(String... cmds) {
        try {
            return printed(printed -> {
                for (String cmd : cmds) {
                    System.out.println(". " + cmd);
                    rc = Fendanex.run(cmd);
                    if (rc != 0) System.out.println("r(" + rc + ");");
                }
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The break key, as the host's Ctrl-C handler sets it. */
    public static void pressBreak() {
        Fendanex.state().breakPressed = true;
    }

    private Host() {
    }
}
