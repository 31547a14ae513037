/*
 * Holds a status code, one of CSVParser's EXIT_ constants, and the physical line count it applies
 * to; toString prints them as {line,status}.
 */
package com.fendanex.plugins.csvparser;

public class ParserStatus {
  public ParserStatus(int status) {
    this(status, 0);
  }

  public ParserStatus(int status, long line) {
    this.status = status;
    this.line = line;
  }

  public ParserStatus(ParserStatus ps) {
    this.status = ps.status;
    this.line = ps.line;
  }

  public String toString() {
    return "{" + line + "," + status + "}";
  }

  public int status;
  public long line;
}
