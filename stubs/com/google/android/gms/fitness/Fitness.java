// Stand-in for Google Fit (com.google.android.gms.fitness, play-services-fitness, not served here): the entry
// point to the History API stand-in.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {
    public static final Api HISTORY_API = new Api();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
