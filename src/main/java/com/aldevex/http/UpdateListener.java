/*
 * Callbacks for a property database update: per-table progress, completion, errors and status
 * changes.
 */
package com.aldevex.http;

public interface UpdateListener {
    public void onProgress(String table, double progress);
    public void onFinished();
    public void onError(Exception e);
    public void onStatusChanged(PropertyDbUpdateWebService.UpdateStatus status);
}
