package com.fendanex.h2o.expression;

/**
 * Notional operator that indicates a function.
 */
public class Function extends Operator {
  /**
   * Treated as a binary, left-associative operator; the caller supplies the precedence.
   */
  public Function(double precedence) {
    super("<Fn>", 2, Associativity.LEFT, precedence);
  }
}
