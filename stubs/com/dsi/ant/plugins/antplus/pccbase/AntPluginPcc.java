// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry serves.
// A device: this stand-in has no ANT radio, so no access to a device is ever granted.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/** Base of the ANT+ device connections (plugin client controllers). */
public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private final String deviceName;

    protected AntPluginPcc(String deviceName) {
        this.deviceName = deviceName;
    }

    /** Name of the service the plugin needs on the phone. */
    public static String getMissingDependencyName() {
        // A fixed name here; the library reports the dependency it actually found missing.
        return "ANT Radio Service";
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** Gives the device up; without an adapter none is ever held. */
    public void releaseAccess() {
    }
}
