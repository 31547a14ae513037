/*
 * Wraps one H2O job and waits for it to end. The constructor picks the job object out of a reply
 * and records its key, status and exception. poll then fetches the job's state through the cluster
 * connection every POLL_INTERVAL, printing progress in 10% steps, until the status is neither
 * RUNNING nor CREATED. A user break cancels the job.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.SFIToolkit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

// An H2O job: polls /3/Jobs/{key} until the job is done, failed or cancelled
public class StH2OJob {

    /**
     * Milliseconds to sleep between status requests.
     */
    private static final long POLL_INTERVAL = 200;

    private StH2OCluster stcluster;
    private String key = null;
    private String status = null;
    private String exception = null;

    // reply is a job, {job: job} or {jobs: [job]}
    public StH2OJob(StH2OCluster stcluster, JSONObject reply) {
        this.stcluster = stcluster;
        JSONObject job = getJob(reply);
        if (job != null) {
            key = (String) ((JSONObject) job.get("key")).get("name");
            status = (String) job.get("status");
            exception = (String) job.get("exception");
        }
    }

    private static JSONObject getJob(JSONObject reply) {
        if (reply == null) return null;
        if (reply.get("job") != null) return (JSONObject) reply.get("job");
        if (reply.get("jobs") != null) {
            JSONArray jobs = (JSONArray) reply.get("jobs");
            return jobs.isEmpty() ? null : (JSONObject) jobs.get(0);
        }
        // A bare job is recognised by its key field; any other reply gives null, so key stays null
        // and poll returns 198.
        return reply.get("key") != null ? reply : null;
    }

    public String getException() {
        return exception;
    }

    // wait until the job ends; 0 when it is done, 1 on break, 198 otherwise
    public int poll() {
        if (key == null) return 198;
        int shown = 0;
        boolean showprogress = stcluster.isShowprogress();
        while (true) {
            JSONObject job = getJob(stcluster.stconn.doH2ORequest("/3/Jobs/" + key, "GET", null, null));
            if (job == null) return 198;
            status = (String) job.get("status");
            exception = (String) job.get("exception");
            // progress is shown once a job is seen running, in steps of 10%
            if (showprogress && (shown > 0 || "RUNNING".equals(status))) {
                if (shown == 0) StH2OUtil.text("progress:");
                int pct = (int) (((Number) job.get("progress")).doubleValue() * 100);
                // shown is the last percentage printed. With shown 1 and pct 35, it prints 10%,
                // 20% and 30% and stops at shown 30; a later reply at 35% prints nothing more.
                for (shown = Math.max(shown, 1); shown / 10 < pct / 10; shown = (shown / 10 + 1) * 10)
                    StH2OUtil.text(" " + (shown / 10 + 1) * 10 + "%");
            }
            // Any other status ends the wait, and only DONE returns 0.
            if (!"RUNNING".equals(status) && !"CREATED".equals(status)) break;
            if (SFIToolkit.pollnow() != 0) {
                // A nonzero pollnow is a break: the job is cancelled on the cluster before
                // returning 1.
                stcluster.stconn.doH2ORequest("/3/Jobs/" + key + "/cancel", "POST", null, null);
                if (shown > 0) StH2OUtil.newline();
                return 1;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return 1;
            }
        }
        if (shown > 0) StH2OUtil.newline();
        return "DONE".equals(status) ? 0 : 198;
    }
}
