// Stand-in for the host program Fendanex: a cursor on one strL cell of the dataset.
package com.fendanex.sfi;

public class StrLConnector {

    final int var;
    final long obs;
    boolean binary;
    long position;
    long size = -1;

    public StrLConnector(int var, long obs) {
        this.var = var;
        this.obs = obs;
        this.binary = Data.cell(var, obs) instanceof byte[];
    }

    byte[] cellBytes() {
        return Data.cellBytes(Data.cell(var, obs));
    }

    public long getSize() {
        return cellBytes().length;
    }

    public boolean isBinary() {
        return binary;
    }

    public void close() {
        position = 0;
    }
}
