/*
 * Static type tests that classify parsed expression tokens by their runtime class, plus checks for
 * one specific Character token, such as a comma, and for a Group that matches another group.
 */
package com.fendanex.h2o.expression;

public final class Tokens {
  private Tokens() {
  }

  public static boolean isNumber(Object o) {
    return o instanceof Number;
  }

  public static boolean isStMissing(Object o) {
    return o instanceof StMissing;
  }

  public static boolean isString(Object o) {
    return o instanceof String;
  }

  public static boolean isGroup(Object o) {
    return o instanceof Group;
  }

  public static boolean isVariable(Object o) {
    return o instanceof Variable;
  }

  public static boolean isOperator(Object o) {
    return o instanceof Operator;
  }

  public static boolean isComma(Object o) {
    return isCharacter(o, ',');
  }

  public static boolean isCharacter(Object o, Character c) {
    // Both the instanceof test and equals are needed, so a String "," does not count as a comma
    // token.
    return o instanceof Character && ((Character) o).equals(c);
  }

  public static boolean isMatchingGroup(Object o, Group g) {
    return isGroup(o) && ((Group) o).matches(g);
  }

}
