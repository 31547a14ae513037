// Stand-in for the host program Fendanex: a dimension of a collect term, with the levels chosen
// (none chosen means all its levels).
package com.fendanex.collect;

public class Dim {

    public String name;
    public String[] levels;

    public Dim(String name) {
        this(name, new String[0]);
    }

    public Dim(String name, String[] levels) {
        this.name = name;
        this.levels = levels;
    }
}
