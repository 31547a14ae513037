package com.fendanex.h2o.expression;

import com.fendanex.h2o.expression.Operator.Associativity;

import java.util.Arrays;
import java.util.List;

/**
 * The operators of the host's expressions, from last to first evaluated:
 * |, &amp;, the relational operators, + and -, * and /, negation, ^, and
 * the logical not (! or ~). Their symbols are also Rapids operators, except
 * ~= (which Evaluator sends as !=) and the unary ones (sent as functions).
 */
public final class Operators {
  private Operators() {
  }

  // -- group --

  public static final Group PARENS = new Group("(", ")", 11);

  // -- unary --

  public static final Operator NOT = new Operator("!", 1, Associativity.RIGHT, 9);
  /**
   * Shares precedence 9 with NOT, so both spellings of logical not bind the same way.
   */
  public static final Operator COMPLEMENT = new Operator("~", 1, Associativity.RIGHT, 9);

  // -- power --

  public static final Operator POW = new Operator("^", 2, Associativity.LEFT, 8);

  // -- unary minus --

  public static final Operator NEG = new Operator("-", 1, Associativity.RIGHT, 7);

  // -- multiplicative --

  public static final Operator MUL = new Operator("*", 2, Associativity.LEFT, 6);
  public static final Operator DIV = new Operator("/", 2, Associativity.LEFT, 6);

  // -- additive --

  public static final Operator ADD = new Operator("+", 2, Associativity.LEFT, 5);
  public static final Operator SUB = new Operator("-", 2, Associativity.LEFT, 5);

  // -- relational --

  public static final Operator NOT_EQUAL = new Operator("!=", 2, Associativity.LEFT, 4);
  /**
   * Same precedence as != so either spelling of not-equal parses alike.
   */
  public static final Operator NOT_COMPLEMENT_EQUAL = new Operator("~=", 2, Associativity.LEFT, 4);
  public static final Operator GREATER_THAN = new Operator(">", 2, Associativity.LEFT, 4);
  public static final Operator LESS_THAN = new Operator("<", 2, Associativity.LEFT, 4);
  public static final Operator GREATER_THAN_OR_EQUAL = new Operator(">=", 2, Associativity.LEFT, 4);
  public static final Operator LESS_THAN_OR_EQUAL = new Operator("<=", 2, Associativity.LEFT, 4);
  public static final Operator EQUAL = new Operator("==", 2, Associativity.LEFT, 4);

  // -- logical --

  public static final Operator LOGICAL_AND = new Operator("&", 2, Associativity.LEFT, 3);
  public static final Operator LOGICAL_OR = new Operator("|", 2, Associativity.LEFT, 2);

  /** Precedence of a function call: above every operator. */
  public static final double FUNCTION = 10;

  /** Gets the list of operators the parser knows (groups last). */
  public static List<Operator> standardList() {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove operators from it.
    return Arrays.asList(NOT, COMPLEMENT, POW, NEG, MUL, DIV, ADD, SUB,
        NOT_EQUAL, NOT_COMPLEMENT_EQUAL, GREATER_THAN, LESS_THAN,
        GREATER_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL, EQUAL, LOGICAL_AND,
        LOGICAL_OR, PARENS);
  }
}
