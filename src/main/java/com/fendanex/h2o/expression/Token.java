package com.fendanex.h2o.expression;

/**
 * A token is a piece of an expression, such as a variable or an operator.
 */
public class Token {

  /**
   * Fixed at construction; toString prints it unchanged.
   */
  private final String token;

  public Token(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }

  @Override
  public String toString() {
    return getToken();
  }
}
