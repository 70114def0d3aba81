// Stand-in for Google Fit (com.google.android.gms.fitness.data, not served here): one field's value in a point.
package com.google.android.gms.fitness.data;

public final class Value {
    private float value;

    Value() {
    }

    public void setFloat(float value) {
        this.value = value;
    }

    public float asFloat() {
        return value;
    }
}
