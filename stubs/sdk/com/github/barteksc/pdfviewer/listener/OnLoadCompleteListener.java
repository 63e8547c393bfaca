// Stand-in for the PDF view's load listener
// (com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener): called once the document is open.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
