// Stand-in for barteksc's AndroidPdfViewer view (com.github.barteksc.pdfviewer.PDFView). It shows
// the pages of a PDF file one under the other, each drawn to the view's width with the platform's
// android.graphics.pdf.PdfRenderer (API 21+). A file it cannot open, or an older device, shows
// nothing. Pages scroll; there is no zoom.
package com.github.barteksc.pdfviewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PDFView extends ListView {

    private static final String TAG = "PDFView";

    private PdfRenderer renderer;
    private int pageCount;
    private int currentPage = -1;
    private boolean swipeEnabled = true;
    private OnPageChangeListener onPageChangeListener;

    /**
     * The library's view is a RelativeLayout drawn with Pdfium, but this one is a ListView, so
     * list methods such as setAdapter and setSelectionFromTop work on it only here.
     */
    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) {
                    pageChanged(firstVisibleItem);
                }
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * How far the document is scrolled, from 0 at the top of the first page to 1 past the last.
     */
    public float getPositionOffset() {
        if (pageCount == 0) {
            return 0f;
        }
        float page = getFirstVisiblePosition();
        View first = getChildAt(0);
        if (first != null && first.getHeight() > 0) {
            page += -first.getTop() / (float) first.getHeight();
        }
        return page / pageCount;
    }

    public void setPositionOffset(float progress) {
        if (pageCount == 0) {
            return;
        }
        float page = Math.max(0f, Math.min(progress, 1f)) * pageCount;
        int index = Math.min((int) page, pageCount - 1);
        View first = getChildAt(0);
        int pageHeight = first != null ? first.getHeight() : 0;
        setSelectionFromTop(index, -(int) ((page - index) * pageHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        close();
    }

    private void pageChanged(int page) {
        if (page != currentPage) {
            currentPage = page;
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(page, pageCount);
            }
        }
    }

    private void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        pageCount = 0;
        currentPage = -1;
        setAdapter(null);
    }

    private void load(File file, OnLoadCompleteListener onLoadCompleteListener) {
        close();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            // The file is opened and its pages counted on the caller's thread, and onLoad is
            // called before load() returns, while the library decodes in a background task and
            // reports later.
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open " + file, e);
            return;
        }
        pageCount = renderer.getPageCount();
        setAdapter(new PageAdapter());
        if (onLoadCompleteListener != null) {
            onLoadCompleteListener.loadComplete(pageCount);
        }
        pageChanged(0);
    }

    public class Configurator {

        private final File file;
        private boolean enableSwipe = true;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /**
         * Double tap zooms in the real view; this one has no zoom, so the setting has no effect.
         */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public void load() {
            PDFView.this.swipeEnabled = enableSwipe;
            PDFView.this.onPageChangeListener = onPageChangeListener;
            PDFView.this.load(file, onLoadCompleteListener);
        }
    }

    /** One row per page, drawn when the row is shown. */
    private class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            image.setAdjustViewBounds(true);
            int width = parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
            // Each page is rendered on the UI thread as its row is laid out, while the library
            // renders in a background thread.
            PdfRenderer.Page page = renderer.openPage(position);
            try {
                int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                image.setImageBitmap(bitmap);
            } finally {
                page.close();
            }
            return image;
        }
    }
}
