package com.talvoto.android.helper;

import com.androidplot.xy.AdvancedLineAndPointRenderer;
import com.androidplot.xy.XYSeries;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A live trace: the caller appends the plotted values to data (on the Bluetooth callback's
 * thread) and androidplot's redraw thread reads them; x is the index, y is data.get(i).
 */
public class ECGModel implements XYSeries {

    public final List<Number> data;
    private WeakReference<AdvancedLineAndPointRenderer> rendererRef;

    /**
     * @param size the number of points the trace holds once it scrolls
     * @param freq the sample rate the device sends at; the device sets the pace, not this series
     */
    public ECGModel(int size, int freq) {
        data = Collections.synchronizedList(new ArrayList<>(size));
    }

    /**
     * Attaches the renderer that draws this series; it may be null.
     */
    public void start(WeakReference<AdvancedLineAndPointRenderer> rendererRef) {
        this.rendererRef = rendererRef;
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public Number getX(int index) {
        return index;
    }

    /**
     * The list may have scrolled since size() was read, so an index past its end gives null,
     * which androidplot skips.
     */
    @Override
    public Number getY(int index) {
        synchronized (data) {
            return index < data.size() ? data.get(index) : null;
        }
    }

    @Override
    public String getTitle() {
        return "Signal";
    }
}
