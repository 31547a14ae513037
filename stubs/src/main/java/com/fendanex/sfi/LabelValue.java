// Stand-in for the host program Fendanex: the value of a value label, ordered by value.
package com.fendanex.sfi;

public class LabelValue implements Comparable<LabelValue> {

    private final int value;

    public LabelValue(int value) {
        this.value = value;
    }

    @Override
    public int compareTo(LabelValue o) {
        return Integer.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LabelValue && ((LabelValue) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
