package com.fendanex.h2o.expression;

/**
 * A group is a pair of symbols enclosing a comma-separated list of
 * arguments, such as the parentheses of a function call. Its arity is the
 * number of arguments; it prints as e.g. "(2)".
 */
public class Group extends Operator {

  private final String terminator;
  /**
   * Counts arguments as the parser meets them, starting at 0; instance() gives a fresh group whose
   * count starts at 0 again.
   */
  private int arity;

  public Group(String symbol, String terminator, double precedence) {
    super(symbol, 0, Associativity.NONE, precedence);
    this.terminator = terminator;
  }

  public String getTerminator() {
    return terminator;
  }

  @Override
  public int getArity() {
    return arity;
  }

  public void incArity() {
    arity++;
  }

  /**
   * Two groups match when they close with the same symbol; the opening symbol is not compared.
   */
  public boolean matches(Group g) {
    return getTerminator().equals(g.getTerminator());
  }

  /** Groups count their arguments, so each use needs its own instance. */
  @Override
  public Group instance() {
    return new Group(getToken(), getTerminator(), getPrecedence());
  }

  @Override
  public String toString() {
    return getToken() + arity + getTerminator();
  }
}
