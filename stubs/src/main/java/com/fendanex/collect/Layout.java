// Stand-in for the host program Fendanex: a collection's layout, its row, column and table terms.
package com.fendanex.collect;

public class Layout {

    public Term[] row;
    public Term[] column;
    public Term[] table;

    public Layout(Term[] row, Term[] column, Term[] table) {
        this.row = row;
        this.column = column;
        this.table = table;
    }
}
