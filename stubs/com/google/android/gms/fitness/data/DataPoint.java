// Stand-in for Google Fit (com.google.android.gms.fitness.data, not served here): a reading over an interval,
// or at one instant, with a value for each field of its data type. Made by DataSet.createDataPoint().
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType dataType;
    private final Map<Field, Value> values = new HashMap<>();
    private long startMs;
    private long endMs;

    DataPoint(DataType dataType) {
        this.dataType = dataType;
        for (Field f : dataType.getFields()) values.put(f, new Value());
    }

    public DataType getDataType() {
        return dataType;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        // Kept in whole milliseconds, so finer units are cut off; Google Fit's DataPoint keeps
        // nanoseconds.
        startMs = timeUnit.toMillis(startTime);
        endMs = timeUnit.toMillis(endTime);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit timeUnit) {
        return setTimeInterval(timestamp, timestamp, timeUnit);
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMs, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMs, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        Value v = values.get(field);
        if (v == null) throw new IllegalArgumentException(field.getName() + " is not a field of " + dataType.getName());
        return v;
    }
}
