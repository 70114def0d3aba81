// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry serves.
// A device: there is no ANT adapter here, so a scan finds nothing and stops with ADAPTER_NOT_DETECTED.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/** Scans for ANT+ devices of one type and hands out access to the ones found. */
public class AsyncScanController<T extends AntPluginPcc> {

    public interface IAsyncScanResultReceiver {
        void onSearchResult(AsyncScanResultDeviceInfo deviceInfo);

        void onSearchStopped(RequestAccessResult reason);
    }

    /** A device seen by a scan. */
    public static class AsyncScanResultDeviceInfo {
        private final String deviceDisplayName;

        public AsyncScanResultDeviceInfo(String deviceDisplayName) {
            this.deviceDisplayName = deviceDisplayName;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean closed;

    /** Starts the scan; results arrive later on the main thread. */
    public AsyncScanController(final IAsyncScanResultReceiver receiver) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    receiver.onSearchStopped(RequestAccessResult.ADAPTER_NOT_DETECTED);
                }
            }
        });
    }

    /**
     * The device and state receiver are ignored: the answer is always a null pcc with
     * ADAPTER_NOT_DETECTED and DEAD, and no state change is reported, whereas the library connects
     * to the chosen device.
     */
    public PccReleaseHandle<T> requestDeviceAccess(AsyncScanResultDeviceInfo device,
            final AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
            AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        final PccReleaseHandle<T> releaseHandle = new PccReleaseHandle<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!releaseHandle.isClosed()) {
                    resultReceiver.onResultReceived(null, RequestAccessResult.ADAPTER_NOT_DETECTED, DeviceState.DEAD);
                }
            }
        });
        return releaseHandle;
    }

    public void closeScanController() {
        closed = true;
    }
}
