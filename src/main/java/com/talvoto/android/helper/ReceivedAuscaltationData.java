/*
 * Callback that hands a listener each block of received byte data.
 */
package com.talvoto.android.helper;

public interface ReceivedAuscaltationData {
    void OnReceivedAuscaltationData(byte[] data);
}
