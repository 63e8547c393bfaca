// Stand-in for the PDF view's page change listener
// (com.github.barteksc.pdfviewer.listener.OnPageChangeListener): page is 0-based.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
