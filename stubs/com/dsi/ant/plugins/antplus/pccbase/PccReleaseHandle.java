// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry serves.
package com.dsi.ant.plugins.antplus.pccbase;

/** Handle of a pending or granted device access; closing it gives the access up. */
public class PccReleaseHandle<T extends AntPluginPcc> {
    private boolean closed;

    public void close() {
        // Only keeps a pending access answer from arriving.
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }
}
