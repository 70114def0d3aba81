// Stand-in for Google Fit (com.google.android.gms.fitness.data, not served here): where a data set comes from.
// Only the data type is kept; nothing here reads the package, stream name or type back.
package com.google.android.gms.fitness.data;

import android.content.Context;

public final class DataSource {
    public static final int TYPE_RAW = 0;

    private DataType dataType;

    private DataSource() {
    }

    public DataType getDataType() {
        return dataType;
    }

    public static final class Builder {
        private final DataSource source = new DataSource();

        public Builder setAppPackageName(Context context) {
            return this;
        }

        public Builder setStreamName(String streamName) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public DataSource build() {
            if (source.dataType == null) throw new IllegalStateException("Must set data type");
            return source;
        }
    }
}
