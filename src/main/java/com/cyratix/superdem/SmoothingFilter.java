/*
 * Smooths a stream of three-axis samples. Each axis keeps a sliding window whose median is blended
 * into a running value, and callers read that value once isReady reports that the first window has
 * filled.
 */
package com.cyratix.superdem;

import java.util.ArrayList;
import java.util.Collections;

class SmoothingFilter
{
    private ArrayList<Float> xValues = new ArrayList<>();
    private ArrayList<Float> yValues = new ArrayList<>();
    private ArrayList<Float> zValues = new ArrayList<>();
    public int windowSize = 9;
    /**
     * Middle position of the nine-sample window; it must stay below windowSize if that is changed.
     */
    public int medianIndex = 4;
    private float[] filtered = new float[3];

    private boolean ready = false;

    void addSample(float[] e)
    {
        xValues.add(e[0]);
        yValues.add(e[1]);
        zValues.add(e[2]);

        if (xValues.size() == windowSize)
        {
            ArrayList<Float> xv = (ArrayList<Float>)xValues.clone();
            Collections.sort(xv);
            // Exponential blend with weight 0.1: starting from 0 with a median of 10, the value
            // becomes 1.0 and then 1.9, so it begins near zero and converges gradually.
            filtered[0] = filtered[0] * 0.9f + xv.get(medianIndex) * 0.1f;
            
            ArrayList<Float> yv = (ArrayList<Float>)yValues.clone();
            Collections.sort(yv);
            filtered[1] = filtered[1] * 0.9f + yv.get(medianIndex) * 0.1f;

            ArrayList<Float> zv = (ArrayList<Float>)zValues.clone();
            Collections.sort(zv);
            filtered[2] = filtered[2] * 0.9f + zv.get(medianIndex) * 0.1f;

            ready = true;

            // Dropping the oldest sample leaves eight between calls, so every later sample
            // produces a new median.
            xValues.remove(0);
            yValues.remove(0);
            zValues.remove(0);
        }
    }

    /**
     * Returns the internal array, which later samples overwrite in place.
     */
    public float[] getFiltered()
    {
        return filtered;
    }

    public boolean isReady()
    {
        return ready;
    }
}
