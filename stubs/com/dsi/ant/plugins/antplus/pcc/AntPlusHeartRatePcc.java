// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no registry serves.
// A device: without an ANT adapter no heart-rate monitor is ever connected or reports data.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Connection to an ANT+ heart-rate monitor. */
public class AntPlusHeartRatePcc extends AntPluginPcc {

    public enum DataState {
        LIVE_DATA
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    protected AntPlusHeartRatePcc(String deviceName) {
        super(deviceName);
    }

    /** Starts a scan for heart-rate monitors; searchProximityThreshold 0 means any distance. */
    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        // The context and proximity threshold are ignored and nothing is scanned; the library's
        // controller reports each monitor it finds.
        return new AsyncScanController<>(scanResultReceiver);
    }

    /** Without an adapter no data ever arrives. */
    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
    }
}
