/*
 * Holds the status of one node in an H2O cluster, which StH2OCluster keeps in its node map and
 * prints as a block under "Node details" when detail output is requested. Every field is read and
 * written through a plain getter and setter; only displayNodeInfo has logic.
 */
package com.fendanex.h2o.server;

import com.fendanex.h2o.StH2OUtil;

public class StH2ONode {

    public String getIpport() {
        return ipport;
    }

    public void setIpport(String ipport) {
        this.ipport = ipport;
    }

    public boolean isHealthy() {
        return healthy;
    }

    public void setHealthy(boolean healthy) {
        this.healthy = healthy;
    }

    public int getNumcores() {
        return numcores;
    }

    public void setNumcores(int numcores) {
        this.numcores = numcores;
    }

    public int getAllowcores() {
        return allowcores;
    }

    public void setAllowcores(int allowcores) {
        this.allowcores = allowcores;
    }

    public long getFreemem() {
        return freemem;
    }

    public void setFreemem(long freemem) {
        this.freemem = freemem;
    }

    public long getFreedisk() {
        return freedisk;
    }

    public void setFreedisk(long freedisk) {
        this.freedisk = freedisk;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * Prints one labelled line per field between two rules; free memory and free disk are stored
     * as raw counts and formatted by StH2OUtil.getMemSize, and health prints as "yes" or "no".
     */
    public void displayNodeInfo() {
        StH2OUtil.lineln(78, 1);
        StH2OUtil.text("IP:                        ");
        StH2OUtil.textln(ipport, true);
        StH2OUtil.text("Healthy:                   ");
        StH2OUtil.textln(healthy ? "yes" : "no", true);
        StH2OUtil.text("Total cores:               ");
        StH2OUtil.textln(numcores + "", true);
        StH2OUtil.text("Allowed cores:             ");
        StH2OUtil.textln(allowcores + "", true);
        StH2OUtil.text("Free memory:               ");
        StH2OUtil.textln(StH2OUtil.getMemSize(freemem), true);
        StH2OUtil.text("Free disk:                 ");
        StH2OUtil.textln(StH2OUtil.getMemSize(freedisk), true);
        StH2OUtil.text("Pid:                       ");
        StH2OUtil.textln(pid + "", true);
        StH2OUtil.lineln(78, 1);

    }

    private String  ipport;
    private boolean healthy;
    private int     numcores;
    private int     allowcores;
    private long    freemem;
    private long    freedisk;
    private int     pid;

}
