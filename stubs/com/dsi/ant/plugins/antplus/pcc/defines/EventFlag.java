// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry serves.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Flags that come with an ANT+ data event. */
public enum EventFlag {
}
