// Stand-in for the host program Fendanex: a term of a collect layout, its dimensions interacted.
package com.fendanex.collect;

import java.util.StringJoiner;

public class Term {

    public Dim[] elements;

    public Term(Dim... elements) {
        this.elements = elements;
    }

    /** The term as the layout command writes it: dims joined by #, each with its levels in brackets. */
    public String getSpec() {
        StringJoiner spec = new StringJoiner("#");
        for (Dim d : elements) {
            spec.add(d.levels.length == 0 ? d.name : d.name + "[" + String.join(" ", d.levels) + "]");
        }
        return spec.toString();
    }
}
