// Stand-in for Google Fit (com.google.android.gms.fitness.data, not served here): where a data set comes from.
package com.google.android.gms.fitness.data;

import android.content.Context;

public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private DataType dataType;
    private String appPackageName;
    private String streamName = "";
    private int type;

    private DataSource() {
    }

    public DataType getDataType() {
        return dataType;
    }

    public static final class Builder {
        private final DataSource source = new DataSource();

        public Builder setAppPackageName(Context context) {
            source.appPackageName = context.getPackageName();
            return this;
        }

        public Builder setStreamName(String streamName) {
            source.streamName = streamName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            source.type = type;
            return this;
        }

        public DataSource build() {
            if (source.dataType == null) throw new IllegalStateException("Must set data type");
            return source;
        }
    }
}
