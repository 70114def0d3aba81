// Stand-in for Google Fit's History API (com.google.android.gms.fitness, not served here). It keeps the data
// points inserted, whichever client inserted them, for the life of the process. Each call needs a connected
// client built with Fitness.HISTORY_API, else it throws.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryApi {
    private final List<DataPoint> points = new ArrayList<>();

    HistoryApi() {
    }

    /**
     * Runs at once and returns nothing; Play services' insertData returns a PendingResult<Status>
     * that the caller waits on or gives a callback.
     */
    public synchronized void insertData(GoogleApiClient client, DataSet dataSet) {
        check(client);
        points.addAll(dataSet.getDataPoints());
    }

    /** Deletes the points of the request's types that overlap its interval (end exclusive). */
    public synchronized void deleteData(GoogleApiClient client, DataDeleteRequest request) {
        check(client);
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        points.removeIf(p -> request.getDataTypes().contains(p.getDataType())
                && p.getEndTime(TimeUnit.MILLISECONDS) >= start && p.getStartTime(TimeUnit.MILLISECONDS) < end);
    }

    private static void check(GoogleApiClient client) {
        if (!client.hasApi(Fitness.HISTORY_API)) {
            throw new IllegalArgumentException("GoogleApiClient was not built with Fitness.HISTORY_API");
        }
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
}
