// Stand-in for the host program Fendanex: a plug-in told after each command that the host runs.
package com.fendanex;

public interface StCommandListener {
    void onCommandCall();
}
