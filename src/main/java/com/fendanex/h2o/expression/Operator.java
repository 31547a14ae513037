package com.fendanex.h2o.expression;

/**
 * A mathematical operator is a special symbol or "verb" which behaves like a
 * function with one (unary) or two (binary) arguments. A unary operator is
 * prefix when it is right associative, postfix when it is left associative.
 */
public class Operator extends Token {

  /**
   * NONE is used by groups, which are therefore never prefix or postfix.
   */
  public enum Associativity {
    LEFT, RIGHT, NONE
  }

  private final int arity;
  private final Associativity associativity;
  private final double precedence;

  public Operator(String symbol, int arity, Associativity associativity,
      double precedence) {
    super(symbol);
    this.arity = arity;
    this.associativity = associativity;
    this.precedence = precedence;
  }

  public int getArity() {
    return arity;
  }

  public Associativity getAssociativity() {
    return associativity;
  }

  public boolean isLeftAssociative() {
    return getAssociativity() == Associativity.LEFT;
  }

  public boolean isRightAssociative() {
    return getAssociativity() == Associativity.RIGHT;
  }

  /**
   * A unary operator with NONE associativity is neither prefix nor postfix.
   */
  public boolean isPrefix() {
    return getArity() == 1 && isRightAssociative();
  }

  public boolean isPostfix() {
    return getArity() == 1 && isLeftAssociative();
  }

  /**
   * Arity alone decides this, so a Group holding exactly two arguments also reports itself infix.
   */
  public boolean isInfix() {
    return getArity() == 2;
  }

  public double getPrecedence() {
    return precedence;
  }

  /**
   * Gets an instance of the operator for use in a postfix list. Operators
   * hold no state, so the constant itself is returned.
   */
  public Operator instance() {
    // Because this returns the shared constant, every use of a plain operator is the same object.
    return this;
  }
}
