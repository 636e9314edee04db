package com.fendanex.core.engine;

/** Engine -> main process pushes. */
oneway interface IEngineCallback {
    /** stateOrdinal is a ConnectionState ordinal. */
    void onStateChanged(int stateOrdinal, String message);
    /** Cumulative bytes. */
    void onStatsUpdate(long bytesUp, long bytesDown);
}
