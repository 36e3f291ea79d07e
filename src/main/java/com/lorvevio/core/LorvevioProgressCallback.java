/*
 * Reports the progress of an operation as a single int value.
 */
package com.lorvevio.core;

public interface LorvevioProgressCallback {
    void onProgressUpdate(int progress);
}
