/*
 * Wraps an int code that getValue turns into a Missing double: zero gives the plain missing value,
 * and any other code gives an extended one.
 */
package com.fendanex.h2o.expression;

import com.fendanex.sfi.Missing;

public class StMissing {

  private int value;

  public StMissing(int value) {
    this.value = value;
  }

  public double getValue() {
    if (value == 0) {
      return Missing.getValue();
    }
    return Missing.getValue(Missing.Extended.valueOf((char) (96 + value) + ""));
  }

  @Override
  public String toString() {
    return "NaN";
  }
}
