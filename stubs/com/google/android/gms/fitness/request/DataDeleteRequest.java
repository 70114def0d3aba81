// Stand-in for Google Fit (com.google.android.gms.fitness.request, not served here): which data to delete, by
// time interval and data type. The stand-in keeps no sessions, so deleteAllSessions() has nothing to remove.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    private final List<DataType> dataTypes = new ArrayList<>();
    private long startMs;
    private long endMs;

    private DataDeleteRequest() {
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMs, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMs, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public static final class Builder {
        private final DataDeleteRequest request = new DataDeleteRequest();

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            request.startMs = timeUnit.toMillis(startTime);
            request.endMs = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder addDataType(DataType dataType) {
            request.dataTypes.add(dataType);
            return this;
        }

        public Builder deleteAllSessions() {
            return this;
        }

        /**
         * Returns the request unchecked, while Google Fit's build() throws IllegalStateException
         * when no valid time interval or nothing to delete was set.
         */
        public DataDeleteRequest build() {
            return request;
        }
    }
}
