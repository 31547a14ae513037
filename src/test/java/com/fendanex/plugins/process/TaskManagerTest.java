/*
 * Runs the process plug-in's TaskManager through Host.run, which prints and runs each host command
 * in turn, captures the printed text and leaves the last return code in Host.rc. Each test first
 * sets TM_ locals and then makes a javacall to repeatTask or shell. It then checks the files the
 * shell scripts wrote, the printed text and the return code.
 */
package com.fendanex.plugins.process;

import com.fendanex.Host;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import static com.fendanex.Screens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskManagerTest {

    @TempDir
    Path tmp;

    @Test
    void repeatTaskRunsEachTaskAsAProcess() throws Exception {
        Path one = tmp.resolve("one.sh"), two = tmp.resolve("two.sh");
        Files.writeString(one, "echo 1 > " + tmp.resolve("one.out"));
        Files.writeString(two, "echo 2 > " + tmp.resolve("two.out"));
        // With TM_USE_LABELS set, the args run as script and label pairs, so "first" names one.sh
        // and "second" names two.sh; the start and done prefixes are what make "start first" and
        // "done second" appear.
        String out = Host.run("local TM_BIN sh", "local TM_PROC 2", "local TM_USE_LABELS 1", "local TM_SILENT",
                "local TM_STARTPREFIX \"start \"", "local TM_DONEPREFIX \"done \"",
                "javacall com.fendanex.plugins.process.TaskManager repeatTask, args(" + one + " first " + two + " second)");
        assertEquals(0, Host.rc);
        assertEquals("1", Files.readString(tmp.resolve("one.out")).trim());
        assertEquals("2", Files.readString(tmp.resolve("two.out")).trim());
        assertTrue(out.contains("start first") && out.contains("done second"), out);
        // with one process at a time, no task starts before the one before it ends
        Path slow = tmp.resolve("slow.sh");
        // mkdir fails when the lock directory already exists, so only a task that starts while
        // another still holds the lock writes "bad". The 0.3 second sleep keeps the lock held long
        // enough for such an overlap to show.
        Files.writeString(slow, "mkdir " + tmp.resolve("lock") + " || echo overlap > " + tmp.resolve("bad") + "; sleep 0.3; rmdir " + tmp.resolve("lock"));
        Host.run("local TM_PROC 1", "javacall com.fendanex.plugins.process.TaskManager repeatTask, args(" + slow + " 1 " + slow + " 2)");
        assertEquals(0, Host.rc);
        assertFalse(Files.exists(tmp.resolve("bad")));
        // a task that prints more than a pipe holds still ends
        Path loud = tmp.resolve("loud.sh");
        // The 20 second timeout bounds the child process itself. The 10 second preemptive limit
        // below turns a hang in repeatTask into a test failure rather than a stuck build.
        Files.writeString(loud, "timeout 20 head -c 200000 /dev/zero");
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> Host.run("javacall com.fendanex.plugins.process.TaskManager repeatTask, args(" + loud + " loud)"));
        assertEquals(0, Host.rc);
    }

    @Test
    void repeatTaskWithoutARunnableBinary() {
        // TM_USE_LABELS is set empty here, so the single argument x is taken as a script path with
        // no label.
        String out = Host.run("local TM_USE_LABELS", "local TM_BIN " + tmp.resolve("no-such-program"),
                "javacall com.fendanex.plugins.process.TaskManager repeatTask, args(x)");
        // 5101 is the return code the test expects when the process cannot start, and the printed
        // text must carry the "Cannot run program" message.
        assertEquals(5101, Host.rc);
        assertTrue(out.contains("Cannot run program"), out);
    }

    @Test
    void breakStopsTheTasksThatWait() throws Exception {
        Path slow = tmp.resolve("slow.sh");
        Files.writeString(slow, "sleep 2; echo ran >> " + tmp.resolve("ran"));
        // The daemon timer fires at 500 ms. The first task is then still in its 2 second sleep,
        // and with TM_PROC 1 the second task is still waiting.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                Host.pressBreak();
            }
        }, 500);
        Host.run("local TM_BIN sh", "local TM_PROC 1", "javacall com.fendanex.plugins.process.TaskManager repeatTask, args(" + slow + " " + slow + ")");
        // A break ends the command with return code 1.
        assertEquals(1, Host.rc);
        // nothing is left waiting for the task that never started
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(CallableTask.class.getName())));
        // Neither script reached its echo, which it would only do after its 2 second sleep.
        assertFalse(Files.exists(tmp.resolve("ran")));
    }

    @Test
    void shellRunsTheCommandLine() throws Exception {
        // The quoted argument reaches shell as one whole command line.
        Host.run("javacall com.fendanex.plugins.process.TaskManager shell, args(\"touch " + tmp.resolve("made") + "\")");
        assertEquals(0, Host.rc);
        assertTrue(Files.exists(tmp.resolve("made")));
    }
}
