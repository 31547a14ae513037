/*
 * Tracks a mutable cursor index into a character sequence, lets callers peek at characters
 * relative to it, and raises exceptions whose messages append the current index.
 */
package com.fendanex.h2o.expression;

public class Position {

  private int index;

  public int get() {
    return index;
  }

  public void set(int index) {
    this.index = index;
  }

  public void inc() {
    inc(1);
  }

  public void inc(int count) {
    index += count;
  }

  public char ch(CharSequence s) {
    return ch(s, 0);
  }

  public char ch(CharSequence s, int offset) {
    int i = get() + offset;
    // An index at or past the end returns the char 0 instead of throwing, so callers can peek past
    // the input.
    return i < s.length() ? s.charAt(i) : 0;
  }

  public void die(String message) {
    throw new IllegalArgumentException(messageWithDetails(message));
  }

  public void assertThat(boolean condition, String message) {
    if (condition) return;
    fail(message);
  }

  /**
   * Unlike die, this throws IllegalStateException, and assertThat routes its failures here.
   */
  public void fail(String message) {
    throw new IllegalStateException(messageWithDetails(message));
  }

  @Override
  public String toString() {
    return (get() + "");
  }

  private String messageWithDetails(String message) {
    return message + " at index " + get();
  }
}
