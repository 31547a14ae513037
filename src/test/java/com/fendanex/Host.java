package com.fendanex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs commands through the stand-in host's reader, as a command file does, and keeps what it printed. */
public final class Host {

    /** The return code of the last command run. */
    public static int rc;

    public static String run(String... cmds) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            for (String cmd : cmds) {
                System.out.println(". " + cmd);
                rc = Fendanex.run(cmd);
                if (rc != 0) System.out.println("r(" + rc + ");");
            }
        } finally {
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }

    private Host() {
    }
}
