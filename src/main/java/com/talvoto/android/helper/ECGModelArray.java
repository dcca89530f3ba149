package com.talvoto.android.helper;

import com.androidplot.xy.AdvancedLineAndPointRenderer;
import com.androidplot.xy.XYSeries;

import java.lang.ref.WeakReference;

/**
 * A trace of a fixed number of points held in an array; x is the index. Points never set are
 * null and are not drawn.
 */
public class ECGModelArray implements XYSeries {

    private final Number[] data;
    private WeakReference<AdvancedLineAndPointRenderer> rendererRef;

    public ECGModelArray(int size, int freq) {
        data = new Number[size];
    }

    /**
     * Keeps a weak reference to the renderer, so the series does not hold the plot alive.
     */
    public void start(WeakReference<AdvancedLineAndPointRenderer> rendererRef) {
        this.rendererRef = rendererRef;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public Number getX(int index) {
        return index;
    }

    @Override
    public Number getY(int index) {
        return data[index];
    }

    @Override
    public String getTitle() {
        return "Signal";
    }
}
