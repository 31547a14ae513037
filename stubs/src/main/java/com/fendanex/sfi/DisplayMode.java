// Stand-in for the host program Fendanex: display styles.
package com.fendanex.sfi;

public enum DisplayMode { TEXT }
