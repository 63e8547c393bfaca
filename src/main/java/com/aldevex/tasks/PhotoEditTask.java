/*
 * Sends one photo edit request to the server in the background and reports the outcome to a
 * listener, which is first asked to show progress. Each task carries an edit type from 0 to 3 that
 * selects both the progress title and the gateway call. Type 0 posts a form with the file, 1 sends
 * a PUT, 2 sends a POST, and 3 verifies the session. toBundle and fromBundle save and restore a
 * task's fields, so a new task can be built with the same request and a new listener.
 * doInBackground returns any exception instead of throwing it, and deliverResult treats null as
 * success.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Async task to save photo edits to server
 *
 * Edit types:
 * 0 - upload photo
 * 1 - delete photo
 * 2 - update photo
 * 3 - save photo order
 *
 */
@SuppressWarnings("deprecation")
public class PhotoEditTask extends AsyncTask<String, Void, Exception>
{
    private static final String logTag = PhotoEditTask.class.getSimpleName();

    public interface PhotoEditListener {
        void showProgress(int progressTitle, int progressMessage);
        void onEditFailed(Exception error);
        void onEditSucceeded(int editType, int position);
        void onEditCancelled();
    }

    private String filePath;
    private int editType;

    /**
     * Request parameters; only a HashMap survives toBundle.
     */
    private Map<String, String> params;
    private String requestUrl;

    /**
     * Index of the photo being changed; -1 for uploads and updates.
     */
    private int position;
    private PhotoEditListener listener;

    /**
     * Private, so tasks come only from the three factories and fromBundle; type 3 is created only
     * through fromBundle.
     */
    private PhotoEditTask(int editType, String filePath, Map<String, String> params, int position, String requestUrl, PhotoEditListener listener) {
        this.editType = editType;
        this.filePath = filePath;
        this.params = params;
        this.position = position;
        this.requestUrl = requestUrl;
        this.listener = listener;
    }

    public static PhotoEditTask createUpload(String requestUrl, String filePath, Map<String, String> params, PhotoEditListener listener) {
        return new PhotoEditTask(0, filePath, params, - 1, requestUrl, listener);
    }

    public static PhotoEditTask createDelete(String requestUrl, int position, Map<String, String> params, PhotoEditListener listener) {
        return new PhotoEditTask(1, null, params, position, requestUrl, listener);
    }

    public static PhotoEditTask createUpdate(String requestUrl, Map<String, String> params, PhotoEditListener listener) {
        return new PhotoEditTask(2, null, params, -1, requestUrl, listener);
    }

    /**
     * Maps the edit type to a progress title resource; a type outside 0 to 3 yields 0.
     */
    int getProgressTitle()
    {
        int messageRes = 0;
        switch (editType) {

            case 0:
                messageRes = R.string.upload_photo_progress;
                break;

            case 1:
                messageRes = R.string.delete_photo_progress;
                break;

            case 2:
                messageRes = R.string.update_photo_progress;
                break;

            case 3:
                messageRes = R.string.save_photo_order_progress;
                break;
        }

        return messageRes;
    }

    int getProgressMessage()
    {
        return R.string.photo_progress_message;
    }

    //region Start and stop

    public Bundle toBundle()
    {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("editType", editType);
        args.putString("filePath", filePath);
        args.putString("requestUrl", requestUrl);

        // can only store serializable collections
        if (params instanceof HashMap<?, ?>) {
            args.putSerializable("params", (HashMap<String, String>)params);
        }

        return args;
    }

    public static PhotoEditTask fromBundle(Bundle args, PhotoEditListener listener)
    {
        // getInt returns 0 for a missing key, so a bundle without these keys restores an upload at
        // position 0.
        int position = args.getInt("position");
        int editType = args.getInt("editType");
        String filePath = args.getString("filePath");
        String requestUrl = args.getString("requestUrl");
        HashMap<String, String> params = (HashMap<String, String>)args.getSerializable("params");

        PhotoEditTask task = null;
        // Returns null when the URL is empty or the edit type is outside 0 to 3.
        if (!TextUtils.isEmpty(requestUrl)) {
            switch (editType) {

                case 3:
                case 0:
                case 1:
                case 2:
                    task = new PhotoEditTask(editType, filePath, params, position, requestUrl, listener);
                    break;
            }
        }

        return task;
    }

    @Override
    public void onPreExecute()
    {
        Logger.debug(logTag, "Edit photos task started");
        if (listener != null) {
            // Runs on the main thread before the request, so the progress display appears before
            // the work starts.
            listener.showProgress(getProgressTitle(), getProgressMessage());
        }
    }

    //endregion

    @Override
    public Exception doInBackground(String... sessionToken)
    {
        Exception error = null;
        try {
            MraApiGateway apiGateway = MraApiGateway.getInstance();

            switch (editType) {

                case 3:
                    // Only this type reads the session token, which must then be passed to
                    // execute.
                    apiGateway.verifySession(requestUrl, sessionToken[0]);
                    break;

                case 0:
                    apiGateway.postForm(requestUrl, filePath, params);
                    break;

                case 1:
                    apiGateway.putRequest(requestUrl, params);
                    break;

                case 2:
                    apiGateway.postRequest(requestUrl, params);
                    break;
            }
        } catch (Exception ex) {
            // The exception is returned to onPostExecute instead of being thrown on the worker
            // thread.
            error = ex;
            ex.printStackTrace();
        }
        return error;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel.
     */
    @Override
    protected void onCancelled()
    {
        if (listener != null) {
            listener.onEditCancelled();
        }
    }

    @Override
    public void onPostExecute(Exception error) {
        deliverResult(error);
    }

    public void deliverResult(Exception error)
    {
        // Nothing is reported for a cancelled task or when there is no listener.
        if (!isCancelled() && listener != null) {

            if (error == null) {
                listener.onEditSucceeded(editType, position);
            } else {
                listener.onEditFailed(error);
            }
        }
    }

}
