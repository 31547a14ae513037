/*
 * Runs one external command per entry of task.exe in parallel on a fixed thread pool, reporting
 * start and finish through SFIToolkit. doTasks builds a CallableTask for each entry and submits
 * them all from a helper thread, which then waits on each Future in order and kills every task
 * after any failure. Meanwhile the calling thread polls SFIToolkit.pollnow every 10 ms and returns
 * a nonzero poll code at once. The killed flag and the process handle are volatile because kill
 * runs on a different thread from call.
 */
package com.fendanex.plugins.process;

import com.fendanex.sfi.SFIToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class CallableTask implements Callable<Integer> {
    protected String executableTask;
    protected String label;
    protected boolean silent = false;
    protected String starting;
    protected String finished;
    protected volatile Process p = null;
    private volatile boolean killed = false;
    public CallableTask(JobInfo job) {
        executableTask = job.exe;
        label = job.label;
        silent = job.silent;
        starting = job.startPrefix;
        finished = job.donePrefix;
    }

    @Override public Integer call() throws InterruptedException, IOException {
        // If kill already ran before this task started, no process is launched.
        if (killed) return 0;
        p = Runtime.getRuntime().exec(executableTask);
        if (!silent) SFIToolkit.displayln(starting+label);
        // Both pipes are read on daemon threads so the child cannot stall on a full buffer; the
        // readers are never joined.
        drain(p.getInputStream());
        drain(p.getErrorStream());
        p.waitFor();
        if (!silent && !killed) SFIToolkit.displayln(finished+label);
        return 0;
    }
    private static void drain(InputStream in) {
        Thread t = new Thread(() -> {
            try { while (in.read() != -1) { } } catch (IOException e) { }
        });
        t.setDaemon(true);
        t.start();
    }
    public void kill() {
        killed=true;
        // p is still null if kill runs before exec, so then only the flag stops the task.
        if (p != null && p.isAlive()) p.destroy();
    }
    public static int doTasks(TaskInfo task) {
        AtomicReference<Integer> result = new AtomicReference<Integer>(0);
        ExecutorService executor = Executors.newFixedThreadPool(task.procs);
        List<CallableTask> callList = new ArrayList<CallableTask>();

    Thread t1 = new Thread(()-> {
        //submitting task to be executed by executor-service
        List<Future<Integer>> list1= new ArrayList<>();
        for ( int i = 0;i<task.exe.length;i++) {
            // For example, exeName "prog" and exe[i] "a.txt" give the command "prog a.txt" and the
            // label "a.txt" unless labels supplies one.
            String call = task.exeName+" "+task.exe[i];
            String label = task.exe[i];
            if (task.labels != null && task.labels.length > i) label = task.labels[i];
            JobInfo job = new JobInfo(task);
            job.exe = call;
            job.label = label;
            Callable<Integer> callable = new CallableTask(job);
            Future<Integer> future = executor.submit(callable);
            list1.add(future);
            callList.add((CallableTask)callable);
        }
        for (Future<Integer> fut : list1) {
            //calling the get method of each Future object
            try {
                String s = (new Date()) + "::" + fut.get();
                if (SFIToolkit.errorDebug("")) SFIToolkit.displayln(s);
            } catch (ExecutionException | InterruptedException | CancellationException e1) {
                // The zero check makes the launch error print once and set 5101 only for the first
                // failing task.
                if (e1.getCause() instanceof IOException && result.get() == 0) {
                    if (task.exeName.isEmpty()) SFIToolkit.errorln("Cannot run program; a binary was not specified");
                    else SFIToolkit.errorln("Cannot run program \""+task.exeName+"\"");
                    SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e1.getCause()));
                    result.set(5101);
                }
                for (CallableTask call : callList) {
                    call.kill();
                }
            }
        }
    });
    t1.start();
    while (t1.isAlive()) {
        try {
            Thread.sleep(10);
            int rc = SFIToolkit.pollnow();if (rc == 0) continue;
            // The queued entries came from submit and are Future instances, so each is cancelled
            // before the poll code is returned.
            for (Runnable r : executor.shutdownNow()) ((Future<?>) r).cancel(true);
            return rc;
        }catch(InterruptedException e) {
        }
    }
        // Reached only after the helper thread ends, so the result is 0 unless a launch failed.
        executor.shutdown();
        return (result.get());
    }
}
