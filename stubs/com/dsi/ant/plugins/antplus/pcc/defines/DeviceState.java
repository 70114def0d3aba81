// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry serves.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** State of an ANT+ device channel. */
public enum DeviceState {
    DEAD,
    CLOSED,
    /**
     * The library also has TRACKING, which this stub lacks.
     */
    SEARCHING
}
