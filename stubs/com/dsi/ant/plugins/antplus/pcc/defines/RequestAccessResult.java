// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry serves.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Outcome of a request for access to an ANT+ device. */
public enum RequestAccessResult {
    /**
     * Unlike the library, no DEVICE_ALREADY_IN_USE value.
     */
    SUCCESS,
    USER_CANCELLED,
    CHANNEL_NOT_AVAILABLE,
    OTHER_FAILURE,
    DEPENDENCY_NOT_INSTALLED,
    BAD_PARAMS,
    ADAPTER_NOT_DETECTED,
    SEARCH_TIMEOUT,
    UNRECOGNIZED
}
