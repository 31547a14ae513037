/*
 * A Token subclass with no added state, set apart only by its type, which Tokens.isVariable
 * checks.
 */
package com.fendanex.h2o.expression;

public class Variable extends Token {
  public Variable(String token) {
    super(token);
  }
}
