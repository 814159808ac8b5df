package com.cyratix.superdem;

/**
 * Reports the recording interval picked, as minutes and seconds.
 */
public interface RecordingIntervalListener {
        void onValuesChanged(int minutes, int seconds);
}
