/*
 * Downloads a PDF from the URL in the fragment arguments, caches it on external storage and shows
 * it in a PDFView inside a dialog fragment. createContentView wires the views and starts a
 * DownloadTask. In the background that task either reuses a cached file named from the URL's hash
 * or streams the HTTP body into it, publishing percent progress as it goes. Its onPostExecute then
 * passes the file to loadPdf, which is the only place the outer pdfFile field is set. The share,
 * open and save actions all return early while that field is null. onStop cancels the download and
 * onStart restarts it if no document reached the viewer, while the scroll offset is carried across
 * recreation under the "progress" key.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.Logger;
import com.aldevex.util.PermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class PdfViewerFragment extends BaseDialogFragment {

    static final String TAG = PdfViewerFragment.class.getSimpleName();
    String pdfName;
    DownloadTask downloadTask;
    /**
     * Viewer position offset read from saved state; loadPdf applies it once after loading and then
     * resets it to zero, so a later load starts at the top.
     */
    float scrollOffset = 0.0f;
    /**
     * Set only by loadPdf, so null means no document has been handed to the viewer yet; onStart
     * and every menu action test it.
     */
    File pdfFile;
    View loadingContainer;
    TextView loadingProgress;
    PDFView pdfView;
    ProgressBar progressBar;
    TextView pageIndicator;
    Handler handler;
    Runnable hideIndicatorRunnable;
    boolean indicatorShown;

    /**
     * The "pdfUrl", "pdfName" and "annotation" keys stored here are read back by
     * createContentView, onStart, sharePdf and the retry path.
     */
    public static PdfViewerFragment newInstance(String url, String name, HomeAnnotation annotation) {
        PdfViewerFragment fragment = new PdfViewerFragment();

        Bundle args = new Bundle();
        args.putString("pdfUrl", url);
        args.putString("pdfName", name);
        args.putParcelable("annotation", annotation);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pdf_viewer, container, false);

        // A missing URL shows an error and returns a null view without starting any task, so none
        // of the view fields are bound in that case.
        String pdfUrl = getArguments().getString("pdfUrl");
        if (pdfUrl == null) {
            showErrorMessage("Unknown file found!", true);
            rootView = null;
        } else {
            if (savedInstanceState != null) {
                this.scrollOffset = savedInstanceState.getFloat("progress");
            }
            this.pdfName = getArguments().getString("pdfName", "");

            Logger.debug(TAG, "File: " + pdfName + " " + pdfUrl);

            this.loadingContainer = rootView.findViewById(R.id.loading_container);
            this.loadingProgress = (TextView)rootView.findViewById(R.id.loading_progress);
            this.pageIndicator = (TextView)rootView.findViewById(R.id.page_indicator);

            setupHandler();

            this.progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
            Drawable drawable = this.progressBar.getProgressDrawable();
            if (drawable != null) {
                int primaryColor = ContextCompat.getColor(getContext(), R.color.primary_color);
                // Tints the progress drawable with the primary colour's RGB channels at alpha 195
                // out of 255, so it is slightly translucent.
                drawable.setColorFilter(Color.argb(195, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)),
                        PorterDuff.Mode.SRC_IN);
            }

            this.pdfView = (PDFView)rootView.findViewById(R.id.pdf_view);

            // The task is kept in a field so onStop can cancel it and onStart can check whether it
            // was cancelled.
            this.downloadTask = new DownloadTask();
            this.downloadTask.execute(pdfUrl);
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancel task when the fragment is no longer visible.
        TaskUtils.cancelTask(downloadTask, true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start the download again if it was cancelled before the PDF reached the viewer.
        if (pdfFile == null && downloadTask != null && downloadTask.isCancelled()) {
            downloadTask = new DownloadTask();
            downloadTask.execute(getArguments().getString("pdfUrl"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the viewer's current offset under the same key that createContentView reads back.
        outState.putFloat("progress", this.pdfView.getPositionOffset());
    }

    @Override
    public int getTitleResId() {
        return R.string.details_pdf_viewer_title;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public int getCustomStyle() {
        return R.menu.menu_pdf_viewer;
    }

    @Override
    public boolean handleMenuItem(MenuItem menuItem) {
        // Returns true only for the three ids it dispatches; any other id reports false.
        boolean handled = true;
        int id = menuItem.getItemId();

        if (id == R.id.menu_pdf_share) {
            this.sharePdf();
        } else if (id == R.id.menu_pdf_open) {
            this.openPdfExternally();
        } else if (id == R.id.menu_pdf_save) {
            this.savePdfToDevice(pdfFile, pdfName);
        } else {
            handled = false;
        }

        return handled;
    }

    private void sharePdf() {
        if (pdfFile == null) {
            return;
        }
        // This is the same hs-pdf directory under the external cache that getCacheFile uses, so
        // shared copies also count toward that cache's size and can be trimmed with it.
        File shareDirectory = new File(BaseApplication.getInstance().getExternalCacheDir() +
                "/hs-pdf");
        File tempFile = new File(shareDirectory, pdfName);
        // Canonical-path check keeps a display name containing path segments such as "../" from
        // writing outside the share directory.
        if (!isInsideDirectory(shareDirectory, tempFile)) {
            return;
        }
        // The copy carries the display name rather than the hashed cache name, so the receiving
        // app sees a readable file name.
        copyFile(pdfFile, tempFile);
        EmailValidator.shareFile(getContext(), tempFile);

        // The annotation is read only when arguments exist and is passed to the analytics event as
        // is.
        HomeAnnotation annotation = getArguments() != null
                ? (HomeAnnotation) getArguments().getParcelable("annotation")
                : null;
        HsAnalytics.logEvent("ldp", "share attachment", null, null, null, annotation);
    }

    private void openPdfExternally() {
        if (this.pdfFile == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Points the viewer intent at the cached file through a file URI with the PDF MIME type.
        intent.setDataAndType(Uri.fromFile(this.pdfFile), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        Intent chooser = Intent.createChooser(intent, "Open with...");
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed activity can handle the chooser intent; the user is told
            // instead of the fragment throwing.
            Toast.makeText(getContext(), "No apps were found that can handle a PDF file. " +
                    "Please install one to use this feature.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The parameters shadow the fields of the same name, so appending ".pdf" below changes only
     * the local copy and the stored name stays as passed.
     */
    private void savePdfToDevice(File pdfFile, String pdfName) {
        if (pdfFile == null) {
            return;
        }
        String folderName = AppConfig.getInstance().getAppName();

        // checkPermissions signals a missing grant by throwing PermissionDeniedException, which
        // skips the whole save and jumps to the permission request below.
        try {
            // Check permissions before attempting to save the PDF.
            PermissionHelper
                    .checkPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE});

            /*
                Available external storage.
             */
            File sdCard = Environment.getExternalStorageDirectory();
            File appDirectory = new File(sdCard, folderName);

            if (!appDirectory.exists()) {
                // The result of mkdirs is only logged; a failure shows up later as a failed copy,
                // and no toast appears.
                Logger.debug(TAG, "Created ExampleApp directory on SDCard: " +
                        appDirectory.mkdirs());
            }
            // Example: a name of "Report" becomes "Report.pdf", while "Report.pdf" is left
            // unchanged.
            if (!pdfName.endsWith(".pdf")) {
                pdfName += ".pdf";
            }

            File targetFile = new File(appDirectory, pdfName);
            // The success toast appears only when the target resolves inside the app folder and
            // the copy returned true.
            if (isInsideDirectory(appDirectory, targetFile) && copyFile(pdfFile, targetFile)) {
                Toast.makeText(getContext(), "Saved to /SDCard/" + folderName + "/" + pdfName,
                        Toast.LENGTH_LONG).show();
            }
        } catch (PermissionDeniedException e) {
            PermissionHelper
                    .requestPermissionsWithRationale(this, "In order to save the PDF to your device, " + folderName +
                            " needs access to save to your devices external storage.", 5,
                            e.getPermissions());
        }
    }

    /**
     * Takes the URL as its parameter, publishes percent values as progress and returns null on
     * success or the failure as its result, so the main-thread callbacks decide between showing
     * the document and showing the retry dialog.
     */
    class DownloadTask extends AsyncTask<String, Double, Exception> {

         /**
          * Kept so the Retry button can start a new task with the same address.
          */
         String url;
         /**
          * Shadows the fragment's pdfFile; it holds the cache target from the start of the
          * download, while the fragment's field is set only once loadPdf runs.
          */
         File pdfFile;

        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
        }

        @Override
        protected Exception doInBackground(String... params) {
            InputStream is = null;
            OutputStream os = null;
            HttpURLConnection connection = null;

            try {
                this.url = params[0];

                HsAnalytics.logEvent("web integration", "attachment", this.url);

                // getCacheFile may trim the cache before returning the target path.
                this.pdfFile = getCacheFile(this.url);

                // Make sure the PDF file is not already downloaded.
                if (pdfFile.exists()) {
                    Logger.debug(TAG, "Same PDF file was found, no need to make HTTP call!");

                    return null;
                } else {
                    Logger.debug(TAG, "Download required; making HTTP request now...");
                }

                // Create a new HTTP connection.
                connection = (HttpURLConnection) new URL(url).openConnection();
                AppConfig.getInstance().configureConnection(connection);
                connection.connect();

                // At most one redirect is followed; the cookie from the first response is
                // forwarded to the new location.
                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        // get redirect url from "location" header field
                        String newUrl = connection.getHeaderField("Location");
                        // get the cookie if need, for login
                        String cookies = connection.getHeaderField("Set-Cookie");
                        // open the new connection again
                        connection = (HttpURLConnection) new URL(newUrl).openConnection();
                        connection.setRequestProperty("Cookie", cookies);
                        Logger.debug(TAG, "Redirect to URL : " + newUrl);
                        break;
                }
                // Reading the response code opens the redirected connection; any status other than
                // 200 becomes an AldeVexException result before a file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new AldeVexException("Invalid response code: " +
                            connection.getResponseCode());
                }

                Logger.debug(TAG, "File path: " + pdfFile.getPath());
                // A length of -1 or 0 means the size is unknown, and then no progress is
                // published.
                int total = connection.getContentLength();
                is = connection.getInputStream();
                os = new FileOutputStream(pdfFile);

                long bytesCopied = 0;
                byte data[] = new byte[4096];
                int count;
                while ((count = is.read(data)) != -1) {
                    // Returns with the partial file in place; because the task is cancelled,
                    // AsyncTask calls onCancelled instead of onPostExecute, and onCancelled
                    // deletes it.
                    if (isCancelled()) {
                        // Manually break out of write loop if operation is cancelled.
                        is.close();
                        return null;
                    }
                    bytesCopied += count;

                    if (total > 0) {
                        // The long division runs before the cast, so the value is whole: 1,500,000
                        // of 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50.0.
                        double percent = (double) (bytesCopied * 100 / total);

                        // Publish task progress.
                        publishProgress(percent);
                    }

                    // Write bytes to file.
                    os.write(data, 0, count);
                }
            } catch (IOException e) {
                // Only IOException is turned into a result; other exceptions are not caught here.
                return e;
            } finally {
                // Runs on every exit path, including the cached-file and cancellation returns, to
                // close both streams and drop the connection.
                try {
                    if (os != null) os.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            // Truncates the published double to an int for the label and the progress bar.
            updateLoadingProgress(values[0].intValue());
        }

        @Override
        protected void onCancelled(Exception error) {
            // Deletes whatever file sits at the cache path, including a cached copy that was
            // complete, so the exists check never later trusts a file from a cancelled run.
            if (pdfFile != null && pdfFile.exists()) {
                Logger.debug(TAG, "Task was cancelled. Deleting file: " + pdfFile.delete());
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            setLoadingVisible(false);

            // Success needs both a null error and a known file path; then the file goes to the
            // viewer.
            if (error == null && pdfFile != null) {
                loadPdf(pdfFile);
            } else if (error != null) {
                error.printStackTrace();

                // Removes the partly written file so a retry downloads again instead of accepting
                // it as cached.
                if (pdfFile != null && pdfFile.exists()) {
                    Logger.debug(TAG, "Task failed. Deleting file: " + pdfFile.delete());
                }

                // The dialog is built only while the fragment is attached to an activity.
                if (getActivity() != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error");
                    builder.setMessage("Uh oh, an error occurred while downloading the PDF. Would you like to retry?");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the whole hosting activity.
                            getActivity().finish();
                        }
                    });
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry replaces the field so onStop cancels the new task, not the
                            // finished one.
                            downloadTask = new DownloadTask();
                            downloadTask.execute(url);
                        }
                    });
                    builder.show();
                }
            }
        }

        private File getCacheFile(String url) {
            String extension =  ".pdf";

            // Use hash code as file name to overwrite the same PDF file.
            String fileName = url.hashCode() + extension;

            // Create directory to store PDF cache.
            File externalCacheDir = BaseApplication.getInstance().getExternalCacheDir();
            File directory = new File(externalCacheDir, "hs-pdf");
            // The size is measured before the directory may be created; a missing directory counts
            // as zero.
            long directorySize = directorySize(directory);

            // Trimming is considered only when the directory already existed and holds more than
            // 10 × 1024 × 1024 = 10,485,760 bytes.
            if (!directory.exists() && directory.mkdir()) {
                Logger.debug(TAG, "Successfully created /pdf directory");
            } else if (directorySize > 10 * 1024 * 1024) {
                // Cache directory is greater than 10MB, attempt to trim.
                trimCache(directory, directorySize);
            }

            Logger.debug(TAG, "Hashed file name: " + fileName);
            return new File(directory, fileName);
        }

        /**
         * Recursively adds the lengths of all files in nested folders and returns 0 for a missing
         * directory.
         */
        private long directorySize(File directory) {
            long size = 0;
            if (directory.exists()) {
                for (File file : directory.listFiles()) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += directorySize(file);
                    }
                }
            }

            Logger.debug(TAG, "Directory size: " + size + " > " + (10 * 1024 * 1024));

            return size;
        }

        /**
         * Sorts the entries by last-modified time, oldest first, and deletes from the front until
         * the running total is at most 10,485,760 bytes.
         */
        private void trimCache(File directory, long size) {
            File[] files = directory.listFiles();

            // Delete oldest files first.
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            int count = 0;
            long tempSize = size;
            // Example: 12 MB with oldest files of 1.5 MB and 1 MB drops to 10.5 MB, still over the
            // limit, then to 9.5 MB, where the loop stops.
            while (tempSize > 10 * 1024 * 1024) {
                File file = files[count];
                if (file != null) {
                    Logger.debug(TAG, "");
                    // The length is subtracted before the delete is attempted, so a failed delete
                    // still lowers the running total.
                    tempSize -= file.length();

                    if (file.delete()) {
                        Logger.debug(TAG, "Successfully deleted file to reduce cache size");
                    } else {
                        Logger.debug(TAG, "Unable to delete file to reduce cache size");
                    }
                }

                count++;
            }

            // The size is measured again so the log shows the real result next to the starting
            // size.
            Logger.debug(TAG, "Before: " + size + " -> " + directorySize(directory));
        }
    }

    private void setupHandler() {
        // A Handler built with no argument uses the current thread's looper; here that is the
        // thread that runs createContentView.
        handler = new Handler();
        // A single Runnable instance is kept so removeCallbacks can cancel the pending hide.
        hideIndicatorRunnable = new Runnable() {
            @Override
            public void run() {
                hidePageIndicator();
            }
        };
    }

    public void showPageIndicator(int currentPage, int total) {
        // The text is updated on every page change, even while the indicator is already visible.
        this.pageIndicator.setText(String.format(Locale.getDefault(), "Page %d of %d", currentPage, total));

        // The fade-in runs only on the hidden-to-shown transition, so rapid page changes do not
        // restart it.
        if (!indicatorShown) {
            indicatorShown = true;
            this.pageIndicator.setVisibility(View.VISIBLE);
            pageIndicator.clearAnimation();
            Animation a = new AlphaAnimation(0.00f, 1.00f);
            a.setDuration(300);
            pageIndicator.startAnimation(a);
        }
        handler.removeCallbacks(hideIndicatorRunnable);
        // Each call pushes the hide back to 2250 ms after the latest page change, so continuous
        // paging keeps the indicator visible.
        handler.postDelayed(hideIndicatorRunnable, 2250);
    }

    public void hidePageIndicator() {
        if(indicatorShown) {
            indicatorShown = false;
            // Visibility is set to GONE before the fade-out starts.
            this.pageIndicator.setVisibility(View.GONE);
            pageIndicator.clearAnimation();
            Animation a = new AlphaAnimation(1.00f, 0.00f);
            a.setDuration(300);
            pageIndicator.startAnimation(a);
        }
    }

    protected void loadPdf(File pdf) {
        this.pdfView.fromFile(pdf)
                .enableSwipe(true)
                .enableDoubletap(true)
                .onPageChange(new com.github.barteksc.pdfviewer.listener.OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int currentPage, int totalPages) {
                        // The viewer reports zero-based pages; adding one gives "Page 1 of N" for
                        // the first page.
                        showPageIndicator(currentPage+1, totalPages);
                    }
                })
                .onLoad(new com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int page) {
                        // Restore the scroll position saved before recreation.
                        if (pdfView != null && scrollOffset != 0.0f) {
                            pdfView.setPositionOffset(scrollOffset);
                            scrollOffset = 0.0f;
                        }
                    }
                }).load();

        // Set after load() is called, which enables the menu actions and stops onStart from
        // downloading again.
        this.pdfFile = pdf;
    }

    protected void setLoadingVisible(boolean visible) {
        // The null checks let these be called before the views are bound, or when
        // createContentView returned early, without effect.
        if (this.loadingContainer != null) {
            this.loadingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void updateLoadingProgress(int progress) {
        if (this.loadingProgress != null) {
            this.loadingProgress.setText("Loaded " + progress + "%");
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(progress);
        }
    }

    /*
        Retries saving once the storage permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // savePdfToDevice runs once for each granted entry with request code 5, matching the code
        // used in savePdfToDevice.
        for(int grantResult : grantResults) {
            if(grantResult == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 5:
                        this.savePdfToDevice(this.pdfFile, pdfName);
                        break;
                }
            }
        }
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator stops a sibling such as "hs-pdf2" from matching "hs-pdf";
            // canonical paths resolve "..", so "../a.pdf" under "/cache/hs-pdf" becomes
            // "/cache/a.pdf" and the check returns false.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the caller skips the write.
            return false;
        }
    }

    /**
     * Overwrites dst with the whole of src through one channel transfer and returns true only if
     * no IOException occurred; streams are closed on every path.
     */
    protected boolean copyFile(File src, File dst) {
        boolean result = false;
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);

            FileChannel inChannel = is.getChannel();
            FileChannel outChannel = os.getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);

            result = true;
        } catch (IOException e) {
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
