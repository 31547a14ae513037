// Stand-in for the host program Fendanex: output styles for display/displayln.
package com.fendanex.sfi;

public enum SmclType { RESULT, TEXT, ERROR, INPUT }
