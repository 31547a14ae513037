/*
 * Checks the expression parser in two ways: the postfix token list from parsePostfix, printed by
 * toString, and the Rapids text that Evaluator.evaluate builds from that list for frame F over
 * four typed columns. The parser tests cover operator order, token types and argument counts. The
 * evaluator tests cover operator renaming, argument rewriting and folding of constants into a
 * single number. For malformed input the tests require only some RuntimeException, not a
 * particular message.
 */
package com.fendanex.h2o.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

/** The parser's rules, seen in its postfix output and in the Rapids that Evaluator makes of it. */
class ExpressionParserTest {

    /**
     * COLS and TYPES are parallel arrays: x is real, y int, s string and d time. A column named in
     * an expression becomes (cols F 'name').
     */
    private static final String[] COLS = {"x", "y", "s", "d"};
    private static final String[] TYPES = {"real", "int", "string", "time"};

    private static String postfix(String e) {
        return new ExpressionParser().parsePostfix(e).toString();
    }

    private static String rapids(String e) {
        return Evaluator.evaluate(new ExpressionParser().parsePostfix(e), "F", null, null, COLS, TYPES, null);
    }

    @Test
    void precedenceAndAssociativity() {
        // The higher-precedence * is emitted before +, whichever side of the + it is on.
        assertEquals("[x, 2, *, y, +]", postfix("x*2 + y"));
        assertEquals("[x, y, 2, *, +]", postfix("x + y*2"));
        // Equal precedence groups from the left, so (x-y) is emitted before 1 is pushed.
        assertEquals("[x, y, -, 1, -]", postfix("x - y - 1"));
        assertEquals("[x, y, /, 2, /]", postfix("x / y / 2"));
        assertEquals("[x, 1, >, y, 2, ==, &, s, |]", postfix("x > 1 & y == 2 | s"));
        // A parenthesised group leaves a count marker "(1)" after its content, the same form as a
        // function's argument count.
        assertEquals("[x, 1, +, (1), 2, *]", postfix("(x + 1) * 2"));
        // the host evaluates ^ from the left
        assertEquals("[2, 3, ^, 2, ^]", postfix("2^3^2"));
        assertEquals("(+ (* (cols F 'x') 2) (cols F 'y'))", squeeze(rapids("x*2 + y")));
        // Grouping from the left gives (2^3)^2 = 8^2 = 64, where grouping from the right would
        // give 2^9 = 512. An all-constant expression comes back as a number, not as Rapids text.
        assertEquals("64.0", rapids("2^3^2"));
        assertEquals("7.0", rapids("1 + 2*3"));
    }

    @Test
    void prefixOperators() {
        // negation binds below ^ and above *
        assertEquals("[2, 2, ^, -]", postfix("-2^2"));
        assertEquals("-4.0", rapids("-2^2"));
        // A - right after ^ is a prefix negation of the exponent, so 2 is negated before ^
        // applies.
        assertEquals("[2, 2, -, ^]", postfix("2^-2"));
        assertEquals("[x, -, 2, *]", postfix("-x*2"));
        assertEquals("[x, y, -, -]", postfix("x - -y"));
        // The same - character yields NEG in prefix position and SUB in infix position, checked by
        // identity against the Operators constants.
        assertSame(Operators.NEG, new ExpressionParser().parsePostfix("-x").getLast());
        assertSame(Operators.SUB, new ExpressionParser().parsePostfix("x-1").getLast());
        assertSame(Operators.NOT_EQUAL, new ExpressionParser().parsePostfix("x!=1").getLast());
        assertSame(Operators.NOT_COMPLEMENT_EQUAL, new ExpressionParser().parsePostfix("x~=1").getLast());
        assertEquals("[x, !, 1, ==]", postfix("!x == 1"));
        // ~= is not a Rapids operator: it goes as !=
        assertEquals("(!= (cols F 'x') 1)", squeeze(rapids("x ~= 1")));
        // Negating a column is written as multiplication by -1.
        assertEquals("(* -1 (cols F 'x'))", squeeze(rapids("-x")));
        assertEquals("(not (> (cols F 'x') 1))", squeeze(rapids("~(x > 1)")));
    }

    @Test
    void groupsAndFunctions() {
        // A call emits its name, then its arguments, then the argument count in parentheses, then
        // <Fn>. A nested call carries its own count.
        assertEquals("[f, a, b, (2), <Fn>]", postfix("f(a, b)"));
        assertEquals("[f, g, x, (1), <Fn>, 2, (2), <Fn>]", postfix("f(g(x), 2)"));
        assertEquals("[f, x, (1), <Fn>, -]", postfix("-f(x)"));
        assertEquals("[f, x, (1), <Fn>, 2, ^]", postfix("f(x)^2"));
        assertEquals("[f, (0), <Fn>]", postfix("f()"));
        assertEquals("(+ (* (cols F 'x') 2) (log (cols F 'y')))", squeeze(rapids("x*2 + log(y)")));
        // The arguments 2 and 3 come out as 1 and 4: start 2 - 1 = 1, and 1 + length 3 = 4.
        assertEquals("(substring (cols F 's') 1 4)", squeeze(rapids("substring(s, 2, 3)")));
        assertEquals("(round (cols F 'x') 2.0)", squeeze(rapids("round(x, 2)")));
        // A one-argument date function keeps a space before its closing parenthesis.
        assertEquals("(year (cols F 'd') )", squeeze(rapids("year(d)")));
        assertEquals("2.0", rapids("sqrt(4)"));
    }

    @Test
    void literals() {
        // String literals are stored without quotes, and "" stays an empty string at index 2.
        LinkedList<Object> out = new ExpressionParser().parsePostfix("s == \"a b\" + \"\"");
        assertEquals("a b", out.get(1));
        assertEquals("", out.get(2));
        assertEquals("(== (cols F 's') 'a b')", squeeze(rapids("s == \"a b\"")));
        assertEquals("'abab'", rapids("\"ab\" * 2"));
        // 1e3 and 5. become Doubles printed as 1000.0 and 5.0, while 12 stays an Integer.
        assertEquals("[1000.0, 0.5, +, 5.0, +, 12, +]", postfix("1e3 + .5 + 5. + 12"));
        assertTrue(new ExpressionParser().parsePostfix("12").getFirst() instanceof Integer);
        // . and .a-.z are missing values; .5 is a number
        out = new ExpressionParser().parsePostfix(". + .z");
        assertTrue(out.get(0) instanceof StMissing && out.get(1) instanceof StMissing);
        assertTrue(((StMissing) out.get(1)).getValue() > ((StMissing) out.get(0)).getValue());
        assertEquals("(!= (cols F 'x') NaN)", squeeze(rapids("x != .")));
        // Following the ordering asserted above, .a > . folds to the constant 1.
        assertEquals("1", rapids(".a > .").toString());
    }

    @Test
    void errors() {
        String[] bad = {"", "   ", "x +", "* x", "x y", "2 3", "(x", "x)", "f(,x)", "f(x,)", "()",
                "2(3)", "(x)(y)", "x = 3", "\"abc", ".ab", "1e", "x ! y", "a, b", "x $ y"};
        for (String e : bad) {
            // The expression is passed as the failure message, so a failing case names itself.
            assertThrows(RuntimeException.class, () -> new ExpressionParser().parsePostfix(e), e);
        }
    }

    private static String squeeze(String s) {
        // Collapses runs of whitespace and drops a space after "(", so the expectations do not
        // depend on how Evaluator lays out its text.
        return s == null ? null : s.replaceAll("\\s+", " ").replace("( ", "(").trim();
    }
}
