// Stand-in for Google Fit (com.google.android.gms.fitness.data, not served here): one field's value in a point.
// Nothing here reads a value back, so none is kept.
package com.google.android.gms.fitness.data;

public final class Value {
    Value() {
    }

    /**
     * Google Fit throws IllegalStateException when the value does not belong to a float field;
     * this stub checks nothing and keeps nothing.
     */
    public void setFloat(float value) {
    }
}
