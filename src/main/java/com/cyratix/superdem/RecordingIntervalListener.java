package com.cyratix.superdem;

/**
 * Reports two related int values together in one callback.
 */
public interface RecordingIntervalListener {
        void onValuesChanged(int value0, int value1);
}
