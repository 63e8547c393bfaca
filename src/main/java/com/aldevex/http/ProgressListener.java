/*
 * Callback receiving a numeric progress value during a long-running operation.
 */
package com.aldevex.http;

public interface ProgressListener {

    public void onProgress(double progress);

}
