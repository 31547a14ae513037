package com.fendanex.h2o.expression;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * A parser for the host's expressions, such as {@code x*2 + log(y)} or
 * {@code a == "b" & c > .}, using Dijkstra's shunting-yard algorithm.
 * <p>
 * The postfix output holds {@link Number}s, {@link String}s (the literal
 * without its quotes), {@link StMissing} values ({@code .} and {@code .a} to
 * {@code .z}), {@link Variable}s, {@link Operator}s from {@link Operators},
 * {@link Group}s and {@link Function}s. A name followed by an open
 * parenthesis is a function call: {@code f(a,b)} becomes
 * {@code f a b (2) <Fn>}.
 * </p>
 */
public class ExpressionParser {

  private final List<Operator> operators;

  public ExpressionParser() {
    // Copied, so sorting leaves the standard list's order untouched.
    operators = new ArrayList<>(Operators.standardList());
    // longest symbols first, so that "!=" is tried before "!"
    operators.sort((o1, o2) -> o2.getToken().length() - o1.getToken().length());
  }

  /**
   * Parses the given expression to a flat list of tokens in postfix order.
   *
   * @param expression The expression to parse.
   * @return The list of tokens in postfix order.
   * @throws IllegalArgumentException if the syntax of the expression is
   *           incorrect.
   */
  public LinkedList<Object> parsePostfix(String expression) {
    return new ParseOperation(expression).parsePostfix();
  }

  /** A stateful parsing operation on one expression. */
  private class ParseOperation {

    private final String expression;
    private final Position pos = new Position();
    private final Deque<Object> stack = new ArrayDeque<>();
    private final LinkedList<Object> outputQueue = new LinkedList<>();

    /** True when the next token is expected to be an infix operator. */
    private boolean infix;

    /** The token handled last. */
    private Object lastToken;

    ParseOperation(String expression) {
      this.expression = expression == null ? "" : expression;
    }

    LinkedList<Object> parsePostfix() {
      while (true) {
        parseWhitespace();
        if (pos.get() >= expression.length()) break;

        // If next token is a literal or a variable, add it to the output.
        Object operand = parseLiteral();
        if (operand == null) operand = parseVariable();
        if (operand != null) {
          // Two operands in a row, as in a b, have no operator between them.
          if (infix) pos.die("Missing operator");
          outputQueue.add(operand);
          lastToken = operand;
          infix = true;
          continue;
        }

        // If next token is an operator or a group opening, handle it.
        final Operator op = parseOperator();
        if (op != null) {
          handleOperator(op);
          continue;
        }

        // If next token is a comma, the current group gets one more argument.
        if (parseComma()) {
          handleComma();
          continue;
        }

        // If next token closes a group, pop to the matching group.
        final Group group = parseGroupTerminator();
        if (group != null) {
          handleGroupTerminator(group);
          continue;
        }

        pos.die("Invalid character");
      }

      // A null, empty or all-whitespace expression produced no token.
      if (lastToken == null) pos.die("Empty expression");
      // The expression ends after an operator, comma or opening group.
      if (!infix) pos.die("Missing operand");

      // No more tokens: pop the remaining operators to the output.
      while (!stack.isEmpty()) {
        final Object token = stack.pop();
        // A group still on the stack was never closed.
        if (Tokens.isGroup(token)) pos.die("Mismatched groups");
        outputQueue.add(token);
      }
      return outputQueue;
    }

    // -- Parsing methods --

    private void parseWhitespace() {
      while (Character.isWhitespace(pos.ch(expression))) pos.inc();
    }

    /** A number, a string or a missing value; null if none is next. */
    private Object parseLiteral() {
      final char c = pos.ch(expression);
      if (c == '"') return parseString();
      // A dot before a digit starts a number such as .5; otherwise it is a missing value.
      if (c == '.' && !Character.isDigit(pos.ch(expression, 1))) {
        return parseMissing();
      }
      if (Character.isDigit(c) || c == '.') return parseNumber();
      return null;
    }

    private String parseString() {
      final int start = pos.get() + 1;
      final int end = expression.indexOf('"', start);
      if (end < 0) pos.die("Unclosed string literal");
      pos.set(end + 1);
      // There is no escape sequence: the first quote after the opening one ends the string.
      return expression.substring(start, end);
    }

    /** {@code .} is system missing, {@code .a} to {@code .z} extended missing. */
    private StMissing parseMissing() {
      final char c = pos.ch(expression, 1);
      // .a to .z map to 1 to 26. A following letter, digit or underscore, as in .ab, is rejected.
      if (c >= 'a' && c <= 'z' && !isIdentifierPart(pos.ch(expression, 2))) {
        pos.inc(2);
        return new StMissing(c - 'a' + 1);
      }
      if (isIdentifierPart(c)) pos.die("Invalid missing value");
      pos.inc();
      return new StMissing(0);
    }

    private Number parseNumber() {
      final int start = pos.get();
      int i = start;
      boolean decimal = false;
      while (Character.isDigit(charAt(i))) i++;
      if (charAt(i) == '.') {
        decimal = true;
        i++;
        while (Character.isDigit(charAt(i))) i++;
      }
      // Any e right after the digits must start an exponent, so 2e+ and 2else fail. 1e3 becomes
      // the double 1000.0.
      if (charAt(i) == 'e' || charAt(i) == 'E') {
        int j = i + 1;
        if (charAt(j) == '+' || charAt(j) == '-') j++;
        if (!Character.isDigit(charAt(j))) {
          pos.set(j);
          pos.die("Invalid exponent");
        }
        while (Character.isDigit(charAt(j))) j++;
        decimal = true;
        i = j;
      }
      final String number = expression.substring(start, i);
      pos.set(i);
      // Whole numbers take the smallest type: 12 is an Integer, 3000000000 a Long.
      if (!decimal) {
        try {
          return Integer.parseInt(number);
        }
        catch (NumberFormatException e) {
          try {
            return Long.parseLong(number);
          }
          catch (NumberFormatException e2) {
            // too large for a long: fall through to a double
          }
        }
      }
      return Double.parseDouble(number);
    }

    private Variable parseVariable() {
      final char c = pos.ch(expression);
      if (!Character.isLetter(c) && c != '_') return null;
      final int start = pos.get();
      while (isIdentifierPart(pos.ch(expression))) pos.inc();
      return new Variable(expression.substring(start, pos.get()));
    }

    /**
     * The operator whose symbol is next, prefix where an operand is
     * expected and infix elsewhere; null if no symbol is next.
     */
    private Operator parseOperator() {
      boolean found = false;
      for (final Operator op : operators) {
        if (!expression.startsWith(op.getToken(), pos.get())) continue;
        found = true;
        // Groups match in either position; after an operand, handleOperator turns a group into a
        // function call.
        if (Tokens.isGroup(op) || (infix ? op.isInfix() : op.isPrefix())) {
          pos.inc(op.getToken().length());
          return op.instance();
        }
      }
      // A symbol matched but not in the needed role: an infix-only operator where an operand is
      // expected, or a prefix-only one after an operand.
      if (found) pos.die(infix ? "Invalid infix operator" : "Missing operand");
      return null;
    }

    private boolean parseComma() {
      if (!Tokens.isComma(pos.ch(expression))) return false;
      pos.inc();
      return true;
    }

    private Group parseGroupTerminator() {
      for (final Operator op : operators) {
        if (!Tokens.isGroup(op)) continue;
        final Group group = (Group) op;
        if (expression.startsWith(group.getTerminator(), pos.get())) {
          pos.inc(group.getTerminator().length());
          return group;
        }
      }
      return null;
    }

    // -- Handling methods --

    private void handleOperator(final Operator op) {
      if (Tokens.isGroup(op)) {
        if (infix) {
          // a group right after a name is a function call
          if (!Tokens.isVariable(lastToken)) pos.die("Missing operator");
          handleInfix(new Function(Operators.FUNCTION));
        }
      }
      else if (op.isInfix()) {
        handleInfix(op);
        return;
      }
      // prefix operators and groups wait on the stack for their operands
      stack.push(op);
      lastToken = op;
      infix = false;
    }

    private void handleInfix(final Operator op) {
      // pop the operators that bind more tightly than this one
      while (Tokens.isOperator(stack.peek()) && !Tokens.isGroup(stack.peek())) {
        final Operator top = (Operator) stack.peek();
        final double p1 = op.getPrecedence();
        final double p2 = top.getPrecedence();
        // Pop while the stacked operator binds tighter, or equally when the new one is
        // left-associative, so a-b-c becomes a b - c -.
        if (p2 > p1 || (p2 == p1 && op.isLeftAssociative())) {
          outputQueue.add(stack.pop());
        }
        else break;
      }
      stack.push(op);
      lastToken = op;
      infix = false;
    }

    private void handleComma() {
      if (!infix) pos.die("Missing operand");
      final Group group = popToGroup();
      if (group == null) pos.die("Misplaced separator or mismatched groups");
      group.incArity();
      // A non-group marker, so a trailing comma as in f(a,) fails the empty-call check when the
      // group closes.
      lastToken = ',';
      infix = false;
    }

    private void handleGroupTerminator(final Group terminator) {
      if (!infix) {
        // only a function call may have no arguments: f()
        final boolean empty = Tokens.isGroup(lastToken) &&
          ((Group) lastToken).getArity() == 0;
        if (!empty) pos.die("Missing operand");
      }
      final Group group = popToGroup();
      if (group == null || !group.matches(terminator)) {
        pos.die("Mismatched group terminator");
      }
      stack.pop();
      // After an operand, the last argument is complete and is counted: f(a,b) gets arity 1 at the
      // comma and 2 here. For f() the arity stays 0.
      if (infix) group.incArity();
      else if (!(stack.peek() instanceof Function)) pos.die("Empty group");
      outputQueue.add(group);
      lastToken = group;
      infix = true;
    }

    /** Pops operators to the output until a group is on top of the stack. */
    private Group popToGroup() {
      while (!stack.isEmpty() && !Tokens.isGroup(stack.peek())) {
        outputQueue.add(stack.pop());
      }
      // Null when no group is open, because ArrayDeque.peek returns null on an empty stack.
      return (Group) stack.peek();
    }

    // -- Helper methods --

    private char charAt(int i) {
      // Past the end this gives 0, which is no digit, dot or e, so the scanning loops stop there.
      return i < expression.length() ? expression.charAt(i) : 0;
    }

    private boolean isIdentifierPart(char c) {
      return Character.isLetterOrDigit(c) || c == '_';
    }
  }
}
